/*
 * Predicate whose rule depends on kind: 0 rejects content URIs, 1 accepts image types, and any
 * other kind checks the shape of a MIME string.
 */
package app.bridge;

import android.net.Uri;

import com.alpharapid.staff.MainActivity;

import java.util.function.Predicate;

public final class ShareTypeFilter implements Predicate {
    public final int kind;

    public ShareTypeFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean test(Object obj) {
        boolean result = false;
        switch (kind) {
        case 0: {
            Uri attachment = (Uri) obj;
            final int tealColor = MainActivity.tealColor;
            // True for any scheme other than "content", including a null scheme.
            return !"content".equals(attachment.getScheme());
        }
        case 1: {
            String type = (String) obj;
            final int tealColor = MainActivity.tealColor;
            return (type.startsWith("image/") || type.equals("*/*")) ? Boolean.TRUE : result;
        }
        default: {
            String mime = (String) obj;
            return (mime != null && mime.matches("[a-zA-Z0-9.+_-]+/[a-zA-Z0-9.+_*-]+")) ? Boolean.TRUE : result;
        }
        }
    }
}
