/*
 * A Runnable run on the main thread that either passes a JSON speech event into the page's
 * JavaScript or shows the payload as a long toast, chosen by mode.
 */
package app.bridge;

import android.widget.Toast;

import com.alpharapid.staff.MainActivity;

/**
 * Main-thread action: mode 0 forwards a speech event to the page, any other
 * mode shows the payload as a toast.
 */
public final class MainThreadAction implements Runnable {
    private static final int DISPATCH_SPEECH_EVENT = 0;

    public final int mode;
    public final MainActivity owner;
    public final String payload;

    public MainThreadAction(MainActivity owner, String payload, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case DISPATCH_SPEECH_EVENT:
                {
                    MainActivity app = this.owner;
                    String eventJson = this.payload;
                    // Skips the call once the activity is destroyed or the WebView's current URL
                    // is refused by AppUrls.isTrustedHttpsUrl.
                    if (app.destroyed || !AppUrls.isTrustedHttpsUrl(app.webView.getUrl())) {
                        break;
                    }
                    // The payload is inserted into the script as a JavaScript expression, and the
                    // && guard makes this a no-op when the page defines no handler.
                    app.webView.evaluateJavascript(
                            "window.__alphaRapidSpeechEvent&&window.__alphaRapidSpeechEvent("
                                    + eventJson
                                    + ")",
                            null
                    );
                    break;
                }
            default: {
                Toast.makeText(owner, payload, Toast.LENGTH_LONG).show();
                break;
            }
        }
    }
}
