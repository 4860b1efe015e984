/*
 * Launch entry point, as AppStartTest checks: onCreate starts CoreService first, then opens
 * Content, and never calls finish on itself.
 */
package com.symeza.symeza.cn_gy_10092;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.symeza.symeza.cn_gy_10092.main.Content;
import com.symeza.symeza.cn_gy_10092.websocket.CoreService;

/**
 * 启动页: starts the push service and opens the main screen
 */
public class SymeZa extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, CoreService.class));
        startActivity(new Intent(this, Content.class));
    }
}
