/*
 * Despite its name this is an Activity; because it finishes in onCreate, it shows no content of
 * its own.
 */
package com.symeza.symeza.cn_gy_10092.base;

import android.app.Activity;
import android.os.Bundle;

/**
 * The tap target of a notification that opens nothing: it finishes at once.
 */
public class EmptyService extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
