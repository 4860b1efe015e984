/*
 * Checks the launch path. The launcher Intent resolves to SymeZa, which starts CoreService and
 * opens Content. The service, built from the recorded start Intent, asks to be restarted, binds to
 * itself, builds its notification with the app icon and registers one reconnect receiver.
 */
package com.symeza.symeza.cn_gy_10092;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.symeza.symeza.cn_gy_10092.main.Content;
import com.symeza.symeza.cn_gy_10092.websocket.CoreService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsCoreService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SymeZa.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(SymeZa.class, launch).setup();

        // Started services and started activities are kept in separate queues, so these two checks
        // do not depend on the order in which SymeZa issued them.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CoreService.class.getName(), started.getComponent().getClassName());
        assertEquals(Content.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        CoreService service = Robolectric.buildService(CoreService.class, started).create().get();
        // START_STICKY asks the system to recreate the service if it is killed.
        assertEquals(Service.START_STICKY, service.onStartCommand(started, 0, 1));
        assertSame(service, ((CoreService.CoreServiceBinder) service.onBind(started)).getService());
        assertEquals(R.drawable.icon_notification, service.notification.icon);
        // Exactly one match means creating the service registered the reconnect receiver once.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(CoreService.RE_CONNECT_SOCKET_BROADCAST)).size());
    }
}
