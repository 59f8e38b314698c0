package com.alpharapid.staff;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import staffserver.StaffServer;

/** What the tests do in the page's and the user's place. */
final class Pages {
    static final String APP = "https://app.staffportal.example/app/ABC1234567DE/";

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work finish, running what it posts to the main thread, until done holds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int wait = 0; wait < 1000 && !done.getAsBoolean(); wait++) {
            Thread.sleep(10);
            idle();
        }
    }

    static WebViewClient client(MainActivity activity) {
        return shadowOf(activity.webView).getWebViewClient();
    }

    /** Loads the URL and runs the page start and finish callbacks that a real WebView would. */
    static void open(MainActivity activity, String url) {
        activity.webView.loadUrl(url);
        client(activity).onPageStarted(activity.webView, url, null);
        client(activity).onPageFinished(activity.webView, url);
    }

    /** The user's answer to Android's permission prompt, delivered as Android delivers it. */
    static void answer(MainActivity activity, int code, String permission, boolean granted) {
        if (granted) shadowOf(activity.getApplication()).grantPermissions(permission);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{granted ? 0 : -1}));
    }

    /** The page's AlphaRapidNative.postMessage(json) from the trusted main frame. */
    static void post(MainActivity activity, String json) {
        androidx.webkit.WebViewCompat.postMessage(activity.webView, "AlphaRapidNative", "https://app.staffportal.example", true, json);
        idle();
    }

    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Logs in at the stand-in staff server, as the web page would, and keeps its cookie for the app origin. */
    static void login(StaffServer server, String clinic, String account, JSONObject push) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/api/staff-app/login").openConnection();
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(new JSONObject().put("clinicCode", clinic).put("accountId", account).put("push", push)
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
        String cookie = connection.getHeaderField("Set-Cookie");
        connection.disconnect();
        CookieManager.getInstance().setCookie("https://app.staffportal.example", cookie);
    }

    /** Records every script the WebView is asked to run. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final ArrayList<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }
}
