/*
 * Reaches the platform clipboard only through reflection, so the class still loads when
 * ClipboardManager's listener API or ClipData is absent; isAvailable reports whether setup
 * succeeded. getWrapper keeps one shared instance. Its constructor resolves the classes and
 * methods and, if given a Handler, registers a dynamic proxy as the primary-clip listener. On each
 * clip change the proxy reads the text of the clip's first item and sends it to the current
 * Handler as a String in Message.obj. setClipChangeHandler swaps that Handler and registers the
 * listener if none exists yet.
 */
package com.quanetix.android.glimpse;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Wraps ClipboardManager's OnPrimaryClipChangedListener through reflection.
 */
public class ClipboardManagerWrapper {

  private Class<?> onPrimaryClipChangedListenerClass;
  private Class<?> clipDataClass = null;
  private Class<?> clipDataItemClass = null;
  private Object cbManager;

  private Method addPrimaryClipChangedListenerMethod;
  private Method getPrimaryClipMethod;
  private Method getItemAtMethod;
  private Method getTextMethod;

  private Object onPrimaryClipChangedListener = null;
  private Handler clipChangeHandler;
  private boolean available = false;

  private static ClipboardManagerWrapper instance = null;
  /**
   * Only the first call's Context and Handler take effect. Later calls return the same object and
   * ignore both arguments, so use setClipChangeHandler to change the Handler.
   */
  public static ClipboardManagerWrapper getWrapper(Context c, Handler h) {
    if (instance == null)
      instance = new ClipboardManagerWrapper(c, h);
    return instance;
  }

  private ClipboardManagerWrapper(Context c, Handler h) {
    try {
      // A ClassNotFoundException from any of these lookups leaves available false and cbManager
      // null, and nothing is logged.
      Class<?> clipboardManagerClass = Class.forName("android.content.ClipboardManager");
      onPrimaryClipChangedListenerClass = Class.forName("android.content.ClipboardManager$OnPrimaryClipChangedListener");
      clipDataClass = Class.forName("android.content.ClipData");
      clipDataItemClass = Class.forName("android.content.ClipData$Item");

      cbManager = c.getSystemService(Context.CLIPBOARD_SERVICE);

      addPrimaryClipChangedListenerMethod = clipboardManagerClass.getMethod("addPrimaryClipChangedListener",
          onPrimaryClipChangedListenerClass);
      getPrimaryClipMethod = clipboardManagerClass.getMethod("getPrimaryClip");
      getItemAtMethod = clipDataClass.getMethod("getItemAt", Integer.TYPE);
      getTextMethod = clipDataItemClass.getMethod("getText");
      clipChangeHandler = h;
      // Registration runs before available is set. If it throws, the generic catch below handles
      // it, so available stays false.
      if (clipChangeHandler != null)
        addPrimaryClipChangedListener();
      available = true;
    } catch (ClassNotFoundException cnfe) {
      // not available
    } catch (Exception e) {
      // Any other failure, such as a missing method, also clears cbManager, which makes later
      // addPrimaryClipChangedListener calls return without registering.
      Log.i("ub", "e " + e.toString());
      // not available
      cbManager = null;
    }
  }

  /**
   * Set the handler to be called when the clipboard changes
   */
  public void setClipChangeHandler(Handler clipChangeHandler) {
    this.clipChangeHandler = clipChangeHandler;
    // The null check on the listener keeps the proxy from being registered twice. Clearing the
    // Handler does not unregister the proxy; it only stops the proxy from sending messages.
    if (clipChangeHandler != null && onPrimaryClipChangedListener == null)
      addPrimaryClipChangedListener();
  }

  public void removePrimaryClipChangedListener() {
  }


  /**
   * Sets a new listener
   */
  private void addPrimaryClipChangedListener() {
    if (cbManager == null)
      return;
    Object[] addArg = new Object[1];
    // The proxy answers every method called through the listener interface the same way, without
    // checking which method was invoked.
    InvocationHandler handler = new InvocationHandler() {
      public Object invoke(Object proxy, Method method,
          Object[] args) throws Throwable {
        if (clipChangeHandler == null)
          return null;
        // A fresh Message is sent even when reading fails. Receivers get a null obj for an empty
        // clipboard, a clip with no text, or a cast or invocation error.
        Message m = new Message();
        try {
          Object clipData = getPrimaryClipMethod.invoke(cbManager);
          if (clipData != null) {
            Object y = clipDataClass.cast(clipData);
            // Only item 0 is read; other items of a multi-item clip are ignored.
            Object clipDataItem = getItemAtMethod.invoke(y, 0);
            clipDataItem = clipDataItemClass.cast(clipDataItem);
            Object text = getTextMethod.invoke(clipDataItem);
            m.obj = text == null ? null : text.toString();
          }
        } catch (ClassCastException cce) {
          Log.e("ub", "cce: " + cce);
        } catch (InvocationTargetException ite) {
          Log.e("ub", "ite: " + ite);
        }
        clipChangeHandler.sendMessage(m);
        return null;
      }
    };
    // Proxy.newProxyInstance needs the interface's Class object, which is why the constructor
    // resolves it by name.
    onPrimaryClipChangedListener = Proxy.newProxyInstance(
        ClassLoader.getSystemClassLoader(),
        new Class[] { onPrimaryClipChangedListenerClass }, handler);
    onPrimaryClipChangedListener = onPrimaryClipChangedListenerClass.cast(onPrimaryClipChangedListener);
    addArg[0] = onPrimaryClipChangedListener;
    try {
      // An exception thrown inside the platform method is unwrapped and rethrown unchecked, while
      // access errors are only printed.
      addPrimaryClipChangedListenerMethod.invoke(cbManager, addArg);
    } catch (InvocationTargetException e) {
      // Method threw an exception.
      Throwable t = e.getCause();
      if (t instanceof RuntimeException)
        throw (RuntimeException)t;
      else if (t instanceof Error)
        throw (Error)t;
      else
        throw new RuntimeException(e);
    } catch (IllegalAccessException e) {
      // The Method object is enforcing Java language access control and the
      // underlying method is inaccessible.
      System.err.println("unexpected " + e);
    }
  }

  public boolean isAvailable() { return available; }

}
