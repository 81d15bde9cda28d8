/*
 * Seeds process-wide values before any AppCompat screen builds itself, so later code can read them
 * without holding an activity.
 */
package com.welvinia.magicpro;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.welvinia.magicpro.common.SharedData;

public class BaseActivity extends AppCompatActivity {

    /**
     * Filled once per process by the first screen created, and null until then.
     */
    public static String PACKAGE_NAME;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The application context is stored rather than the activity, so the shared singleton does
        // not keep a screen alive. It is set only while empty.
        if (SharedData.getSharedInstance().applicationContext == null) {
            SharedData.getSharedInstance().applicationContext = getApplicationContext();
        }
        if (PACKAGE_NAME == null) {
            PACKAGE_NAME = getApplicationContext().getPackageName();
        }
        super.onCreate(savedInstanceState);
    }
}
