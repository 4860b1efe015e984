/*
 * Stores this screen's visibility in a static CONTENT_STATUS. The value starts as
 * STATUS_ON_PROGRESS, and TestSupport.reset puts it back there between tests.
 */
package com.symeza.symeza.cn_gy_10092.main.realtime.rider;

import com.symeza.symeza.cn_gy_10092.base.ContentStatusActivity;
import com.symeza.symeza.cn_gy_10092.websocket.CoreService;

public class RealTimeRiderWaitingGrabedMapActivity extends ContentStatusActivity {

    public static int CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;

    @Override
    protected void setContentStatus(int status) {
        CONTENT_STATUS = status;
    }
}
