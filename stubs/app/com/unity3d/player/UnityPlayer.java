/*
 * Stand-in for the Unity engine's player: UnitySendMessage records each message in order and logs it,
 * so the start console and the tests read what Unity received.
 */
package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    private static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String object, String method, String message) {
        String line = object + "." + method + "(" + message + ")";
        Log.i("Unity", line);
        messages.add(line);
    }

    /** The messages received so far, each as object.method(message), oldest first; clears them. */
    public static List<String> takeMessages() {
        synchronized (messages) {
            List<String> taken = new ArrayList<String>(messages);
            messages.clear();
            return taken;
        }
    }
}
