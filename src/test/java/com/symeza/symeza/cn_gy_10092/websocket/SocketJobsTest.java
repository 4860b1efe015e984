/*
 * Runs CoreService against a real node server, started on a free port for each test with KEY as
 * its only user, and waits with await for results that come back through the socket. Each test
 * gets a fresh driver user and a fresh server. tearDown resets the statics, which disconnects the
 * socket, before killing the server. Some tests call CoreService.on directly to feed answers the
 * server does not send.
 */
package com.symeza.symeza.cn_gy_10092.websocket;

import static com.symeza.symeza.cn_gy_10092.TestSupport.KEY;
import static com.symeza.symeza.cn_gy_10092.TestSupport.await;
import static com.symeza.symeza.cn_gy_10092.TestSupport.broadcastSent;
import static com.symeza.symeza.cn_gy_10092.TestSupport.notification;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.Vibrator;

import com.symeza.symeza.cn_gy_10092.R;
import com.symeza.symeza.cn_gy_10092.SymeZa;
import com.symeza.symeza.cn_gy_10092.SymeZaUtil;
import com.symeza.symeza.cn_gy_10092.TestSupport;
import com.symeza.symeza.cn_gy_10092.model.UserModel;
import com.symeza.symeza.cn_gy_10092.util.StaticUtil;

import io.socket.SocketIO;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

/** The jobs that go through the socket, against the stand-in push server. */
@RunWith(RobolectricTestRunner.class)
public class SocketJobsTest {

    private Process server;
    /**
     * Kept so tests can reach the service, or destroy it, after start.
     */
    private ServiceController<CoreService> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset(2);
        // Points SymeZaUtil at the new server, so any service built afterwards connects there.
        server = TestSupport.startServer(KEY);
    }

    @After
    public void tearDown() throws Exception {
        // reset disconnects the socket and clears the user before the server process is killed.
        TestSupport.reset(0);
        server.destroy();
    }

    private CoreService start() {
        // create alone runs onCreate, which starts connecting when a user is set; no start command
        // is sent.
        controller = Robolectric.buildService(CoreService.class).create();
        return controller.get();
    }

    private CoreService loggedIn() throws Exception {
        CoreService service = start();
        // isLogined is set from the socket's thread, so await keeps idling the main looper until
        // it turns true or 10 s pass.
        await("login", () -> CoreService.isLogined);
        return service;
    }

    @Test
    public void connectsAndLogsIn() throws Exception {
        loggedIn();
        // After login the socket is open and the connecting flag is down again.
        assertTrue(CoreService.socketStatic.isConnected());
        assertFalse(CoreService.isLogining);
    }

    @Test
    public void invalidKeyLogsTheUserOut() throws Exception {
        // The server knows only KEY, so this key is refused; the service then drops the user and
        // broadcasts socket_logout.
        SymeZaUtil.userModel = new UserModel("not-a-user", 2);
        start();
        await("logout", () -> SymeZaUtil.userModel == null);
        assertFalse(CoreService.isLogined);
        assertTrue(broadcastSent("socket_logout"));
    }

    @Test
    public void loginIsSentAgainWhileTheServerIsNotReady() throws Exception {
        CoreService service = loggedIn();
        // A msg of "0", or of global.socket.exception, clears isLogined, and the service logs in
        // again on the open socket with no further action by the test.
        service.on("loginCallBack", null, "{\"msg\":\"0\"}");
        assertFalse(CoreService.isLogined);
        await("login again", () -> CoreService.isLogined);
        service.on("loginCallBack", null, "{\"msg\":\"global.socket.exception\"}");
        assertFalse(CoreService.isLogined);
        await("login again", () -> CoreService.isLogined);
    }

    @Test
    public void messageTypeUnlogonDisconnectsAndClearsTheKey() throws Exception {
        CoreService service = loggedIn();
        // Captured now, so the disconnect check below reads this socket even if the static is
        // replaced.
        SocketIO socket = CoreService.socketStatic;
        // messageType 1 with the unlogon msg keeps the UserModel but sets its key to "", and then
        // the socket disconnects.
        service.on("loginCallBack", null, "{\"messageType\":\"1\",\"msg\":\"mobileapp.user.unlogon\"}");
        assertFalse(CoreService.isLogined);
        assertEquals("", SymeZaUtil.userModel.getKey());
        await("disconnect", () -> !socket.isConnected());
    }

    @Test
    public void reconnectBroadcastLogsTheNewUserIn() throws Exception {
        // With no user at creation no socket is made. The reconnect broadcast, sent with the
        // socketevent permission, then logs in the user set afterwards.
        SymeZaUtil.userModel = null;
        start();
        assertNull(CoreService.socketStatic);
        SymeZaUtil.userModel = new UserModel(KEY, 2);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(CoreService.RE_CONNECT_SOCKET_BROADCAST),
                "com.symeza.symeza.cn_gy_10092.socketevent");
        await("login", () -> CoreService.isLogined);
    }

    @Test
    public void failsOverToTheNextServer() throws Exception {
        String live = SymeZaUtil.socketUrl;
        // The dead URL comes first, so the connect error moves socketUrl one step on to the live
        // server, where login succeeds.
        SymeZaUtil.socketUrls = new String[] { TestSupport.deadUrl(), live };
        SymeZaUtil.socketUrl = SymeZaUtil.socketUrls[0];
        loggedIn();
        assertEquals(live, SymeZaUtil.socketUrl);
    }

    @Test
    public void failoverStopsWhenNoServerIsLeftOrTheConnectionCameUp() throws Exception {
        String dead = TestSupport.deadUrl();
        // Live server first, dead one second. Losing an established connection leaves socketUrl on
        // index 0. When starting from the dead URL at index 1 of 2, couldChangeSocketUrl is false
        // (1 < 1 fails), so a connect error leaves socketUrl where it is.
        SymeZaUtil.socketUrls = new String[] { SymeZaUtil.socketUrl, dead };
        loggedIn();
        server.destroy();
        // Waits for both flags to settle: the socket is gone and no connect is under way.
        await("disconnect", () -> CoreService.socketStatic == null && !CoreService.isLogining);
        assertEquals(SymeZaUtil.socketUrls[0], SymeZaUtil.socketUrl);

        SymeZaUtil.socketUrl = dead;
        // connectSocket is called directly, because the service was already created.
        controller.get().connectSocket();
        await("connect error", () -> CoreService.socketStatic == null && !CoreService.isLogining);
        assertEquals(dead, SymeZaUtil.socketUrl);
    }

    @Test
    public void locationUpdateAnswerShowsTheLastUpdate() throws Exception {
        loggedIn();
        SymeZaUtil.userModel.setMyLatitude(26.57);
        SymeZaUtil.userModel.setMyLongitude(106.71);
        // The server answers UUL with UUL_CB, and the service then posts notification 1.
        CoreService.sendMessageStatic("UUL", new JSONObject());
        await("UUL_CB", () -> notification(1) != null);
        // The answer copies the current position into the old one: 26.57 and 106.71, compared
        // exactly with a delta of 0.
        assertEquals(26.57, SymeZaUtil.userModel.getMyOldLatitude(), 0d);
        assertEquals(106.71, SymeZaUtil.userModel.getMyOldLongitude(), 0d);
        assertTrue(System.currentTimeMillis() - StaticUtil.lastTimeForUpdateLocationError < 10000);
        // The notification text is that stored time formatted as MM-dd HH:mm:ss in the default
        // time zone.
        assertEquals(new java.text.SimpleDateFormat("MM-dd HH:mm:ss").format(StaticUtil.lastTimeForUpdateLocationError),
                shadowOf(notification(1)).getContentText().toString());
    }

    @Test
    public void locationUpdateRefusedOrFailed() throws Exception {
        CoreService service = loggedIn();
        List<ShadowMediaPlayer> sounds = TestSupport.recordSounds();
        // The counter is read first because it is static and earlier tests in the JVM may have
        // raised it.
        int count = StaticUtil.update_location_error_sound_played_count;
        // A msg of "2" plays the failure sound and adds one to the counter; the unlogon msg below
        // clears the key and broadcasts socket_logout instead.
        service.on("UUL_CB", null, "{\"msg\":\"2\"}");
        assertTrue(TestSupport.playing(sounds, R.raw.location_update_failed));
        assertEquals(count + 1, StaticUtil.update_location_error_sound_played_count);

        service.on("UUL_CB", null, "{\"msg\":\"mobileapp.user.unlogon\"}");
        assertEquals("", SymeZaUtil.userModel.getKey());
        assertTrue(broadcastSent("socket_logout"));
    }

    @Test
    public void pushedNoticeIsShown() throws Exception {
        loggedIn();
        List<ShadowMediaPlayer> sounds = TestSupport.recordSounds();
        // POST /push with the key makes the server push the array to that user's socket, and its
        // reply counts one delivery.
        assertEquals("{\"delivered\":1}\n",
                TestSupport.post("/push?key=" + KEY, "[{\"type\":\"NEW_REAL_TIME_TAXI\",\"msg\":\"A taxi is near\"}]"));
        await("notice", () -> notification(106) != null);
        Notification notice = notification(106);
        assertEquals("A taxi is near", shadowOf(notice).getContentTitle().toString());
        // No screen has been shown, so the tap target is SymeZa.
        assertEquals(SymeZa.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(TestSupport.playing(sounds, R.raw.real_time_new_taxi));

        // After the notice the keyguard is disabled; the screen-off broadcast, sent with the
        // socketevent permission, enables it again.
        KeyguardManager.KeyguardLock keyguard = ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("test");
        assertFalse(shadowOf(keyguard).isEnabled());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF), "com.symeza.symeza.cn_gy_10092.socketevent");
        ShadowLooper.idleMainLooper();
        assertTrue("the lock screen is back once the screen goes off", shadowOf(keyguard).isEnabled());
    }

    @Test
    public void sendsOnlyWhileConnected() throws Exception {
        // Before any service exists no socket is open, and this static send neither throws nor
        // reaches the server.
        CoreService.sendMessageStatic("UUL", new JSONObject());
        CoreService service = loggedIn();
        service.sendMessage("UUL", new JSONObject());
        await("UUL_CB", () -> notification(1) != null);
        // The timestamp of this answer, which must stay the same once the socket is down.
        long answered = StaticUtil.lastTimeForUpdateLocationError;

        // endService disconnects but keeps socketStatic set, so the await below can call
        // isConnected on it.
        service.endService();
        await("disconnect", () -> !CoreService.socketStatic.isConnected());
        service.sendMessage("UUL", new JSONObject());
        // The pause gives a reply on loopback time to arrive; an unchanged timestamp shows nothing
        // was sent.
        Thread.sleep(500);
        assertEquals(answered, StaticUtil.lastTimeForUpdateLocationError);
    }

    @Test
    public void stopDisconnectsAndReleases() throws Exception {
        loggedIn();
        SocketIO socket = CoreService.socketStatic;
        // The latest wake lock is the one the service took; it is held while connected.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // destroy runs onDestroy, which logs out, releases the lock, unregisters the reconnect
        // receiver and closes the socket.
        controller.destroy();
        assertFalse(CoreService.isLogined);
        assertFalse(lock.isHeld());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(CoreService.RE_CONNECT_SOCKET_BROADCAST)).isEmpty());
        await("disconnect", () -> !socket.isConnected());
    }
}
