/*
 * Checks how downloads and print requests from the web view are handled. A file from the app's
 * address, requested while the page is on that address, is queued with DownloadManager under a
 * cleaned name with the session cookie header. Other cases show a toast or nothing. A blob
 * download makes the activity evaluate a script with a fresh nonce, and a posted data URL is saved
 * only when its nonce matches, once. RecordingPrintManager keeps job names instead of printing.
 */
package com.alpharapid.staff;

import static com.alpharapid.staff.Pages.APP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadPrintTest.RecordingPrintManager.class)
public class DownloadPrintTest {
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static, and cleared by the print test before use.
         */
        static final ArrayList<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(name);
            // Returns null, since the test reads only the recorded names.
            return null;
        }
    }

    @Test
    public void trustedFilesAreQueuedAndOthersSentToTheBrowser() {
        MainActivity activity = Pages.start();
        DownloadListener downloads = shadowOf(activity.webView).getDownloadListener();
        activity.webView.loadUrl(APP + "reports.php");
        CookieManager.getInstance().setCookie("https://app.staffportal.example", "staff_session=s1");
        // The path part of ../lab.pdf is dropped, giving the title lab.pdf. The saved file sits in
        // a subfolder of Download with a numeric prefix.
        downloads.onDownloadStart(APP + "files/lab%20report.pdf", "UA", "attachment; filename=\"../lab.pdf\"", "application/pdf", 10);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download started. Find it in Downloads"));
        downloads.onDownloadStart("https://cdn.example/x.pdf", "UA", null, "application/pdf", 10);
        // This toast only shows once posted work has run.
        Pages.idle();
        assertEquals("Open this download in your browser.", ShadowToast.getTextOfLatestToast());
        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, manager.getRequestCount());
        assertEquals("lab.pdf", shadowOf(manager.getRequest(0)).getTitle().toString());
        assertTrue(shadowOf(manager.getRequest(0)).getRequestHeaders().contains(new Pair<>("Cookie", "staff_session=s1")));
        assertTrue(shadowOf(manager.getRequest(0)).getDestination().getPath().matches(".*/Download/[^/]+/[0-9]+-lab.pdf"));
        // Once the page itself is off the app host, even a file from the app host is not queued.
        activity.webView.loadUrl("https://evil.example/");
        downloads.onDownloadStart(APP + "files/b.pdf", "UA", null, "application/pdf", 10);
        assertEquals(1, manager.getRequestCount());
    }

    @Test
    public void blobIsSavedOnlyForTheNonceJustIssued() throws Exception {
        MainActivity activity = Pages.start();
        activity.webView.loadUrl(APP + "reports.php");
        shadowOf(activity.webView).getDownloadListener().onDownloadStart("blob:https://app.staffportal.example/1", "UA", null, "application/pdf", 5);
        // The regex captures the hex-and-dash nonce from the script that the blob download
        // evaluated.
        Matcher nonce = Pattern.compile("nonce:\"([0-9a-f-]+)\"").matcher(shadowOf(activity.webView).getLastEvaluatedJavascript());
        assertTrue(nonce.find());
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // A message with the wrong nonce saves nothing.
        Pages.post(activity, "{\"type\":\"blob\",\"nonce\":\"stale\",\"mime\":\"application/pdf\",\"data\":\"data:application/pdf;base64,JVBERi0=\"}");
        assertEquals(0, folder.list().length);
        Pages.post(activity, "{\"type\":\"blob\",\"nonce\":\"" + nonce.group(1) + "\",\"mime\":\"application/pdf\",\"data\":\"data:application/pdf;base64,JVBERi0=\"}");
        String[] saved = folder.list();
        assertEquals(1, saved.length);
        assertArrayEquals("%PDF-".getBytes(), Files.readAllBytes(new File(folder, saved[0]).toPath()));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved to Downloads: "));
        // Reusing a nonce that already saved a file adds nothing, so each nonce allows one save.
        Pages.post(activity, "{\"type\":\"blob\",\"nonce\":\"" + nonce.group(1) + "\",\"mime\":\"application/pdf\",\"data\":\"data:application/pdf;base64,JVBERi0=\"}");
        assertEquals(1, folder.list().length);
        // Setting blobNonce directly makes n2 valid, so only the malformed data URL is tested.
        activity.blobNonce = "n2";
        Pages.post(activity, "{\"type\":\"blob\",\"nonce\":\"n2\",\"mime\":\"application/pdf\",\"data\":\"not a data url\"}");
        assertEquals("File could not be saved. Use Print / Save PDF.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blobNeedsTheWebMessageFeature() {
        MainActivity activity = Pages.start();
        activity.webView.loadUrl(APP);
        // WebViewFeature.supported is static, so the finally block restores the feature even if
        // the call throws, keeping later tests unaffected.
        androidx.webkit.WebViewFeature.supported.remove("WEB_MESSAGE_LISTENER");
        try {
            shadowOf(activity.webView).getDownloadListener().onDownloadStart("blob:https://app.staffportal.example/1", "UA", null, "text/csv", 5);
        } finally {
            androidx.webkit.WebViewFeature.supported.add("WEB_MESSAGE_LISTENER");
        }
        Pages.idle();
        assertEquals("Update Android System WebView to download this file, or use Print / Save PDF.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pagePrintPrintsThePage() {
        MainActivity activity = Pages.start();
        RecordingPrintManager.jobs.clear();
        Pages.post(activity, "{\"type\":\"print\"}");
        // This message is missing its closing brace. As invalid JSON it prints nothing, leaving
        // one job named Clinic document.
        Pages.post(activity, "{\"type\":\"print\"");
        assertEquals(1, RecordingPrintManager.jobs.size());
        assertEquals("Clinic document", RecordingPrintManager.jobs.get(0));
    }
}
