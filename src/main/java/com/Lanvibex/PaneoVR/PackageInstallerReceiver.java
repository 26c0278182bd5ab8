/*
 * Receives the result broadcast that PackageInstallerHelper's session commit sends. On
 * STATUS_PENDING_USER_ACTION it starts the system confirmation intent, first pushing the Unity
 * activity's task to the back and launching from that activity after 500 ms, or launching from the
 * receiver's Context when no activity is found; nothing is sent to Unity for that status. Success
 * and every other status are forwarded to Unity through sendToUnity, which the helper also calls
 * directly on its own errors.
 */
package com.Lanvibex.PaneoVR;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

// Wird aufgerufen, wenn die Installation beendet ist
public class PackageInstallerReceiver extends BroadcastReceiver {
    private static final String TAG = "PaneoUpdater";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Ignores any broadcast not carrying the action set by PackageInstallerHelper.
        if (!PackageInstallerHelper.ACTION_INSTALL_COMPLETE.equals(intent.getAction())) return;

        // A missing status defaults to STATUS_FAILURE, so such an intent is reported to Unity as a
        // failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        String unityCallbackObject = intent.getStringExtra("unityCallbackObject");

        Log.d(TAG, "Installations-Status: " + status + " (" + msg + ")");

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // System benötigt Benutzerbestätigung.
            Intent confirmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmIntent != null) {
                try {
                    // NEW_TASK is needed because the intent may be started from a non-activity
                    // Context.
                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                    // Wir versuchen die aktuelle Activity zu bekommen, um sie in den Hintergrund zu schieben.
                    Activity currentActivity = null;
                    // Reads the public static currentActivity field by reflection; any error
                    // leaves it null and selects the Context fallback.
                    try {
                        // Versuche Unity Activity zu finden
                        Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
                        java.lang.reflect.Field field = unityPlayerClass.getField("currentActivity");
                        currentActivity = (Activity) field.get(null);
                    } catch (Exception e) {}

                    // The 500 ms post on the main looper lets moveTaskToBack take effect before
                    // the dialog starts.
                    if (currentActivity != null) {
                        Log.d(TAG, "Benutzerbestaetigung erforderlich. Schiebe VR-App in den Hintergrund...");
                        // Zuerst App minimieren
                        currentActivity.moveTaskToBack(true);
                        
                        final Activity finalActivity = currentActivity;
                        // Dialog mit kurzer Verzögerung aus der Activity starten
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.d(TAG, "Starte System-Installations-Dialog...");
                                    // A failure here is only logged; Unity gets no message.
                                    finalActivity.startActivity(confirmIntent);
                                } catch (Exception e) {
                                    Log.e(TAG, "Fehler beim Starten des Dialogs aus Activity: " + e.getMessage());
                                }
                            }
                        }, 500); // 500ms warten nach dem Hintergrundschieben
                    } else {
                        // Fallback: Ohne Activity
                        Log.d(TAG, "Keine Activity gefunden, starte Dialog ueber Context.");
                        confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(confirmIntent);
                    }
                } catch (Exception e) {
                     // Retries the launch from the Context; if this throws too, the exception
                     // leaves onReceive.
                     Log.e(TAG, "Fehler beim Starten des Dialogs: " + e.getMessage());
                     confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     context.startActivity(confirmIntent);
                }
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            Log.d(TAG, "Installation erfolgreich.");
            sendToUnity(unityCallbackObject, "SUCCESS");
        } else {
            Log.e(TAG, "Installation fehlgeschlagen: " + msg);
            // msg may be null, giving "FAILURE: null".
            sendToUnity(unityCallbackObject, "FAILURE: " + msg);
        }
    }
    /**
     * Package-private so the helper can report its own errors; a null or empty object name drops
     * the message, otherwise OnUpdateStatus is called on that Unity object and any exception is
     * only logged.
     */
    static void sendToUnity(String objectId, String msg) {
        if (objectId == null || objectId.isEmpty()) return;
        try {
            UnityPlayer.UnitySendMessage(objectId, "OnUpdateStatus", msg);
        } catch (Exception e) {
            Log.w(TAG, "UnitySendMessage failed: " + e.getMessage());
        }
    }
}
