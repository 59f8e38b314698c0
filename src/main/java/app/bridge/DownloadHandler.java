/*
 * Handles download requests from the WebView, but only while the current page passes
 * AppUrls.isTrustedHttpsUrl. A blob URL is read inside the page by an injected script, which posts
 * the file back as a data URL through the page's native message object. Other URLs that pass the
 * same check are queued with DownloadManager. Everything else only gets a toast.
 */
package app.bridge;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import com.alpharapid.staff.MainActivity;

import java.util.UUID;

import org.json.JSONObject;

public final class DownloadHandler implements DownloadListener {

    public final MainActivity activity;

    public DownloadHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String downloadUrl, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        final MainActivity owner = this.activity;

        // Only trusted pages may start downloads.
        if (!AppUrls.isTrustedHttpsUrl(owner.webView.getUrl()))
            return;

        // Blob URLs exist only inside the page, so they have to be read there. This path needs the
        // WEB_MESSAGE_LISTENER feature.
        if (downloadUrl.startsWith("blob:")) {
            if (!androidx.webkit.WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER")) {
                owner.showToast("Update Android System WebView to download this file, or use Print / Save PDF.");
                return;
            }
            // A new random UUID per request is stored in owner.blobNonce and embedded as the
            // nonce of the posted message.
            owner.blobNonce = UUID.randomUUID().toString();
            String script = "(()=>{fetch(" + JSONObject.quote(downloadUrl) + ")"
                    + ".then(r=>r.blob())"
                    + ".then(b=>{if(b.size>" + 25165824 + ")throw Error('large');"
                    + "const r=new FileReader();"
                    + "r.onload=()=>AlphaRapidNative.postMessage(JSON.stringify({type:'blob',nonce:" + JSONObject.quote(owner.blobNonce) + ",mime:b.type,data:r.result}));"
                    + "r.readAsDataURL(b);})"
                    + ".catch(()=>alert('File could not be downloaded. Use Print / Save PDF.'));})()";
            owner.webView.evaluateJavascript(script, null);
            return;
        }

        // The earlier check covered only the page URL, so the download target is checked
        // separately.
        if (!AppUrls.isTrustedHttpsUrl(downloadUrl)) {
            owner.showToast("Open this download in your browser.");
            return;
        }

        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
            String fileName = AppUrls.sanitizeFileName(URLUtil.guessFileName(downloadUrl, contentDisposition, mimetype));
            request.setTitle(fileName);
            request.setDescription("Rapivexa document · stored in this phone’s Downloads");
            request.setMimeType(mimetype);
            // The WebView's cookie and user agent are copied so the request carries the same
            // session as the page.
            String cookie = CookieManager.getInstance().getCookie(downloadUrl);
            if (cookie != null) request.addRequestHeader("Cookie", cookie);
            request.addRequestHeader("User-Agent", owner.webView.getSettings().getUserAgentString());
            // The millisecond prefix keeps repeated downloads of one name apart, e.g.
            // "<millis>-report.pdf".
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Rapivexa/" + System.currentTimeMillis() + "-" + fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            DownloadManager manager = (DownloadManager) owner.getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
            owner.showToast("Download started. Find it in Downloads → Rapivexa.");
        } catch (Exception ex) {
            owner.showToast("Download could not start. Use Print / Save PDF or open in browser.");
        }
    }
}
