package com.quanetix.android.flashcards;

import android.os.Message;

/**
 * Allows us to listen for messages from grasp as it runs.
 */
public interface GraspApiMessageListener {

   /**
    * Implementations read msg.obj as JSON text and arg1 as platform.
    */
   void onGraspJavascriptMessage(Message msg);

}
