/*
 * URL rules for the app's WebView: isTrustedHttpsUrl accepts only https on the app host at the
 * default port with no user info, and appBaseUrl, extractAppId and isPrescriptionUrl build on it
 * by matching the /app/ID/ folder. resolveAppUrl turns an app ID and a requested path into an
 * absolute URL on the same origin, falling back to the folder root or the login page.
 * sanitizeFileName stands apart and reduces a name to one file name component.
 */
package app.bridge;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AppUrls {
    public static final String APP_URL = "https://app.staffportal.example/crm/login";
    public static final String TRUSTED_ORIGIN = "https://app.staffportal.example";
    /**
     * Group 1 captures three capitals, seven digits and two capitals, for example ABC1234567DE;
     * the path must include the slash after the ID.
     */
    public static final Pattern APP_PATH_PATTERN =
            Pattern.compile("^/app/([A-Z]{3}[0-9]{7}[A-Z]{2})/(?:.*)?$");

    public static boolean isTrustedHttpsUrl(String value) {
        if (value == null) {
            return false;
        }
        try {
            URI uri = new URI(value);
            // Host is compared case-insensitively, port -1 means none was given, and any user info
            // in the URL rejects it.
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "app.staffportal.example".equalsIgnoreCase(uri.getHost())
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && uri.getRawUserInfo() == null;
        } catch (Exception exception) {
            // Unparsable strings count as not matching.
            return false;
        }
    }

    /**
     * Builds an app URL on the trusted origin from an app ID and an optional
     * allow-listed relative path. Anything else falls back to the app root,
     * or to the login page for an invalid ID.
     */
    public static String resolveAppUrl(String requestedUrl, String appId) {
        if (!appId.matches("[A-Z]{3}[0-9]{7}[A-Z]{2}")) {
            return APP_URL;
        }

        String base = "/app/" + appId + "/";
        // Backslashes and line breaks are refused before parsing, so they cannot change how the
        // path is read.
        if (requestedUrl == null || !requestedUrl.startsWith(base)
                || requestedUrl.indexOf('\\') >= 0
                || requestedUrl.indexOf('\r') >= 0
                || requestedUrl.indexOf('\n') >= 0) {
            return TRUSTED_ORIGIN + base;
        }

        try {
            URI requested = new URI(requestedUrl);
            // Only a relative path without an authority is accepted.
            if (requested.isAbsolute() || requested.getRawAuthority() != null) {
                return TRUSTED_ORIGIN + base;
            }
            String tail = requestedUrl.substring(base.length());
            // The whole tail must equal one alternative: whatsapp.php?conversation=42 passes,
            // conversation=0 falls back to the folder root. The fragment belongs only to the
            // index.php alternative.
            if (!tail.matches("patient-team-chat\\.php\\?(?:room=clinic|patient=[1-9][0-9]*)"
                    + "|whatsapp\\.php\\?conversation=[1-9][0-9]*"
                    + "|ai-knowledge\\.php"
                    + "|index\\.php\\?hours_(?:date=[0-9]{4}-[0-9]{2}-[0-9]{2}|scope=default)"
                    + "#clinic-preferred-hours")) {
                return TRUSTED_ORIGIN + base;
            }
            return TRUSTED_ORIGIN + requestedUrl;
        } catch (Exception exception) {
            return TRUSTED_ORIGIN + base;
        }
    }

    /** Maps an optional name to one safe local filename component. */
    public static String sanitizeFileName(String value) {
        // Example: "../a/b.pdf" becomes ".._a_b.pdf" after replacement, then "_a_b.pdf" once the
        // leading dots are stripped; leading spaces go with them, so " .." leaves nothing.
        String name = value == null
                ? "document"
                : value.replaceAll("[\\\\/\\p{Cntrl}]", "_")
                .replaceAll("^[\\s.]+", "")
                .trim();
        boolean hasVisibleText = false;
        // trim only removes characters up to U+0020, so this scan by code point also catches names
        // made only of other Unicode whitespace.
        for (int index = 0; index < name.length();) {
            int codePoint = name.codePointAt(index);
            if (!Character.isWhitespace(codePoint)) {
                hasVisibleText = true;
                break;
            }
            index += Character.charCount(codePoint);
        }
        if (!hasVisibleText) {
            return "document";
        }
        // Keeping the last 120 characters preserves the extension; a 150-character name loses its
        // first 30.
        return name.length() > 120
                ? name.substring(name.length() - 120)
                : name;
    }

    /** Returns the trusted app folder URL of a trusted app URL, or null. */
    public static String appBaseUrl(String url) {
        if (!isTrustedHttpsUrl(url)) {
            return null;
        }
        try {
            // normalize() resolves dot segments first, so /app/ABC1234567DE/../x becomes /app/x
            // and no longer matches.
            URI uri = new URI(url).normalize();
            Matcher matcher = APP_PATH_PATTERN.matcher(uri.getPath());
            return matcher.matches()
                    ? TRUSTED_ORIGIN + "/app/" + matcher.group(1) + "/"
                    : null;
        } catch (Exception exception) {
            return null;
        }
    }

    /** Returns the app identifier of a trusted app URL, or null. */
    public static String extractAppId(String url) {
        String base = appBaseUrl(url);
        // 36 is the length of the origin plus "/app/".
        return base == null ? null : base.substring(36, base.length() - 1);
    }

    /** True for the prescription and urgent OPD pages of a trusted app folder. */
    public static boolean isPrescriptionUrl(String url) {
        String base = appBaseUrl(url);
        if (base == null) {
            return false;
        }
        String path = URI.create(url).getRawPath();
        String root = URI.create(base).getRawPath();
        // Raw paths are compared exactly, so a query string is ignored but prescription.php/extra
        // fails.
        return path.equals(root + "prescription.php")
                || path.equals(root + "urgent-opd.php");
    }
}
