package com.Lanvibex.PaneoVR;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// Platzhalter fuer den System-Installer (nur fuer Tests und Beispiel): behaelt die geschriebenen
// Bytes und den Status-Empfaenger aus commit(), schickt selbst nichts. Die Antwort des Systems
// kommt ueber answer().
@Implements(PackageInstaller.Session.class)
public class InstallerSessionShadow extends ShadowPackageInstaller.ShadowSession {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private IntentSender statusReceiver;

    // Die zuletzt angelegte Session fuer das Paket der App, oder null
    public static InstallerSessionShadow latest(Context context) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        int id = -1;
        for (PackageInstaller.SessionInfo info : installer.getMySessions()) {
            if (context.getPackageName().equals(info.getAppPackageName())) {
                id = Math.max(id, info.getSessionId());
            }
        }
        return id < 0 ? null : Shadow.extract(installer.openSession(id));
    }

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) {
        return written;
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        this.statusReceiver = statusReceiver;
    }

    public byte[] bytes() {
        return written.toByteArray();
    }

    public boolean committed() {
        return statusReceiver != null;
    }

    // Antwortet wie der Installer: die Extras werden in den Intent der App eingefuellt
    public void answer(Context context, Intent extras) throws IntentSender.SendIntentException {
        statusReceiver.sendIntent(context, 0, extras, null, null);
    }
}
