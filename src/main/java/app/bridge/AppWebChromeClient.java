/*
 * Serves the WebView's browser-level requests: load progress, media permission prompts,
 * geolocation and file choosing. File choosing proceeds only for trusted https pages. It
 * normalises the accepted MIME types, then opens the camera, a choice dialog or the file picker.
 */
package app.bridge;

import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.alpharapid.staff.MainActivity;

import java.util.Arrays;

/** Bridges WebView's file, camera, and progress UI to the host app. */
public final class AppWebChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public AppWebChromeClient(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        activity.progressBar.setProgress(progress);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // The request is handled later on the main thread and may be cancelled before then, which
        // onPermissionRequestCanceled covers.
        activity.runOnUiThread(new androidx.activity.PairedTask(2, this, request));
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        // The pending slot is cleared only if it holds the cancelled request, so a newer request
        // is kept.
        if (activity.pendingPermissionRequest == request) {
            activity.pendingPermissionRequest = null;
        }
    }

    /** Rejects every web geolocation request. */
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        callback.invoke(origin, false, false);
    }

    @Override
    public boolean onShowFileChooser(
            WebView webView,
            ValueCallback<Uri[]> callback,
            FileChooserParams params
    ) {
        if (!AppUrls.isTrustedHttpsUrl(webView.getUrl())) {
            // Returning true means this code must answer the callback, so it is answered null at
            // once and the page sees no selection.
            callback.onReceiveValue(null);
            return true;
        }
        // Runs before the new callback is stored, so it acts on any chooser still pending from
        // earlier.
        activity.deliverFileChooserResult(null);
        activity.fileChooserCallback = callback;
        activity.allowMultipleFiles = params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
        // ArrayFactory kind 1 builds a String[], which makes the cast valid; if filtering leaves
        // no types, images and PDFs are offered by default.
        activity.fileMimeTypes =
                (String[]) Arrays.stream(params.getAcceptTypes())
                        .filter(new ShareTypeFilter(2))
                        .distinct()
                        .toArray(new ArrayFactory(1));
        if (activity.fileMimeTypes.length == 0) {
            activity.fileMimeTypes = new String[]{"image/*", "application/pdf"};
        }
        boolean imageFile = Arrays.stream(activity.fileMimeTypes)
                .anyMatch(new ShareTypeFilter(1));
        // With capture requested and a matching type accepted, go straight to the camera.
        if (params.isCaptureEnabled() && imageFile) {
            activity.openCamera();
        } else if (imageFile) {
            // The label mentions the 20-page limit only when the page allows multiple files.
            activity.newAlertDialogBuilder()
                    .setTitle("Add report or file")
                    .setItems(
                            new String[]{"Take photos" +
                                    (activity.allowMultipleFiles ? " · up to 20 pages" : ""), "Choose photos or files"},
                            new DialogClickHandler(6, this))
                    .setOnCancelListener(new DialogCancelHandler(2, this)).show();
        } else {
            activity.openFilePicker();
        }
        return true;
    }
}
