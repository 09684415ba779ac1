// Stand-in for an obfuscated entry point of a third-party library that the code does not name, so
// it can't be had: IntroActivity.startApp calls a(Context), and this one does nothing.
package d.a.a.b.e;

import android.content.Context;

public final class a {

    public static void a(Context context) {
    }
}
