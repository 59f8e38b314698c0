/*
 * Tests how the activity's NotificationSync registers the phone with the staff server for push
 * alerts and reports its status. Each test starts a fresh StaffServer, points staff.server at it,
 * and empties the FirebaseApp instances and the messaging token store, so no registration carries
 * over. Pages.login creates a server session with a clinic code, account and push config. check
 * runs one PushRegistrationTask on the test thread and idles the main looper so its results land.
 * The tests then read status text, prefs, nextAttemptAt and the generation counter directly.
 */
package com.alpharapid.staff;

import static com.alpharapid.staff.Pages.APP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.CookieManager;

import app.bridge.AppUrls;
import app.bridge.NotificationSync;
import app.bridge.PushRegistrationTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import staffserver.StaffServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private static final String CONNECTED = "Connected for clinic alerts.";
    private StaffServer server;

    @Before
    public void startServer() throws Exception {
        server = new StaffServer();
        System.setProperty("staff.server", server.url());
        // INSTANCES is cleared while holding FirebaseApp.LOCK, the same lock the class uses around
        // that map.
        synchronized (com.google.firebase.FirebaseApp.LOCK) {
            com.google.firebase.FirebaseApp.INSTANCES.clear();
        }
        com.google.firebase.messaging.FirebaseMessaging.tokenStore.clear();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Push config with enabled true. Only appId varies between tests, aa or bb.
     */
    private static JSONObject push(String appId) throws Exception {
        return new JSONObject().put("enabled", true).put("appId", appId).put("apiKey", "key-1")
                .put("projectId", "clinic-alerts").put("senderId", "4242");
    }

    /** Runs one session check (PushRegistrationTask mode 0) for the app page's clinic, then what it posts. */
    private static void check(MainActivity activity, String clinic) throws InterruptedException {
        NotificationSync sync = activity.cookieSyncer;
        String cookie = CookieManager.getInstance().getCookie(APP);
        // The task gets the current generation, so it counts as current unless the generation
        // moves first.
        new PushRegistrationTask(sync, cookie, sync.generation.get(), clinic, new androidx.activity.ActivityAction(activity, 2)).run();
        Pages.idle();
    }

    @Test
    public void appPageRegistersThisPhoneWithTheStaffServer() throws Exception {
        Pages.login(server, "ABC1234567DE", "acc-7", push("1:4242:android:aa"));
        MainActivity activity = Pages.start();
        Pages.open(activity, APP + "index.php");
        // Pages.await polls until the status text reaches the connected message.
        Pages.await(() -> CONNECTED.equals(activity.cookieSyncer.statusText));
        assertEquals(CONNECTED, activity.cookieSyncer.statusText);
        // The server stores the device under the binding token that is kept in prefs.
        JSONObject device = server.devices.get(activity.cookieSyncer.prefs.getString("binding", ""));
        assertEquals("ABC1234567DE", device.getString("clinicCode"));
        assertEquals(activity.cookieSyncer.prefs.getString("installation", null), device.getString("installationId"));
        assertEquals(activity.cookieSyncer.bindingToken, device.getString("token"));
        assertEquals("acc-7", activity.cookieSyncer.prefs.getString("account", null));
        // Reopening the page adds no device, while a forced syncCookies(true) registers a second
        // one.
        Pages.open(activity, APP + "index.php");
        assertEquals(1, server.devices.size());
        activity.syncCookies(true);
        Pages.await(() -> server.devices.size() == 2);
        assertEquals(2, server.devices.size());
        activity.menuButton.performClick();
        // The menu button evaluates JavaScript, and the test answers false to its callback. Item 5
        // of the popup then shows the status dialog.
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(5, 0);
        assertEquals(CONNECTED, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Loading logout removes the binding and leaves no notifications posted.
        Pages.open(activity, APP + "logout");
        assertFalse(activity.cookieSyncer.prefs.contains("binding"));
        assertTrue(shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void sessionCheckOutcomes() throws Exception {
        MainActivity activity = Pages.start();
        NotificationSync sync = activity.cookieSyncer;
        activity.webView.loadUrl(APP);
        Pages.login(server, "ABC1234567DE", "acc-1", new JSONObject().put("enabled", false));
        check(activity, "ABC1234567DE");
        // With push disabled, the clinic is still stored and the next try is set about 300 s
        // ahead, checked as over 290000 and at most 300000 ms.
        assertEquals("Background alerts need Firebase to be enabled on your CRM server.", sync.statusText);
        assertEquals("ABC1234567DE", sync.prefs.getString("clinic", null));
        long due = sync.nextAttemptAt - SystemClock.elapsedRealtime();
        assertTrue(due > 290000 && due <= 300000);
        sync.prefs.edit().putString("binding", "b1").commit();
        // A session for another clinic leaves the stored clinic unchanged and sets a retry 20 to
        // 30 s ahead.
        Pages.login(server, "XYZ7654321AB", "acc-1", null);
        check(activity, "ABC1234567DE");
        assertEquals("ABC1234567DE", sync.prefs.getString("clinic", null));
        due = sync.nextAttemptAt - SystemClock.elapsedRealtime();
        assertTrue(due > 20000 && due <= 30000);
        Pages.login(server, "ABC1234567DE", "acc-2", new JSONObject().put("enabled", false));
        check(activity, "ABC1234567DE");
        assertFalse("a changed account drops the binding", sync.prefs.contains("binding"));
        // An account id of 70000 characters ends in the waiting status.
        Pages.login(server, "ABC1234567DE", "x".repeat(70000), null);
        check(activity, "ABC1234567DE");
        assertEquals("Background notifications are waiting for the CRM server.", sync.statusText);
        sync.prefs.edit().putString("binding", "b2").commit();
        // An unknown session cookie clears the binding and asks the user to sign in.
        CookieManager.getInstance().setCookie("https://app.staffportal.example", "staff_session=unknown");
        check(activity, "ABC1234567DE");
        assertFalse("401 clears the binding", sync.prefs.contains("binding"));
        assertEquals("Sign in to enable clinic notifications.", sync.statusText);
        // With the server closed, the status returns to waiting.
        server.close();
        check(activity, "ABC1234567DE");
        assertEquals("Background notifications are waiting for the CRM server.", sync.statusText);
    }

    @Test
    public void registrationFailuresAndStaleStepsAreHandled() throws Exception {
        MainActivity activity = Pages.start();
        NotificationSync sync = activity.cookieSyncer;
        activity.webView.loadUrl(APP);
        Pages.login(server, "ABC1234567DE", "acc-1", push("1:4242:android:aa"));
        long generation = sync.generation.get();
        String cookie = CookieManager.getInstance().getCookie(APP);
        new PushRegistrationTask(sync, cookie, generation, "ABC1234567DE", new androidx.activity.ActivityAction(activity, 2)).run();
        // invalidate makes the task's generation stale, so no token is stored.
        sync.invalidate();
        Pages.idle();
        assertTrue(com.google.firebase.messaging.FirebaseMessaging.tokenStore.isEmpty());
        com.google.android.gms.tasks.Task token = new com.google.android.gms.tasks.Task();
        token.setResult("tok-0");
        // A token arriving for the old generation registers no device. Waiting on an empty
        // executor task comes before that check.
        new app.bridge.TokenListener(sync, generation, new JSONObject(), cookie).onComplete(token);
        sync.executor.submit(() -> { }).get();
        assertTrue(server.devices.isEmpty());
        JSONObject session = server.sessions.values().iterator().next();
        // The server's csrf is rotated while the task carries stale. The failed registration gives
        // the retry message and a retry 20 to 30 s ahead.
        session.put("csrf", "rotated");
        new PushRegistrationTask(sync, new JSONObject(session.toString()).put("csrf", "stale"), "tok", CookieManager.getInstance().getCookie(APP), sync.generation.get()).run();
        Pages.idle();
        assertEquals("Notification registration needs a retry. Open the app again with an internet connection.", sync.statusText);
        long due = sync.nextAttemptAt - SystemClock.elapsedRealtime();
        assertTrue(due > 20000 && due <= 30000);
        check(activity, "ABC1234567DE");
        Pages.await(() -> CONNECTED.equals(sync.statusText));
        assertEquals(CONNECTED, sync.statusText);
        // A new appId for the same account asks the user to install the latest version and moves
        // the generation forward.
        Pages.login(server, "ABC1234567DE", "acc-1", push("1:4242:android:bb"));
        check(activity, "ABC1234567DE");
        assertTrue(sync.statusText.startsWith("Install the latest "));
        assertTrue(generation < sync.generation.get());
    }

    @Test
    public void checksWaitTheirTurnUnlessForced() throws Exception {
        MainActivity activity = Pages.start();
        NotificationSync sync = activity.cookieSyncer;
        activity.webView.loadUrl(APP);
        CookieManager.getInstance().setCookie("https://app.staffportal.example", "staff_session=s1");
        sync.prefs.edit().putString("clinic", "ABC1234567DE").putString("binding", "b1").commit();
        // With scheduledGeneration equal to the current generation, an unforced sync starts no
        // check, so the binding survives.
        sync.scheduledGeneration = sync.generation.get();
        activity.syncCookies(false);
        sync.executor.submit(() -> { }).get();
        Pages.idle();
        assertTrue("no second check for a generation under way", sync.prefs.contains("binding"));
        sync.scheduledGeneration = -1;
        // A future nextAttemptAt holds back an unforced call, but a forced one schedules the
        // current generation.
        sync.nextAttemptAt = SystemClock.elapsedRealtime() + 30000;
        activity.syncCookies(false);
        assertEquals(-1, sync.scheduledGeneration);
        activity.syncCookies(true);
        assertEquals(sync.generation.get(), sync.scheduledGeneration);
        // With the web view on AppUrls.APP_URL, even a forced call schedules nothing.
        activity.webView.loadUrl(AppUrls.APP_URL);
        sync.scheduledGeneration = -1;
        activity.syncCookies(true);
        assertEquals(-1, sync.scheduledGeneration);
    }

    @Test
    public void notificationPermissionIsAskedOnceThenTheStatusDialogOpensSettings() {
        MainActivity activity = Pages.start();
        Pages.open(activity, APP + "index.php");
        assertEquals(205, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A denial (-1) for code 205 means the next page load asks nothing, leaving
        // pendingPermissionCode at 0.
        activity.onRequestPermissionsResult(205, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{-1});
        Pages.open(activity, APP + "index.php");
        assertEquals(0, activity.pendingPermissionCode);
        activity.showNotificationSettings();
        AlertDialog status = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sign in to enable clinic notifications.", shadowOf(status).getMessage().toString());
        // The positive button opens the app's notification settings screen.
        status.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Pages.idle();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // With Android notifications off, the dialog reports that instead of the sign-in message.
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        activity.showNotificationSettings();
        assertEquals("Android notifications are off. Open Phone settings to enable Clinic team updates.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
