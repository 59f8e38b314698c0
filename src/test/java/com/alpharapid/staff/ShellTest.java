/*
 * Robolectric tests for how MainActivity hosts the staff web app in its WebView: which URLs load
 * in place, when the saved login binding is cleared, the error panel and retry, back handling, the
 * menu, deep links across sign-in and rotation, window insets, form resubmission, geolocation and
 * the AppUrls rules. Most tests call the WebViewClient or WebChromeClient taken from the shadow
 * directly, in the place of the WebView engine, and then read the activity's views, shadows and
 * fields. The deep-link test also runs a StaffServer, points the app at it through the
 * staff.server system property and logs in through Pages.login.
 */
package com.alpharapid.staff;

import static com.alpharapid.staff.Pages.APP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Insets;
import android.os.Message;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebResourceResponse;
import android.widget.PopupMenu;

import app.bridge.AppUrls;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import staffserver.StaffServer;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    @Test
    public void trustedPagesLoadInPlaceAndOtherLinksOpenOutsideOnATap() {
        MainActivity activity = Pages.start();
        // A main-frame request for a page under the app path returns false, so the WebView loads
        // it itself.
        assertFalse(Pages.client(activity).shouldOverrideUrlLoading(activity.webView, Pages.request(APP + "index.php", true, false)));
        // Another host without a user gesture is swallowed: true is returned and no activity
        // starts. With a gesture, a link to another host returns true and opens as an ACTION_VIEW
        // intent carrying the exact URL.
        assertTrue(Pages.client(activity).shouldOverrideUrlLoading(activity.webView, Pages.request("https://evil.example/", true, false)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(Pages.client(activity).shouldOverrideUrlLoading(activity.webView, Pages.request("https://maps.example/x", true, true)));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://maps.example/x", opened.getDataString());
        // With activity checking on, starting an intent no activity can handle fails, so
        // openExternalLink takes its no-handler branch and shows the toast read after idling.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.openExternalLink("tel-nothing:1");
        Pages.idle();
        assertEquals("No app on this phone can open this link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginPageAndLogoutClearTheBinding() {
        MainActivity activity = Pages.start();
        // Both the login page URL and the logout page clear the binding when they start; the prefs
        // are refilled before each pass so each page is checked on its own.
        for (String page : new String[]{AppUrls.APP_URL, APP + "logout"}) {
            activity.cookieSyncer.prefs.edit().putString("binding", "b1").putString("clinic", "ABC1234567DE").commit();
            Pages.client(activity).onPageStarted(activity.webView, page, null);
            assertFalse(activity.cookieSyncer.prefs.contains("binding"));
        }
        // An ordinary app page leaves the binding in place.
        activity.cookieSyncer.prefs.edit().putString("binding", "b1").commit();
        Pages.client(activity).onPageStarted(activity.webView, APP + "index.php", null);
        assertTrue(activity.cookieSyncer.prefs.contains("binding"));
    }

    @Test
    public void loadErrorsShowThePanelAndRetryReloadsTheLoginPage() {
        MainActivity activity = Pages.start();
        // A 404 on the main frame and failures of a stylesheet and a script subresource all leave
        // the panel hidden; only the 503 on the main frame shows it, with the unavailable wording.
        WebResourceResponse notFound = new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null);
        WebResourceResponse down = new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null);
        Pages.client(activity).onReceivedHttpError(activity.webView, Pages.request(APP, true, false), notFound);
        Pages.client(activity).onReceivedHttpError(activity.webView, Pages.request(APP + "x.css", false, false), down);
        Pages.client(activity).onReceivedError(activity.webView, Pages.request(APP + "x.js", false, false), null);
        assertEquals(View.GONE, activity.errorPanel.getVisibility());
        Pages.client(activity).onReceivedHttpError(activity.webView, Pages.request(APP, true, false), down);
        assertEquals(View.VISIBLE, activity.errorPanel.getVisibility());
        assertEquals("The clinic server is temporarily unavailable. Your saved records remain on the server.",
                ((android.widget.TextView) activity.findViewById(R.id.error_message)).getText().toString());
        // Retry hides the panel and loads AppUrls.APP_URL rather than the page that failed, even
        // though APP was the last URL loaded.
        activity.webView.loadUrl(APP);
        activity.findViewById(R.id.retry_button).performClick();
        assertEquals(View.GONE, activity.errorPanel.getVisibility());
        assertEquals(AppUrls.APP_URL, activity.webView.getUrl());
        // An SSL error shows the panel again.
        Pages.client(activity).onReceivedSslError(activity.webView, new android.webkit.SslErrorHandler() {}, null);
        assertEquals(View.VISIBLE, activity.errorPanel.getVisibility());
    }

    @Test
    public void backRunsThePageHookThenHistoryThenLeaves() {
        // Each back press first runs the page hook script and its answer picks the step: true
        // means the page handled it, false with history calls goBack once, and a null answer with
        // no history finishes the activity.
        MainActivity activity = Pages.start();
        activity.onBackPressed();
        assertEquals("!!window.__alphaRapidBack?.()", shadowOf(activity.webView).getLastEvaluatedJavascript());
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        shadowOf(activity.webView).setCanGoBack(true);
        activity.onBackPressed();
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        shadowOf(activity.webView).setCanGoBack(false);
        activity.onBackPressed();
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuButtonShowsTheMenuWhoseItemsRunTheirActions() {
        // The popup has six items and item 4 is titled Open in browser; items are run by id
        // through performIdentifierAction.
        MainActivity activity = Pages.start();
        activity.menuButton.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(6, menu.getMenu().size());
        assertEquals("Open in browser", menu.getMenu().getItem(4).getTitle().toString());
        activity.webView.loadUrl(APP + "index.php");
        // Item 0 goes to the app base URL worked out from the current page, so APP + index.php
        // becomes APP.
        menu.getMenu().performIdentifierAction(0, 0);
        assertEquals(APP, activity.webView.getUrl());
        // While keep-screen-on is set, item 1 refuses to reload and shows the Voice Scribe toast;
        // once it is cleared, the same item reloads exactly once.
        activity.setKeepScreenOn(true);
        menu.getMenu().performIdentifierAction(1, 0);
        Pages.idle();
        assertEquals("Finish Voice Scribe before refreshing.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(activity.webView).getReloadInvocations());
        activity.setKeepScreenOn(false);
        menu.getMenu().performIdentifierAction(1, 0);
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        // Item 4 opens the current URL outside the app; item 5 with no signed-in session shows the
        // sign-in message dialog.
        menu.getMenu().performIdentifierAction(4, 0);
        assertEquals(APP, shadowOf(activity).getNextStartedActivity().getDataString());
        menu.getMenu().performIdentifierAction(5, 0);
        assertEquals("Sign in to enable clinic notifications.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A later click on the button, now with an app page loaded, evaluates the page's clinic
        // menu toggle script.
        activity.menuButton.performClick();
        assertEquals("!!window.__alphaRapidToggleClinicMenu?.()", shadowOf(activity.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void deepLinkOpensAfterSignInAndTheSessionCheckAndRotationKeepsThePage() throws Exception {
        // The link names the clinic and a conversation page; the activity holds it while the login
        // page shows and opens it only after sign-in and the cookie sync have finished.
        Intent link = new Intent(Intent.ACTION_VIEW).putExtra(MainActivity.EXTRA_APP_ID, "ABC1234567DE")
                .putExtra(MainActivity.EXTRA_URL, "/app/ABC1234567DE/whatsapp.php?conversation=42");
        try (StaffServer server = new StaffServer()) {
            // The property is set before the activity is built, pointing the app at the server
            // started above.
            System.setProperty("staff.server", server.url());
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link).setup();
            MainActivity activity = controller.get();
            assertEquals(AppUrls.APP_URL, activity.webView.getUrl());
            // Turning to landscape is delivered as a configuration change and the same activity
            // instance survives it, so the held link is kept.
            RuntimeEnvironment.setQualifiers("+land");
            controller.configurationChange();
            assertSame(activity, controller.get());
            Pages.login(server, "ABC1234567DE", "acc-1", null);
            Pages.open(activity, APP + "index.php");
            // scheduledGeneration returning to -1 is the sign the cookie sync has finished; await
            // idles the main looper until then.
            Pages.await(() -> activity.cookieSyncer.scheduledGeneration == -1);
            assertEquals(APP + "whatsapp.php?conversation=42", activity.webView.getUrl());
            // A new intent for admin.php does not open that page: once the sync finishes the
            // WebView is on the app base URL.
            activity.onNewIntent(link.putExtra(MainActivity.EXTRA_URL, "/app/ABC1234567DE/admin.php"));
            Pages.await(() -> activity.cookieSyncer.scheduledGeneration == -1);
            assertEquals(APP, activity.webView.getUrl());
            // After recreation no link is held any more, so opening index.php stays on index.php.
            MainActivity recreated = controller.recreate().get();
            Pages.open(recreated, APP + "index.php");
            Pages.await(() -> recreated.cookieSyncer.scheduledGeneration == -1);
            assertEquals(APP + "index.php", recreated.webView.getUrl());
        }
    }

    @Test
    public void systemBarsAndKeyboardBecomeThePadding() {
        MainActivity activity = Pages.start();
        View root = activity.findViewById(R.id.root);
        // Left and right come from the navigation bar, top from the status bar, and bottom is the
        // keyboard's 300 rather than the navigation bar's 48.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 40, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(10, 0, 12, 48))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build());
        assertEquals(10, root.getPaddingLeft());
        assertEquals(40, root.getPaddingTop());
        assertEquals(12, root.getPaddingRight());
        assertEquals(300, root.getPaddingBottom());
    }

    @Test
    public void formResubmissionIsRefusedAndGeolocationDenied() {
        MainActivity activity = Pages.start();
        AtomicBoolean resent = new AtomicBoolean();
        // Each message runs its callback when sent; the client must send dontResend, which leaves
        // resent false, and explain with a toast.
        Message dontResend = Message.obtain(new android.os.Handler(), () -> resent.set(false));
        Message resend = Message.obtain(new android.os.Handler(), () -> resent.set(true));
        Pages.client(activity).onFormResubmission(activity.webView, dontResend, resend);
        Pages.idle();
        assertFalse(resent.get());
        assertEquals("Check the saved record before submitting it again.", ShadowToast.getTextOfLatestToast());
        AtomicBoolean allowed = new AtomicBoolean(true);
        // Geolocation is refused even for the app origin: the callback receives allow false.
        shadowOf(activity.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://app.staffportal.example",
                (origin, allow, retain) -> allowed.set(allow));
        assertFalse(allowed.get());
    }

    @Test
    public void urlRules() {
        // The host match ignores case and accepts the default port 443, while http, user info,
        // port 8443 and a host that only begins with the app host are refused.
        assertTrue(AppUrls.isTrustedHttpsUrl("https://APP.staffportal.example:443/x"));
        assertFalse(AppUrls.isTrustedHttpsUrl("http://app.staffportal.example/"));
        assertFalse(AppUrls.isTrustedHttpsUrl("https://user@app.staffportal.example/"));
        assertFalse(AppUrls.isTrustedHttpsUrl("https://app.staffportal.example:8443/"));
        assertFalse(AppUrls.isTrustedHttpsUrl("https://app.staffportal.example.evil.example/"));
        assertEquals(APP + "patient-team-chat.php?room=clinic",
                AppUrls.resolveAppUrl("/app/ABC1234567DE/patient-team-chat.php?room=clinic", "ABC1234567DE"));
        assertEquals(APP + "index.php?hours_scope=default#clinic-preferred-hours",
                AppUrls.resolveAppUrl("/app/ABC1234567DE/index.php?hours_scope=default#clinic-preferred-hours", "ABC1234567DE"));
        // Paths that fail the checks fall back: conversation 0, a trailing newline and another
        // clinic's id give the base URL for the given clinic, while a short path with a short id
        // gives APP_URL.
        assertEquals(APP, AppUrls.resolveAppUrl("/app/ABC1234567DE/whatsapp.php?conversation=0", "ABC1234567DE"));
        assertEquals(APP, AppUrls.resolveAppUrl("/app/ABC1234567DE/ai-knowledge.php\n", "ABC1234567DE"));
        assertEquals(APP, AppUrls.resolveAppUrl("/app/XYZ1234567DE/ai-knowledge.php", "ABC1234567DE"));
        assertEquals(AppUrls.APP_URL, AppUrls.resolveAppUrl("/app/x", "ABC123"));
        // appBaseUrl keeps the path up to the clinic id and its slash; dot segments or a missing
        // trailing slash give null.
        assertEquals(APP, AppUrls.appBaseUrl(APP + "a/b.php?q=1"));
        assertNull(AppUrls.appBaseUrl(APP + "../x"));
        assertNull(AppUrls.appBaseUrl("https://app.staffportal.example/app/ABC1234567DE"));
        assertEquals("ABC1234567DE", AppUrls.extractAppId(APP + "index.php"));
        // Prescription pages match on the exact file name with or without a query, but extra path
        // after the name does not match.
        assertTrue(AppUrls.isPrescriptionUrl(APP + "prescription.php?patient=4"));
        assertTrue(AppUrls.isPrescriptionUrl(APP + "urgent-opd.php"));
        assertFalse(AppUrls.isPrescriptionUrl(APP + "prescription.php/extra"));
        // For '../a/b.pdf' the leading dots go and each slash becomes an underscore;
        // whitespace-only, null or dot-only names become document, and a 150-character name is cut
        // to 120 while keeping .pdf.
        assertEquals("_a_b.pdf", AppUrls.sanitizeFileName("../a/b.pdf"));
        assertEquals("document", AppUrls.sanitizeFileName("\u2003\u3000"));
        assertEquals("document", AppUrls.sanitizeFileName(null));
        assertEquals("document", AppUrls.sanitizeFileName(" .."));
        assertEquals(120, AppUrls.sanitizeFileName("x".repeat(146) + ".pdf").length());
        assertTrue(AppUrls.sanitizeFileName("x".repeat(146) + ".pdf").endsWith(".pdf"));
    }
}
