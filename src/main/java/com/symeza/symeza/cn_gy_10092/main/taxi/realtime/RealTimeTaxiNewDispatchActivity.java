/*
 * Shows one dispatch offer, taken from the extras of the Intent that opened it, and listens for
 * the broadcast saying that offer is gone. onCreate reads the extras and then registers the
 * receiver; onDestroy unregisters it, so the receiver lives exactly as long as the screen.
 * Matching depends on mRequirementID, which onCreate sets before the receiver can hear anything.
 */
package com.symeza.symeza.cn_gy_10092.main.taxi.realtime;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.symeza.symeza.cn_gy_10092.R;

/**
 * 新派单: shows the offer that CoreService opens it with, and closes when another driver has taken it
 */
public class RealTimeTaxiNewDispatchActivity extends Activity {

    /**
     * The requirementID extra of the opening Intent. If that extra is absent this stays null, and
     * then no broadcast ever closes the screen.
     */
    private String mRequirementID;

    private final BroadcastReceiver mGrabedByOtherReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The screen finishes only for the requirement it shows. With 88 shown, a broadcast
            // for 99 is ignored and one for 88 closes it.
            if (mRequirementID != null && mRequirementID.equals(intent.getStringExtra("requirementID"))) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.real_time_taxi_new_dispatch);
        Intent intent = getIntent();
        // Below, credit and callsuccess are int extras that default to 0 and the rest are strings.
        // For example, callsuccess 87 is displayed as "87%".
        mRequirementID = intent.getStringExtra("requirementID");
        ((TextView) findViewById(R.id.from_address)).setText(intent.getStringExtra("fromaddress"));
        ((TextView) findViewById(R.id.goto_address)).setText(intent.getStringExtra("gotoaddress"));
        ((TextView) findViewById(R.id.amount)).setText(intent.getStringExtra("amount"));
        ((TextView) findViewById(R.id.tip)).setText(intent.getStringExtra("tip"));
        ((TextView) findViewById(R.id.currency)).setText(intent.getStringExtra("currency"));
        ((TextView) findViewById(R.id.commission)).setText(intent.getStringExtra("commission"));
        ((TextView) findViewById(R.id.credit)).setText(String.valueOf(intent.getIntExtra("credit", 0)));
        ((TextView) findViewById(R.id.call_success)).setText(intent.getIntExtra("callsuccess", 0) + "%");
        // Only broadcasters holding the socketevent permission reach this receiver, and the null
        // handler means onReceive runs on the main thread.
        registerReceiver(mGrabedByOtherReceiver, new IntentFilter("com.symeza.symeza.cn_gy_10092.newdispatchgrabedbyother"),
                "com.symeza.symeza.cn_gy_10092.socketevent", null);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate. A receiver left registered would keep a
        // reference to the destroyed activity.
        unregisterReceiver(mGrabedByOtherReceiver);
        super.onDestroy();
    }
}
