/*
 * Callback that receives a result as a Bundle.
 */
package com.welbelio.app.appstorymall.callback;

import android.os.Bundle;

public interface ResultCallback {
    void onResult(Bundle resultData);
}
