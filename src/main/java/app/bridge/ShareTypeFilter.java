/*
 * Predicate whose rule depends on kind: 0 rejects content URIs, 1 accepts image types, and any
 * other kind checks the shape of a MIME string.
 */
package app.bridge;

import android.net.Uri;

import java.util.function.Predicate;

public final class ShareTypeFilter implements Predicate {
    public final int kind;

    public ShareTypeFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean test(Object obj) {
        switch (kind) {
        case 0: {
            Uri attachment = (Uri) obj;
            // True for any scheme other than "content", including a null scheme.
            return !"content".equals(attachment.getScheme());
        }
        case 1: {
            String type = (String) obj;
            return type.startsWith("image/") || type.equals("*/*");
        }
        default: {
            String mime = (String) obj;
            return mime != null && mime.matches("[a-zA-Z0-9.+_-]+/[a-zA-Z0-9.+_*-]+");
        }
        }
    }
}
