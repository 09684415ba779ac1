/*
 * Runs the base application's startup first, then initializes the service SDK with this
 * application and its app key.
 */
package com.welbelio.app.appstorymall;

import base.app.BaseApplication;

import vendor.sdk.core.api.ServiceSdk;

public class MyApplication extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        ServiceSdk.initialize(this, "YOUR_APP_KEY");
    }
}
