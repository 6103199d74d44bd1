// Stand-in for the support library's ContextCompat, which no registry reached here serves:
// only the call this app makes, handed on to the framework's own API 23 method.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    /**
     * Unlike the library, this makes no check for API levels below 23.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
