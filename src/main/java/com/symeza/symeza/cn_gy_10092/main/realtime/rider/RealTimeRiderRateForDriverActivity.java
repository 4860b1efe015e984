/*
 * An activity with no behaviour of its own; PushNoticeTest shows that TASK_FINISHED notifications
 * tap through to it.
 */
package com.symeza.symeza.cn_gy_10092.main.realtime.rider;

import android.app.Activity;

public class RealTimeRiderRateForDriverActivity extends Activity {
}
