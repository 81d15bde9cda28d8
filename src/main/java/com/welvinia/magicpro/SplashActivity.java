/*
 * Entry screen that empties both the web view's cookies and the shared java.net cookie store. It
 * then makes that store the default for the process and, on each resume, registers crash reporting
 * and starts the login activity.
 */
package com.welvinia.magicpro;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;

import com.welvinia.magicpro.common.SharedData;

import java.net.CookieHandler;

import net.hockeyapp.android.CrashManager;

public class SplashActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Clear web and HTTP cookies so the session starts fresh
        android.webkit.CookieManager webCookieManager = android.webkit.CookieManager.getInstance();
        java.net.CookieManager httpCookieManager = SharedData.getSharedInstance().getCookieManager();
        webCookieManager.removeAllCookie();
        httpCookieManager.getCookieStore().removeAll();
        // Once set as the default, java.net HTTP connections read and write cookies through the
        // shared manager just emptied.
        CookieHandler.setDefault(SharedData.getSharedInstance().getCookieManager());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both steps run on every resume; this activity is not finished, so returning to it starts
        // the login screen again.
        CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID");
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }
}
