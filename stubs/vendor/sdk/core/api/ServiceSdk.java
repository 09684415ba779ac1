// Stand-in for a vendor SDK that can't be had here: initialize keeps what it is given and does
// nothing else.
package vendor.sdk.core.api;

import android.content.Context;

public final class ServiceSdk {

    private static Context context;
    private static String appKey;

    public static void initialize(Context context, String appKey) {
        ServiceSdk.context = context;
        ServiceSdk.appKey = appKey;
    }
}
