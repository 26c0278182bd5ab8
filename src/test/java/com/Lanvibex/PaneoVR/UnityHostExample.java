/*
 * Drives the plug-in end to end under Robolectric for manual inspection and asserts nothing. It
 * sets up a Unity-like activity and launcher, calls installPackage with the file and callback
 * object from system properties, and then plays the system installer by answering the newest
 * session with the status chosen by -Dstatus. The answer goes through the status receiver that the
 * shadow recorded in commit, so the order is install, then latest, then answer. Results are
 * printed: the plug-in and UnityPlayer log lines, whether the Unity task moved back, and every
 * activity started.
 */
package com.Lanvibex.PaneoVR;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

// Beispiel: spielt die Rolle der Unity-App und des System-Installers (kein Test, prueft nichts).
// Start: mvn -q test -Dtest=UnityHostExample -Dapk=<Datei> -Dcallback=<Objekt> -Dstatus=success|failure|pending -Dmessage=<Text>
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstallerSessionShadow.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();

        // Unity: laufende Activity und Launcher-Activity der App
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;
        // Registers a launcher activity under the Unity name with a MAIN/LAUNCHER filter. Without
        // it, the later MY_PACKAGE_REPLACED broadcast starts nothing.
        ComponentName launcher = new ComponentName(context, "com.unity3d.player.UnityPlayerActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        // Wie das Unity-Skript: CallStatic("installPackage", activity, path, objectName)
        PackageInstallerHelper.installPackage(unity, System.getProperty("apk"), System.getProperty("callback"));

        // Null means installPackage created no session, for example when the -Dapk file is
        // missing; the printed logs then show why.
        InstallerSessionShadow session = InstallerSessionShadow.latest(context);
        if (session == null) {
            printLogs();
            System.out.println("Keine Installer-Session angelegt.");
            return;
        }
        System.out.println("Session erhielt " + session.bytes().length + " Bytes");

        // System-Installer: Antwort mit dem gewaehlten Status
        String status = System.getProperty("status", "success");
        Intent answer = new Intent();
        // Any status other than success or pending, including a typo, is answered as a failure
        // carrying -Dmessage, which is null if the property is not given.
        if (status.equals("success")) {
            answer.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        } else if (status.equals("pending")) {
            answer.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                    .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
        } else {
            answer.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                    .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, System.getProperty("message"));
        }
        session.answer(context, answer);
        // Advancing the clock by 500 ms lets a confirmation start that the plug-in delays after
        // moving the Unity task back run before the output is printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // System nach dem Update: die neue Version bekommt MY_PACKAGE_REPLACED
        if (status.equals("success")) {
            // Only a successful install simulates the broadcast that the updated app receives.
            context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
            shadowOf(Looper.getMainLooper()).idle();
        }

        printLogs();
        System.out.println("Unity-Activity im Hintergrund: " + shadowOf(unity).isTaskMovedToBack());
        Intent started;
        // Draining the started-activity queue prints each start, such as the confirmation or the
        // relaunch, once with its flags.
        while ((started = shadowOf(context).getNextStartedActivity()) != null) {
            System.out.println("Gestartet: " + started + flagNames(started.getFlags()));
        }
    }

    private static void printLogs() {
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            if (log.tag.equals("PaneoUpdater") || log.tag.equals("UnityPlayer")) {
                System.out.println(log.tag + ": " + log.msg + (log.throwable == null ? "" : " " + log.throwable));
            }
        }
    }

    /**
     * Checks only the five listed flags through the parallel arrays: NEW_TASK plus CLEAR_TOP gives
     * " Flags: NEW_TASK CLEAR_TOP", and no match gives just " Flags:".
     */
    private static String flagNames(int flags) {
        String[] names = {"NEW_TASK", "CLEAR_TOP", "SINGLE_TOP", "REORDER_TO_FRONT", "NO_ANIMATION"};
        int[] values = {Intent.FLAG_ACTIVITY_NEW_TASK, Intent.FLAG_ACTIVITY_CLEAR_TOP, Intent.FLAG_ACTIVITY_SINGLE_TOP,
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, Intent.FLAG_ACTIVITY_NO_ANIMATION};
        StringBuilder text = new StringBuilder(" Flags:");
        for (int i = 0; i < names.length; i++) {
            if ((flags & values[i]) != 0) text.append(' ').append(names[i]);
        }
        return text.toString();
    }
}
