package com.Lanvibex.PaneoVR;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

// Empfaengt den MY_PACKAGE_REPLACED Broadcast vom Android System.
public class PackageReplacedReceiver extends BroadcastReceiver {
    private static final String TAG = "PaneoUpdater";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Pruefe ob der Intent existiert
        if (intent == null) return;

        String action = intent.getAction();
        Log.d(TAG, "Empfange Broadcast: " + action);

        // Nur reagieren, wenn genau dieses App-Package aktualisiert wurde (MY_PACKAGE_REPLACED)
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // This broadcast reaches only the app that was replaced, and only after the new
            // version is installed.
            Log.d(TAG, "App wurde erfolgreich aktualisiert. Automatische Neustart-Sequenz eingeleitet...");
            // Kurze Verzoegerung vor dem Start der neuen Version
            try {
                // Blocks onReceive for 2 s before the relaunch; an interrupt just ends the wait
                // early.
                Thread.sleep(2000); 
            } catch (Exception e) {}

            // Default App Launch Intent holen
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            
            // Null when the package has no launcher activity, in which case no restart happens.
            if (launchIntent != null) {
                // Flags setzen
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                
                // Together with SINGLE_TOP, an existing launcher activity is reused and the
                // activities above it are cleared, so no second instance is created.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                
                try {
                    context.startActivity(launchIntent);
                    Log.d(TAG, "App-Neustart erfolgreich angestossen.");
                } catch (Exception e) {
                    Log.e(TAG, "Fehler beim automatischen Neustart: " + e.getMessage());
                }
            } else {
                Log.e(TAG, "Konnte Launch-Intent nicht finden fuer: " + context.getPackageName());
            }
        }
    }
}
