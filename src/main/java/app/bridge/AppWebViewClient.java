/*
 * Controls navigation and the page lifecycle for the app WebView. Trusted https URLs load in place
 * and every other URL is blocked; a main-frame link the user tapped opens externally. Each page
 * start resets recording, speech and error UI, and clears the notification binding on logout or
 * login pages. Each finished trusted page gets the activity's scripts and a one-time native shim.
 * Pages under the app base URL also trigger the notification permission request and a cookie sync.
 */
package app.bridge;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alpharapid.staff.MainActivity;

/** Keeps trusted pages in the WebView, hands other links out on a user gesture and reports load errors. */
public final class AppWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public AppWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // Returning false lets the WebView load a trusted URL itself. Any other URL is cancelled
        // by returning true, so redirects or scripted navigation without a user gesture go
        // nowhere.
        if (AppUrls.isTrustedHttpsUrl(url)) return false;
        if (request.isForMainFrame() && request.hasGesture()) {
            activity.openExternalLink(url);
        }
        return true;
    }

    @Override
    public void onFormResubmission(WebView webView, Message dontResend, Message resend) {
        // Sending dontResend answers the resubmit prompt with no, so a form POST is never repeated
        // automatically.
        dontResend.sendToTarget();
        activity.showToast("Check the saved record before submitting it again.");
    }

    @Override
    public void onReceivedError(
            WebView webView,
            WebResourceRequest request,
            WebResourceError error
    ) {
        if (request.isForMainFrame()) {
            MainActivity.showErrorPanel(activity, "Check your internet connection. If a save was interrupted, check the record before entering it again.");
        }
    }

    @Override
    public void onReceivedHttpError(
            WebView webView,
            WebResourceRequest request,
            WebResourceResponse errorResponse
    ) {
        // Subresource failures and 4xx pages are left for the page to display; only a main-frame
        // 5xx brings up the error panel.
        if (request.isForMainFrame() && errorResponse.getStatusCode() >= 500) {
            MainActivity.showErrorPanel(activity, "The clinic server is temporarily unavailable. Your saved records remain on the server.");
        }
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap icon) {
        // Any new navigation stops recording, clears voiceScribeBusy and cancels speech, so none
        // of it carries over to the next page.
        activity.voiceRecorder.stop();
        activity.voiceScribeBusy = false;
        activity.setKeepScreenOn(false);
        activity.progressBar.setVisibility(View.VISIBLE);
        if (activity.speechPlayer.utteranceId != null) activity.speechPlayer.cancelSpeech();
        activity.errorPanel.setVisibility(View.GONE);
        if (!AppUrls.isTrustedHttpsUrl(url)) {
            // Catches loads of untrusted URLs, such as redirects, that reach the page-start stage.
            webView.stopLoading();
        } else if (url.contains("/logout") || url.startsWith(AppUrls.APP_URL)) {
            activity.cookieSyncer.clearBinding();
        }
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        // A finish for a URL that is no longer current, such as a redirect hop, is ignored and the
        // progress bar stays visible.
        if (!url.equals(webView.getUrl())) return;
        activity.progressBar.setVisibility(View.GONE);
        if (!AppUrls.isTrustedHttpsUrl(url)) return;
        if (activity.voiceRecorderScript != null && AppUrls.isPrescriptionUrl(url)) {
            webView.evaluateJavascript(activity.voiceRecorderScript, null);
        }
        // The workspace script is skipped once appearanceScriptInstalled is set, but the
        // appearance script is rebuilt and run on every finish.
        if (!activity.appearanceScriptInstalled && activity.workspaceScript != null) {
            webView.evaluateJavascript(activity.workspaceScript, null);
        }
        webView.evaluateJavascript(activity.buildAppearanceScript(), null);
        // A window flag turns reruns into no-ops. The shim blurs the focused element on submit,
        // and blurs an input 80 ms after Enter. When the native bridge is present, print posts a
        // message. getUserMedia is wrapped to count audio streams: each new one posts active true,
        // and when a stream's audio tracks end or are stopped the count drops once and active
        // reports whether any remain.
        webView.evaluateJavascript("""
(()=>{
  if(window.__alphaRapidAndroid)return;window.__alphaRapidAndroid=true;
  document.addEventListener('submit',()=>{const e=document.activeElement;if(e&&e.blur)e.blur();},true);
  document.addEventListener('keydown',e=>{if(e.key==='Enter'&&!e.isComposing&&e.target.tagName==='INPUT')setTimeout(()=>e.target.blur(),80);},true);
  if(window.AlphaRapidNative){
    window.print=()=>AlphaRapidNative.postMessage(JSON.stringify({type:'print'}));
    const m=navigator.mediaDevices;if(m&&m.getUserMedia){
      const original=m.getUserMedia.bind(m);let count=0;
      m.getUserMedia=async c=>{const stream=await original(c);if(c&&c.audio){count++;AlphaRapidNative.postMessage(JSON.stringify({type:'recording',active:true}));
        let finished=false;const done=()=>{if(finished||stream.getAudioTracks().some(t=>t.readyState==='live'))return;finished=true;count=Math.max(0,count-1);AlphaRapidNative.postMessage(JSON.stringify({type:'recording',active:count>0}));};
        stream.getAudioTracks().forEach(t=>{t.addEventListener('ended',done);const stop=t.stop.bind(t);t.stop=()=>{stop();done();};});}
        return stream;};
    }
  }
})()
""", null);
        if (AppUrls.appBaseUrl(url) != null) {
            activity.requestNotificationPermission();
            activity.syncCookies(false);
        }
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
        // A certificate error always cancels the load; there is no path to proceed.
        handler.cancel();
        MainActivity.showErrorPanel(activity, "A secure connection could not be verified. Check the phone’s date and internet connection, then try again.");
    }
}
