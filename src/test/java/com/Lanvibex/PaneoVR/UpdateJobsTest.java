/*
 * Checks the update plug-in under Robolectric, with the session shadow acting as the system
 * installer. Each test runs installPackage on a seeded random file. It then answers the newest
 * session's status receiver with chosen extras and idles the main looper, so the plug-in has
 * reacted before the assertions run. Unity's side is observed through the UnityPlayer stub's log
 * lines and the application's started-activity queue.
 */
package com.Lanvibex.PaneoVR;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstallerSessionShadow.class)
public class UpdateJobsTest {
    private static final String CONFIRM_INSTALL = "android.content.pm.action.CONFIRM_INSTALL";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application context;
    private File apk;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // currentActivity is static and outlives a test, so it is reset here; otherwise a later
        // test would see an activity set by an earlier one.
        UnityPlayer.currentActivity = null;
        byte[] bytes = new byte[100_000];
        // The fixed seed gives the same 100 000 bytes on every run, and the session must reproduce
        // them exactly.
        new Random(7).nextBytes(bytes);
        apk = folder.newFile("update.apk");
        Files.write(apk.toPath(), bytes);
    }

    @Test
    public void installPackageCommitsApkBytesToSessionOfTheApp() throws Exception {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // Creates an older session of the app and marks it inactive. After installPackage exactly
        // one session must remain, so the leftover must not stay beside the new one.
        int leftover = installer.createSession(
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        installer.getSessionInfo(leftover).active = false;

        PackageInstallerHelper.installPackage(context, apk.getPath(), "Updater");

        assertEquals(1, installer.getMySessions().size());
        InstallerSessionShadow session = InstallerSessionShadow.latest(context);
        assertArrayEquals(Files.readAllBytes(apk.toPath()), session.bytes());
        assertTrue(session.committed());

        // A path that does not exist must create no session, leaving the count at one, and must
        // log the missing path as the latest PaneoUpdater message.
        String missing = new File(folder.getRoot(), "fehlt.apk").getPath();
        PackageInstallerHelper.installPackage(context, missing, "Updater");
        assertEquals(1, installer.getMySessions().size());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PaneoUpdater");
        assertEquals("APK nicht gefunden: " + missing, logs.get(logs.size() - 1).msg);
    }

    @Test
    public void installerResultReachesNamedUnityObject() throws Exception {
        install("Updater", status(PackageInstaller.STATUS_SUCCESS));
        install("Updater", status(PackageInstaller.STATUS_FAILURE_CONFLICT)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Signatur passt nicht"));
        // A success with a null callback object must send nothing to Unity.
        install(null, status(PackageInstaller.STATUS_SUCCESS));
        // This success is sent straight to the receiver, not through a session's status receiver.
        // Even with a callback extra, it must add no message, so only the first two answers
        // appear.
        broadcast(status(PackageInstaller.STATUS_SUCCESS)
                .setComponent(new ComponentName(context, PackageInstallerReceiver.class))
                .putExtra("unityCallbackObject", "Updater"));

        assertEquals(List.of("UnitySendMessage(Updater, OnUpdateStatus, SUCCESS)",
                        "UnitySendMessage(Updater, OnUpdateStatus, FAILURE: Signatur passt nicht)"),
                unityMessages());
    }

    @Test
    public void confirmationStartsFromUnityActivityAfterMovingItBack() throws Exception {
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;

        // With a Unity activity present, its task must move back and the confirm intent must start
        // only after 500 ms: nothing is started at 499 ms, and one more millisecond starts it.
        install("Updater", confirmation());

        assertTrue(shadowOf(unity).isTaskMovedToBack());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertNull(shadowOf(context).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(CONFIRM_INSTALL, shadowOf(context).getNextStartedActivity().getAction());
        // A pending confirmation is not a final result, so Unity gets no message.
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void confirmationStartsFromContextWithoutUnityActivity() throws Exception {
        install("Updater", confirmation());

        // Without a Unity activity, the start happens at once during install's idle, from the
        // application context, which needs NEW_TASK.
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(CONFIRM_INSTALL, started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void appRelaunchesAfterItWasReplaced() {
        Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED);
        ComponentName launcher = new ComponentName(context, "com.unity3d.player.UnityPlayerActivity");

        // With no launcher activity registered, MY_PACKAGE_REPLACED resolves nothing and must
        // start nothing.
        broadcast(replaced);
        assertNull(shadowOf(context).getNextStartedActivity());

        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // Even with the launcher present, a generic PACKAGE_REPLACED sent to
        // PackageReplacedReceiver must not relaunch the app; only the later MY_PACKAGE_REPLACED
        // does.
        broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED)
                .setComponent(new ComponentName(context, PackageReplacedReceiver.class)));
        assertNull(shadowOf(context).getNextStartedActivity());

        broadcast(replaced);
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(launcher, started.getComponent());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // Masking with the three expected flags keeps other flags on the intent from affecting the
        // check.
        assertEquals(flags, started.getFlags() & flags);
    }

    // Installiert die APK wie Unity und laesst den Installer mit den Extras antworten
    private void install(String callback, Intent answer) throws Exception {
        PackageInstallerHelper.installPackage(context, apk.getPath(), callback);
        // latest picks the app's highest session id, which is the session installPackage just
        // created.
        InstallerSessionShadow.latest(context).answer(context, answer);
        // idle runs only work that is due now, not delayed work such as the 500 ms confirmation
        // start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent status(int status) {
        return new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status);
    }

    private static Intent confirmation() {
        return status(PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, new Intent(CONFIRM_INSTALL));
    }

    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        // Each UnitySendMessage call produces one log line under the UnityPlayer tag, so this list
        // holds every message Unity received, in order.
        ShadowLog.getLogsForTag("UnityPlayer").forEach(log -> messages.add(log.msg));
        return messages;
    }
}
