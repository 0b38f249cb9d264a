/*
 * Callback that runs on an object right after Gson deserializes it.
 */
package com.quanetix.android.utility;

public interface GsonPostProcessable {
    void gsonPostProcess();
}
