package com.symeza.symeza.cn_gy_10092.main.ordertaxi;

import android.app.Activity;

import com.symeza.symeza.cn_gy_10092.websocket.CoreService;

public class AppointCallCarActivity extends Activity {

    // read by CoreService to choose where a notification leads
    public static int CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;

    @Override
    protected void onResume() {
        super.onResume();
        CONTENT_STATUS = CoreService.STATUS_FRONT;
    }

    @Override
    protected void onPause() {
        super.onPause();
        CONTENT_STATUS = CoreService.STATUS_BACKGROUND;
    }
}
