/*
 * Gives FragmentActivity screens the same first step as the AppCompat base: fill the shared
 * application context if it is empty, then run normal creation. The package name is not cached
 * here.
 */
package com.welvinia.magicpro;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.welvinia.magicpro.common.SharedData;

public class BaseFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (SharedData.getSharedInstance().applicationContext == null) {
            SharedData.getSharedInstance().applicationContext = getApplicationContext();
        }
        super.onCreate(savedInstanceState);
    }

}
