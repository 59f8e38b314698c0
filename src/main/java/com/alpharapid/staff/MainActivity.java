/*
 * The app's only screen: a top bar with a menu button, a progress bar, the WebView that shows the
 * clinic CRM and an error panel with a retry button. It joins the WebView to the bridge classes in
 * app.bridge and holds the state they share.
 */
package com.alpharapid.staff;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.ActivityAction;
import androidx.core.content.FileProvider;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import app.bridge.ActivityConsumer;
import app.bridge.ActivityState;
import app.bridge.AppUrls;
import app.bridge.AppWebChromeClient;
import app.bridge.AppWebViewClient;
import app.bridge.ArrayFactory;
import app.bridge.DialogCancelHandler;
import app.bridge.DialogClickHandler;
import app.bridge.DownloadHandler;
import app.bridge.FileChooserResultConsumer;
import app.bridge.FlushRunnable;
import app.bridge.MainThreadAction;
import app.bridge.MenuClickListener;
import app.bridge.NotificationSync;
import app.bridge.PushRegistrationTask;
import app.bridge.RefreshReceiver;
import app.bridge.ScribeRecorder;
import app.bridge.ScriptResultCallback;
import app.bridge.ServiceComponentAdapter;
import app.bridge.ShareTypeFilter;
import app.bridge.SpeechPlayer;
import app.bridge.ThemeChoiceListener;
import app.bridge.ToolbarMenuListener;
import app.bridge.WebMessageListener;

import insets.InsetsState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public final class MainActivity extends androidx.activity.ComponentActivity {
    /** The brand colour of the top bar and system bars in the light theme. */
    public static int tealColor = 0xFF0F766E;
    /** Intent extras of a deep link: the app id and the requested app path. */
    public static final String EXTRA_APP_ID = "com.alpharapid.staff.APP_ID";
    public static final String EXTRA_URL = "com.alpharapid.staff.URL";
    /**
     * Request codes used by the activity. The literal codes also in use are 203 (answered by
     * grantWebPermission), 205 (notifications) and 206 (the scribe microphone).
     */
    private static final int PICKER_REQUEST = 201;
    private static final int CAMERA_REQUEST = 202;
    private static final int CAMERA_PERMISSION = 204;

    public WebView webView;
    public ProgressBar progressBar;
    public View errorPanel;
    public View menuButton;
    private View topBar;
    private TextView errorMessage;
    /**
     * Shared with PushRegistrationTask and TokenListener. Its generation, stopped flag, executor
     * and retry time decide whether a session check runs.
     */
    public NotificationSync cookieSyncer;
    public SpeechPlayer speechPlayer;
    public ScribeRecorder voiceRecorder;
    public boolean destroyed;
    /**
     * Held until deliverFileChooserResult, which clears it before calling it. Each chooser request
     * is therefore answered once through that method.
     */
    public ValueCallback<Uri[]> fileChooserCallback;
    public boolean allowMultipleFiles;
    public String[] fileMimeTypes = new String[0];
    /**
     * Handed back as the chooser result when the camera is cancelled, and emptied after every
     * delivery.
     */
    public final ArrayList<Uri> pendingFileUris = new ArrayList<>();
    public PermissionRequest pendingPermissionRequest;
    /**
     * Zero means no runtime permission prompt is outstanding. requestNotificationPermission waits
     * for zero, and onRequestPermissionsResult resets it to zero.
     */
    public int pendingPermissionCode;
    public boolean voiceScribeBusy;
    public boolean recordingActive;
    /**
     * Set elsewhere when a blob download is requested. WebMessageListener.saveBlob accepts only a
     * post carrying this exact value, then clears it.
     */
    public String blobNonce;
    public String lastBranch;
    public String lastBranchAppId;
    public String voiceRecorderScript;
    public String workspaceScript;
    public boolean appearanceScriptInstalled;
    private Uri cameraUri;
    /**
     * A deep link waits here until openPendingDeepLink loads it. Only the app id decides whether a
     * link is pending; the URL may be null.
     */
    private String pendingDeepLinkUrl;
    private String pendingDeepLinkAppId;
    private boolean darkAppearance;
    private boolean saverAppearance;
    private RefreshReceiver powerSaveReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helpers are created before setContentView, and the asset scripts are read at this
        // point. A missing asset leaves its script field null.
        cookieSyncer = new NotificationSync(this);
        speechPlayer = new SpeechPlayer(this, new ActivityConsumer(this, 0));
        voiceRecorder = new ScribeRecorder(this, new ActivityConsumer(this, 1));
        voiceRecorderScript = readAsset("voice-recorder.js");
        workspaceScript = readAsset("workspace.js");
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.web_view);
        progressBar = findViewById(R.id.progress_bar);
        errorPanel = findViewById(R.id.error_panel);
        errorMessage = findViewById(R.id.error_message);
        menuButton = findViewById(R.id.menu_button);
        topBar = findViewById(R.id.top_bar);
        menuButton.setOnClickListener(new MenuClickListener(this, 0));
        findViewById(R.id.retry_button).setOnClickListener(new MenuClickListener(this, 1));
        // The root view hands every inset change to ServiceComponentAdapter and returns the
        // consumed insets, so child views don't apply the insets again.
        findViewById(R.id.root).setOnApplyWindowInsetsListener((view, insets) -> {
            new ServiceComponentAdapter(0).applyWindowInsets(view, new InsetsState(insets));
            return ServiceComponentAdapter.consumedInsets();
        });
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content URLs are blocked in the WebView. Camera captures and picked files reach
        // the page only through the file chooser callback.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        CookieManager.getInstance().setAcceptCookie(true);
        webView.setWebViewClient(new AppWebViewClient(this));
        webView.setWebChromeClient(new AppWebChromeClient(this));
        webView.setDownloadListener(new DownloadHandler(this));
        // On WebView builds without WEB_MESSAGE_LISTENER no bridge is added, so page posts to
        // AlphaRapidNative go nowhere.
        if (WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER")) {
            WebViewCompat.addWebMessageListener(webView, "AlphaRapidNative", Set.of(AppUrls.TRUSTED_ORIGIN),
                    new WebMessageListener(0, this));
        }
        // The page gets the first say on Back. The script turns the result of __alphaRapidBack
        // into a boolean, which is false when the function is missing, and ScriptResultCallback
        // receives that value as text.
        backDispatcher.addCallback(() -> webView.evaluateJavascript(
                "!!window.__alphaRapidBack?.()", new ScriptResultCallback(new ActivityState(this))));
        powerSaveReceiver = new RefreshReceiver(this);
        // The receiver is registered here and unregistered in onDestroy, which keeps appearance in
        // step with power-save changes while the screen exists.
        registerReceiver(powerSaveReceiver, new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        // This runs before loadUrl, so at this point it only recolours the native views.
        applyAppearance();
        // A deep link is read only on a fresh start. A recreated activity does not reopen the link
        // it was launched with.
        if (savedInstanceState == null) holdDeepLink(getIntent());
        webView.loadUrl(AppUrls.APP_URL);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        holdDeepLink(intent);
        // A new deep link forces a session check. This skips both the same-generation guard and
        // the retry time in syncCookies.
        if (pendingDeepLinkAppId != null) syncCookies(true);
    }

    @Override
    protected void onDestroy() {
        // Setting stopped makes TokenListener drop token results that arrive after the screen is
        // gone.
        destroyed = true;
        cookieSyncer.stopped = true;
        speechPlayer.tts.shutdown();
        voiceRecorder.discardRecording();
        unregisterReceiver(powerSaveReceiver);
        super.onDestroy();
    }

    private String readAsset(String name) {
        // Reads the whole asset as UTF-8. A missing asset gives null rather than an exception.
        try (InputStream input = getAssets().open(name)) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException absent) {
            return null;
        }
    }

    public static void showErrorPanel(MainActivity activity, String message) {
        // The progress bar is hidden so that only the error panel shows. The WebView's visibility
        // is left as it is.
        activity.progressBar.setVisibility(View.GONE);
        activity.errorMessage.setText(message);
        activity.errorPanel.setVisibility(View.VISIBLE);
    }

    public static void handleBackPress(MainActivity activity) {
        // Back walks the WebView history first. With no history left, ActivityAction kind 1
        // handles it.
        if (activity.webView.canGoBack()) {
            activity.webView.goBack();
        } else {
            new ActivityAction(activity, 1).run();
        }
    }

    public void showToast(String text) {
        // Goes through runOnUiThread so worker threads can call it. On the UI thread it runs at
        // once.
        runOnUiThread(new MainThreadAction(this, text, 1));
    }

    public AlertDialog.Builder newAlertDialogBuilder() {
        return new AlertDialog.Builder(this);
    }

    public void showMenu(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        String[] titles = {"Home", "Refresh", "Display", "Notifications", "Open in browser", "About"};
        // Each item's id equals its position, 0 for Home through 5 for About. ToolbarMenuListener
        // receives these ids, so reordering the titles changes which action runs.
        for (int id = 0; id < titles.length; id++) {
            menu.getMenu().add(0, id, id, titles[id]);
        }
        menu.setOnMenuItemClickListener(new ToolbarMenuListener(this));
        menu.show();
    }

    public void openHome() {
        String base = AppUrls.appBaseUrl(webView.getUrl());
        // Before any app page has loaded, appBaseUrl can give null and the start URL is used
        // instead.
        webView.loadUrl(base != null ? base : AppUrls.APP_URL);
    }

    public void openExternalLink(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException nothingCanOpen) {
            showToast("No app on this phone can open this link.");
        }
    }

    public void printPage() {
        PrintManager printManager = getSystemService(PrintManager.class);
        // The same job name is given to the print job and to the document adapter.
        printManager.print("Clinic document", webView.createPrintDocumentAdapter("Clinic document"),
                new PrintAttributes.Builder().build());
    }

    private void holdDeepLink(Intent intent) {
        // Only an intent with an app id replaces the held link. A second link that arrives before
        // the first is opened overwrites it.
        if (intent != null && intent.getStringExtra(EXTRA_APP_ID) != null) {
            pendingDeepLinkAppId = intent.getStringExtra(EXTRA_APP_ID);
            pendingDeepLinkUrl = intent.getStringExtra(EXTRA_URL);
        }
    }

    public void openPendingDeepLink() {
        if (pendingDeepLinkAppId == null) return;
        String url = AppUrls.resolveAppUrl(pendingDeepLinkUrl, pendingDeepLinkAppId);
        // Both fields are cleared before loading, so a link opens at most once.
        pendingDeepLinkAppId = null;
        pendingDeepLinkUrl = null;
        webView.loadUrl(url);
    }

    public void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(fileMimeTypes.length == 1 ? fileMimeTypes[0] : "*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, fileMimeTypes)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultipleFiles);
        try {
            startActivityForResult(intent, PICKER_REQUEST);
        } catch (ActivityNotFoundException noPicker) {
            showToast("No file picker is available on this phone.");
            // A null result is delivered so the page's chooser is answered rather than left
            // waiting.
            deliverFileChooserResult(null);
        }
    }

    public void openCamera() {
        // Without the camera permission, the code asks while Android can still prompt and
        // otherwise offers Settings. A later grant calls openCamera again from
        // onRequestPermissionsResult.
        if (!hasPermission(Manifest.permission.CAMERA)) {
            if (shouldRequestPermission(Manifest.permission.CAMERA)) {
                requestPermissionsWithCode(CAMERA_PERMISSION, Manifest.permission.CAMERA);
            } else {
                showCameraOffDialog();
            }
            return;
        }
        File folder = new File(getCacheDir(), "camera");
        folder.mkdirs();
        // Each photo goes to a new timestamped file in cache/camera. It is shared through the
        // FileProvider whose authority is the package name plus ".files".
        cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".files",
                new File(folder, "page-" + System.currentTimeMillis() + ".jpg"));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(intent, CAMERA_REQUEST);
        } catch (ActivityNotFoundException noCamera) {
            showToast("No camera app is available on this phone.");
            deliverFileChooserResult(null);
        }
    }

    private void showCameraOffDialog() {
        newAlertDialogBuilder().setTitle("Camera access is off")
                .setMessage("Allow Camera for this app in Settings, or choose files instead.")
                .setPositiveButton("Settings", new DialogClickHandler(5, this))
                .setNegativeButton("Choose files", new DialogClickHandler(0, this))
                .setOnCancelListener(new DialogCancelHandler(0, this))
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICKER_REQUEST) {
            ArrayList<Uri> picked = new ArrayList<>();
            ClipData clip = data == null ? null : data.getClipData();
            // A multi-select result arrives in ClipData and is preferred. A single pick arrives in
            // getData. A result other than RESULT_OK adds nothing.
            if (resultCode == RESULT_OK && clip != null) {
                for (int index = 0; index < clip.getItemCount(); index++) {
                    picked.add(clip.getItemAt(index).getUri());
                }
            } else if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                picked.add(data.getData());
            }
            picked.removeIf(new ShareTypeFilter(0));
            // An empty list after filtering is delivered as null, which is the same answer the
            // page gets when the user cancels.
            deliverFileChooserResult(picked.isEmpty() ? null : (Uri[]) picked.stream().toArray(new ArrayFactory(0)));
        } else if (requestCode == CAMERA_REQUEST) {
            if (resultCode == RESULT_OK && cameraUri != null) {
                progressBar.setVisibility(View.VISIBLE);
                // The indeterminate bar covers the background PairedTask.
                // FileChooserResultConsumer takes the callback as it stands at this moment.
                progressBar.setIndeterminate(true);
                CompletableFuture.runAsync(new androidx.activity.PairedTask(1, this, cameraUri))
                        .whenComplete(new FileChooserResultConsumer(this, fileChooserCallback, cameraUri));
            } else {
                // When the camera is cancelled or fails, any files gathered earlier are returned
                // instead, or null if there are none.
                deliverFileChooserResult(pendingFileUris.isEmpty() ? null : pendingFileUris.toArray(new Uri[0]));
            }
        }
    }

    public void deliverFileChooserResult(Uri[] uris) {
        // The callback is taken and cleared before it is invoked, so a repeat call after delivery
        // does nothing.
        ValueCallback<Uri[]> callback = fileChooserCallback;
        fileChooserCallback = null;
        pendingFileUris.clear();
        if (callback != null) {
            callback.onReceiveValue(uris);
        }
    }

    public boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** True while Android may still show the prompt: never asked, or a rationale is due. */
    public boolean shouldRequestPermission(String permission) {
        // A permission that was never asked gives true. One that was asked and then permanently
        // declined has no rationale due and gives false, so the callers show a Settings path
        // instead.
        return !permissionPrefs().getBoolean(permission, false) || shouldShowRequestPermissionRationale(permission);
    }

    private SharedPreferences permissionPrefs() {
        return getSharedPreferences("permissions_asked", MODE_PRIVATE);
    }

    public void requestPermissionsWithCode(int code, String... permissions) {
        pendingPermissionCode = code;
        // The asked flags are saved before the prompt. This keeps shouldRequestPermission correct
        // even if the prompt never returns.
        SharedPreferences.Editor asked = permissionPrefs().edit();
        for (String permission : permissions) {
            asked.putBoolean(permission, true);
        }
        asked.apply();
        requestPermissions(permissions, code);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Clearing the code first lets a deferred notification request go ahead after this answer.
        pendingPermissionCode = 0;
        if (requestCode == 203) {
            // grantWebPermission checks each Android permission again, so it can run whatever the
            // user chose.
            grantWebPermission();
        } else if (requestCode == CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A grant re-enters openCamera, whose permission check now passes.
                openCamera();
            } else {
                showCameraOffDialog();
            }
        } else if (requestCode == 206 && voiceRecorder.scribeId != null && voiceRecorder.audioFile == null
                && permissions.length == 1 && Manifest.permission.RECORD_AUDIO.equals(permissions[0])) {
            // The recorder resumes only when a scribe is still open, no audio file exists yet, and
            // the answer was for RECORD_AUDIO alone.
            voiceRecorder.start(voiceRecorder.scribeToken);
        }
    }

    public void grantWebPermission() {
        PermissionRequest request = pendingPermissionRequest;
        // The request is taken and cleared so it is answered at most once.
        pendingPermissionRequest = null;
        if (request == null) return;
        ArrayList<String> granted = new ArrayList<>();
        for (String resource : request.getResources()) {
            // A resource is granted only when its Android permission is held. For example, audio
            // and video requested with only the microphone allowed grants just AUDIO_CAPTURE. If
            // no resource matches, the request is denied.
            if ((PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) && hasPermission(Manifest.permission.RECORD_AUDIO))
                    || (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) && hasPermission(Manifest.permission.CAMERA))) {
                granted.add(resource);
            }
        }
        if (granted.isEmpty()) {
            request.deny();
        } else {
            request.grant(granted.toArray(new String[0]));
        }
    }

    public void showPermissionsDialog() {
        // Items 0 to 2 (Notifications, Camera, Microphone) go to DialogClickHandler kind 3 by
        // their index.
        newAlertDialogBuilder().setTitle("App permissions")
                .setItems(new String[]{"Notifications", "Camera", "Microphone"}, new DialogClickHandler(3, this))
                .setNegativeButton("Done", null)
                .show();
    }

    public void showNotificationSettings() {
        // This acts as if item 0, Notifications, had been chosen in the permissions dialog.
        new DialogClickHandler(3, this).onClick(null, 0);
    }

    public void requestNotificationPermission() {
        // The prompt is asked only on API 33 and above, when no other prompt is pending, and when
        // the permission is neither held nor already marked as asked. The saved flag keeps this to
        // one prompt per app data.
        if (Build.VERSION.SDK_INT >= 33 && pendingPermissionCode == 0
                && !hasPermission(Manifest.permission.POST_NOTIFICATIONS)
                && !permissionPrefs().getBoolean(Manifest.permission.POST_NOTIFICATIONS, false)) {
            requestPermissionsWithCode(205, Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    public boolean areNotificationsEnabled() {
        return getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    public void setKeepScreenOn(boolean keepOn) {
        // recordingActive always mirrors the screen-on flag.
        recordingActive = keepOn;
        if (keepOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private SharedPreferences displayPrefs() {
        return getSharedPreferences("display", MODE_PRIVATE);
    }

    public void showDisplaySettings() {
        SharedPreferences prefs = displayPrefs();
        int[] themeValues = {0, 1, 2};
        View content = getLayoutInflater().inflate(R.layout.dialog_display, null);
        RadioGroup themeGroup = content.findViewById(R.id.theme_group);
        CheckBox batterySaver = content.findViewById(R.id.battery_saver);
        int theme = prefs.getInt("display_theme", 0);
        for (int index = 0; index < themeValues.length; index++) {
            if (themeValues[index] == theme) {
                // Radio child index matches the theme value, so theme 2 checks the third button.
                // If the saved theme matches no value, nothing is checked.
                themeGroup.check(themeGroup.getChildAt(index).getId());
            }
        }
        batterySaver.setChecked(prefs.getBoolean("battery_saver", true));
        newAlertDialogBuilder().setTitle("Display")
                .setView(content)
                .setPositiveButton("OK", new ThemeChoiceListener(this, themeGroup, prefs, themeValues, batterySaver))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Applies the saved theme (0 system, 1 light, 2 dark) and the battery saver to the app and the page. */
    public void applyAppearance() {
        SharedPreferences prefs = displayPrefs();
        int theme = prefs.getInt("display_theme", 0);
        boolean systemDark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        // The battery saver is on by default. It counts only while Android's power-save mode is
        // active.
        saverAppearance = prefs.getBoolean("battery_saver", true) && getSystemService(PowerManager.class).isPowerSaveMode();
        // For example, theme 1 (light) with power save on and the saver enabled still gives dark.
        // Theme 0 follows the system night mode.
        darkAppearance = theme == 2 || (theme == 0 && systemDark) || saverAppearance;
        int barColor = darkAppearance ? 0xFF0B3B37 : tealColor;
        int pageColor = darkAppearance ? 0xFF111827 : 0xFFFFFFFF;
        getWindow().setStatusBarColor(barColor);
        // In dark appearance the navigation bar is black instead of the bar colour.
        getWindow().setNavigationBarColor(darkAppearance ? 0xFF000000 : barColor);
        topBar.setBackgroundColor(barColor);
        errorPanel.setBackgroundColor(pageColor);
        errorMessage.setTextColor(darkAppearance ? 0xFFF9FAFB : 0xFF1F2937);
        webView.setBackgroundColor(pageColor);
        // Only a page whose URL passes isTrustedHttpsUrl is restyled. Otherwise just the native
        // views change.
        if (AppUrls.isTrustedHttpsUrl(webView.getUrl())) {
            webView.evaluateJavascript(buildAppearanceScript(), null);
        }
    }

    public String buildAppearanceScript() {
        String theme = darkAppearance ? "dark" : "light";
        // Dark with the saver gives appTheme "dark", batterySaver "true" and colorScheme "dark" on
        // the root element.
        return "(()=>{const d=document.documentElement;d.dataset.appTheme='" + theme
                + "';d.dataset.batterySaver='" + saverAppearance + "';d.style.colorScheme='" + theme + "';})()";
    }

    /** Starts a session check for the current app page, unless one is under way or not yet due. */
    public void syncCookies(boolean force) {
        String url = webView.getUrl();
        String appId = AppUrls.extractAppId(url);
        String cookie = appId == null ? null : CookieManager.getInstance().getCookie(url);
        // Without an app id in the URL, or without a cookie for it, no check is scheduled.
        if (cookie == null) return;
        long generation = cookieSyncer.generation.get();
        // Unless forced, this returns when the current generation is already queued or the retry
        // time in nextAttemptAt has not come.
        if (!force && (cookieSyncer.scheduledGeneration == generation
                || SystemClock.elapsedRealtime() < cookieSyncer.nextAttemptAt)) return;
        // The generation is recorded before queuing, so repeated calls in the same generation
        // don't queue more checks.
        cookieSyncer.scheduledGeneration = generation;
        // The flush is queued on the sync executor ahead of the registration task that carries the
        // cookie.
        cookieSyncer.executor.execute(new FlushRunnable(0));
        cookieSyncer.executor.execute(new PushRegistrationTask(cookieSyncer, cookie, generation, appId, new ActivityAction(this, 2)));
    }
}
