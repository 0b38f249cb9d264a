/*
 * Gson adapter factory that wraps the normal adapter for every type. Writing passes through
 * unchanged, and after reading it calls gsonPostProcess on results that implement
 * GsonPostProcessable.
 */
package com.quanetix.android.utility;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class GsonPostProcessingEnabler implements TypeAdapterFactory {
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Passing this factory makes Gson skip it when it looks up the delegate, so the wrapper
        // never wraps itself.
        final TypeAdapter delegate = gson.getDelegateAdapter(this, type);

        return new TypeAdapter<T> () {
            public void write(JsonWriter out, T value) throws IOException {
                delegate.write(out, value);
            }
            public T read(JsonReader in) throws IOException {
                T obj = (T)delegate.read(in);
                if(obj instanceof GsonPostProcessable)
                    ((GsonPostProcessable)obj).gsonPostProcess();
                return obj;
            }
        };
    }
}
