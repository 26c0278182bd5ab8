package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

// Platzhalter fuer die Klasse der Unity-Engine (nicht Teil des Plug-ins): nur die Member, die das
// Plug-in benutzt. Die Unity-App bringt den echten UnityPlayer mit.
public class UnityPlayer {
    public static Activity currentActivity;

    // Gibt nur aus, was Unity geschickt wird
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnityPlayer", "UnitySendMessage(" + gameObject + ", " + methodName + ", " + message + ")");
    }
}
