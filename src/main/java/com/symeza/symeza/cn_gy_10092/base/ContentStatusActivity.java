/*
 * Base for screens that publish their own visibility through a static field. onResume and onPause
 * each call the framework first and the subclass hook second. Each subclass must therefore store
 * the value in the place the service reads.
 */
package com.symeza.symeza.cn_gy_10092.base;

import android.app.Activity;

import com.symeza.symeza.cn_gy_10092.websocket.CoreService;

/**
 * A screen whose CONTENT_STATUS CoreService reads to choose where a notification leads:
 * STATUS_ON_PROGRESS until shown, STATUS_FRONT while resumed, STATUS_BACKGROUND once paused.
 */
public abstract class ContentStatusActivity extends Activity {

    protected abstract void setContentStatus(int status);

    @Override
    protected void onResume() {
        super.onResume();
        setContentStatus(CoreService.STATUS_FRONT);
    }

    @Override
    protected void onPause() {
        super.onPause();
        setContentStatus(CoreService.STATUS_BACKGROUND);
    }
}
