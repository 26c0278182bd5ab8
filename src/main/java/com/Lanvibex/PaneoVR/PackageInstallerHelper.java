/*
 * Copies an APK file into a PackageInstaller session for this app's own package and commits it;
 * the outcome arrives later as a broadcast to PackageInstallerReceiver. Inactive sessions this app
 * left behind are abandoned first. The Unity callback object name travels in the result intent so
 * the receiver can report back, and if any session step throws, the session is abandoned and
 * FAILURE is sent to Unity at once via PackageInstallerReceiver.sendToUnity.
 */
package com.Lanvibex.PaneoVR;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

// Helfer zum Installieren von APKs über den modernen PackageInstaller
public class PackageInstallerHelper {
    private static final String TAG = "PaneoUpdater";
    /**
     * Must equal the action that PackageInstallerReceiver.onReceive checks, or every result
     * broadcast is dropped.
     */
    public static final String ACTION_INSTALL_COMPLETE = "com.Lanvibex.PaneoVR.INSTALL_COMPLETE";

    @SuppressWarnings("deprecation")
    public static void installPackage(Context context, String filePath, String unityCallbackObject) {
        File file = new File(filePath);
        // A missing file only logs and returns, so no status message reaches Unity in this case.
        if (!file.exists()) {
            Log.e(TAG, "APK nicht gefunden: " + filePath);
            return;
        }

        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();

        // Alte inaktive Sessions bereinigen
        try {
            // getMySessions lists only sessions this app created; cleanup errors are swallowed so
            // they never stop the install.
            java.util.List<PackageInstaller.SessionInfo> sessions = packageInstaller.getMySessions();
            for (PackageInstaller.SessionInfo si : sessions) {
                if (!si.isActive()) {
                    packageInstaller.abandonSession(si.getSessionId());
                }
            }
        } catch (Exception ignore) {}
        
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        
        // Ties the session to this app's package name, so an APK for a different package is
        // rejected.
        params.setAppPackageName(context.getPackageName());

        // SILENT INSTALL LOGIK (Android 12+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Only a request: the system may still demand confirmation, which then reaches the
            // receiver as STATUS_PENDING_USER_ACTION.
            Log.d(TAG, "Android 12+ erkannt. Versuche Silent Update (USER_ACTION_NOT_REQUIRED)...");
            // Wir fordern Update ohne Aktion
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
            
        params.setInstallReason(PackageManager.INSTALL_REASON_USER);

        // -1 means no session exists yet, so the catch abandons only a session that was created.
        int sessionId = -1;
        try {
            sessionId = packageInstaller.createSession(params);
            try (PackageInstaller.Session session = packageInstaller.openSession(sessionId)) {

                // The file length is the size hint; bytes go over in 64 KiB chunks until read
                // returns -1, and fsync persists them before commit.
                try (OutputStream out = session.openWrite("package", 0, file.length());
                     InputStream in = new FileInputStream(file)) {
                    
                    byte[] buffer = new byte[65536];
                    int n;
                    while ((n = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, n);
                    }
                    session.fsync(out);
                }

                // Ergebnis des Installers abfangen
                Intent intent = new Intent(context, PackageInstallerReceiver.class);
                intent.setAction(ACTION_INSTALL_COMPLETE);
                intent.setPackage(context.getPackageName());
                intent.putExtra("unityCallbackObject", unityCallbackObject);

                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // The installer fills status extras into this intent when it fires; on Android
                    // 12+ that needs a mutable PendingIntent.
                    flags |= PendingIntent.FLAG_MUTABLE; 
                }

                // Using sessionId as request code gives each session its own PendingIntent, so
                // FLAG_UPDATE_CURRENT cannot overwrite another session's callback extra.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        context, sessionId, intent, flags);
                session.commit(pendingIntent.getIntentSender());
                
                Log.d(TAG, "Installation gestartet (Callback: " + unityCallbackObject + ")");
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Fehler: ", e);
            if (sessionId != -1) {
                try { packageInstaller.abandonSession(sessionId); } catch(Exception ignore){}
            }
            // Fehler auch an Unity melden, sonst wartet es vergeblich auf ein Ergebnis
            PackageInstallerReceiver.sendToUnity(unityCallbackObject, "FAILURE: " + e.getMessage());
        }
    }
}
