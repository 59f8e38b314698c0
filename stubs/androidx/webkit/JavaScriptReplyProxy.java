/*
 * Stand-in for androidx.webkit's JavaScriptReplyProxy: postMessage(text) hands the text to the
 * page's message handlers on its injected object.
 */
package androidx.webkit;

import android.webkit.WebView;

import org.json.JSONObject;

public final class JavaScriptReplyProxy {
    private final WebView webView;
    private final String objectName;

    public JavaScriptReplyProxy(WebView webView, String objectName) {
        this.webView = webView;
        this.objectName = objectName;
    }

    public void postMessage(String text) {
        webView.evaluateJavascript("window." + objectName + "&&" + objectName
                + ".dispatchEvent(new MessageEvent('message',{data:" + JSONObject.quote(text) + "}))", null);
    }
}
