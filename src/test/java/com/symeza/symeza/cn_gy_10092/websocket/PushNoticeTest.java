/*
 * Feeds notices straight into CoreService.on, with no server, and checks the notifications,
 * broadcasts, sounds, started activities and UserModel fields that follow. Each test starts from
 * reset(0), a fresh service and a driver user set after creation. Notifications are read by id:
 * 105 for NEW_REAL_TIME_DRIVER, 100 for NEW_RESERVE, 107 for RESERVE_TASK_CREATED and 108 for
 * TASK_FINISHED.
 */
package com.symeza.symeza.cn_gy_10092.websocket;

import static com.symeza.symeza.cn_gy_10092.TestSupport.broadcastSent;
import static com.symeza.symeza.cn_gy_10092.TestSupport.notification;
import static com.symeza.symeza.cn_gy_10092.TestSupport.playing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;
import android.widget.TextView;

import com.symeza.symeza.cn_gy_10092.R;
import com.symeza.symeza.cn_gy_10092.SymeZa;
import com.symeza.symeza.cn_gy_10092.SymeZaUtil;
import com.symeza.symeza.cn_gy_10092.TestSupport;
import com.symeza.symeza.cn_gy_10092.base.EmptyService;
import com.symeza.symeza.cn_gy_10092.main.Content;
import com.symeza.symeza.cn_gy_10092.main.realtime.rider.RealTimeRiderRateForDriverActivity;
import com.symeza.symeza.cn_gy_10092.main.taxi.realtime.RealTimeTaxiNewDispatchActivity;
import com.symeza.symeza.cn_gy_10092.model.UserModel;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

/** What the service makes of the notices it is pushed, handed to its own IOCallback.on. */
@RunWith(RobolectricTestRunner.class)
public class PushNoticeTest {

    private CoreService service;
    private List<ShadowMediaPlayer> sounds;

    @Before
    public void setUp() throws Exception {
        // reset(0) leaves no user while the service is created, so onCreate opens no socket; the
        // driver user is set only afterwards.
        TestSupport.reset(0);
        service = Robolectric.buildService(CoreService.class).create().get();
        SymeZaUtil.userModel = new UserModel(TestSupport.KEY, 2);
        // Recording starts after the service is created, so only players made for pushed notices
        // are listed.
        sounds = TestSupport.recordSounds();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset(0);
    }

    /**
     * The notice is wrapped in a JSON array, the same shape AppRun's server push carries, and the
     * looper is idled so anything the handler queued has run before the test asserts.
     */
    private void push(String notice) {
        service.on("push", null, "[" + notice + "]");
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the class named by the notification's tap Intent; this throws if that id has no
     * contentIntent.
     */
    private String tapTarget(int id) {
        return shadowOf(notification(id).contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void tapTargetFollowsTheScreenState() {
        // No Content screen exists yet, so its status is still STATUS_ON_PROGRESS and the tap
        // opens SymeZa.
        push("{\"type\":\"NEW_REAL_TIME_DRIVER\",\"msg\":\"loading\"}");
        assertEquals(SymeZa.class.getName(), tapTarget(105));

        // setup resumes Content, which sets STATUS_FRONT. The tap then goes to EmptyService, and a
        // newrealtimedriver broadcast is sent.
        ActivityController<Content> content = Robolectric.buildActivity(Content.class).setup();
        push("{\"type\":\"NEW_REAL_TIME_DRIVER\",\"msg\":\"front\"}");
        assertEquals(EmptyService.class.getName(), tapTarget(105));
        assertTrue(broadcastSent("newrealtimedriver"));

        // pause sets STATUS_BACKGROUND, so the tap reopens Content itself.
        content.pause();
        push("{\"type\":\"NEW_REAL_TIME_DRIVER\",\"msg\":\"background\"}");
        assertEquals(Content.class.getName(), tapTarget(105));
    }

    @Test
    public void soundOnlyWhenTheSettingsAllowAndNotTwiceIn30Seconds() throws Exception {
        // Sound needs three things in this test: the voice setting not set to "voice", a ringer
        // that is not silent, and no sound in the previous 30 s.
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("systemsettingvoicefile", Context.MODE_PRIVATE).edit()
                .putString("systemsettingvoicekey", "voice").commit();
        // With the setting on "voice" no sound plays, yet notification 100 is still posted with
        // the message as its title.
        push("{\"type\":\"NEW_RESERVE\",\"msg\":\"voice off\"}");
        assertFalse(playing(sounds, R.raw.new_reserve));
        assertEquals("voice off", shadowOf(notification(100)).getContentTitle().toString());

        app.getSharedPreferences("systemsettingvoicefile", Context.MODE_PRIVATE).edit().clear().commit();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Robolectric's AudioManager keeps the ringer mode set here, so it is seen when the next
        // notice arrives.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        push("{\"type\":\"NEW_RESERVE\",\"msg\":\"silent\"}");
        assertFalse(playing(sounds, R.raw.new_reserve));

        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        push("{\"type\":\"NEW_RESERVE\",\"msg\":\"ring\"}");
        assertTrue(playing(sounds, R.raw.new_reserve));
        // This notice comes right after the NEW_RESERVE sound, so the 30-second gap holds back its
        // own sound, while notification 107 is still posted and taps through to EmptyService.
        push("{\"type\":\"RESERVE_TASK_CREATED\",\"msg\":\"too soon\"}");
        assertFalse(playing(sounds, R.raw.driver_grab_order));
        assertEquals(EmptyService.class.getName(), tapTarget(107));
    }

    @Test
    public void reserveCanceledByUserType() throws Exception {
        // With the driver user from setUp, a cancel plays the rider sound and broadcasts
        // ridercancelorder. reset(1) also zeroes the sound timestamp, which is why the driver
        // sound that follows is not held back.
        push("{\"type\":\"RESERVE_TASK_CANCELED\",\"msg\":\"rider canceled\"}");
        assertTrue(broadcastSent("ridercancelorder"));
        assertTrue(playing(sounds, R.raw.rider_cancel_order));

        TestSupport.reset(1);
        push("{\"type\":\"RESERVE_TASK_CANCELED\",\"msg\":\"driver canceled\"}");
        assertTrue(broadcastSent("drivercancelorder"));
        assertTrue(playing(sounds, R.raw.driver_cancel_order));
    }

    @Test
    public void tripProgressSetsTheTaskFields() {
        // associateID arrives as the JSON number 220375 and is stored as the string "220375". Type
        // "1" and status "5" are set along with it, and the tap goes to the rating screen.
        push("{\"type\":\"TASK_FINISHED\",\"msg\":\"finished\",\"associateID\":220375}");
        assertEquals("220375", SymeZaUtil.userModel.getV2TaskID());
        assertEquals("1", SymeZaUtil.userModel.getV2TaskType());
        assertEquals("5", SymeZaUtil.userModel.getV2TaskStatus());
        assertEquals(RealTimeRiderRateForDriverActivity.class.getName(), tapTarget(108));

        // TASK_STARTED sets the status to "1".
        push("{\"type\":\"TASK_STARTED\",\"msg\":\"on board\"}");
        assertEquals("1", SymeZaUtil.userModel.getV2TaskStatus());

        // TASK_CANCELED clears the task id, broadcasts v2_task_canceled and plays its own sound.
        push("{\"type\":\"TASK_CANCELED\",\"msg\":\"canceled\"}");
        assertNull(SymeZaUtil.userModel.getV2TaskID());
        assertTrue(broadcastSent("v2_task_canceled"));
        assertTrue(playing(sounds, R.raw.v2_real_time_cancel));
    }

    @Test
    public void newDispatchOpensTheOfferUntilAnotherDriverTakesIt() {
        // commission is empty, avgRiderStar is "4.5" and callTaxiRate is "0.87". The checks below
        // show these reaching the offer Intent as commission "0", credit 9 and callsuccess 87.
        String offerNotice = "{\"type\":\"NEW_DELIVERY_TASK\",\"tip\":\"5\",\"amount\":\"30\",\"deliveryTaskID\":\"77\",\"requirementID\":\"88\","
                + "\"fromAddress\":\"Airport\",\"toAddress\":\"Station\",\"currency\":\"CNY\",\"latitude\":\"26.5\","
                + "\"longitude\":\"106.7\",\"commission\":\"\",\"avgRiderStar\":\"4.5\",\"callTaxiRate\":\"0.87\"}";
        push(offerNotice);
        // Kept so that, on the second offer below, the test can check this lock has been let go.
        PowerManager.WakeLock firstOfferWakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(playing(sounds, R.raw.v2_new_dispatch_sound));
        // The offer screen is only recorded as started, then built from this same Intent to check
        // what it displays.
        Intent offer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RealTimeTaxiNewDispatchActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("0", offer.getStringExtra("commission"));
        assertEquals(9, offer.getIntExtra("credit", -1));
        assertEquals(87, offer.getIntExtra("callsuccess", -1));

        Activity screen = Robolectric.buildActivity(RealTimeTaxiNewDispatchActivity.class, offer).setup().get();
        assertEquals("Airport", ((TextView) screen.findViewById(R.id.from_address)).getText().toString());
        assertEquals("30", ((TextView) screen.findViewById(R.id.amount)).getText().toString());
        assertEquals("87%", ((TextView) screen.findViewById(R.id.call_success)).getText().toString());

        // The robbed notice's associateID is compared, through the broadcast the screen listens
        // for, with the displayed requirementID 88.
        push("{\"type\":\"DELIVERY_TASK_ROBBED\",\"msg\":\"taken\",\"associateID\":\"99\"}");
        assertFalse(screen.isFinishing());
        push("{\"type\":\"DELIVERY_TASK_ROBBED\",\"msg\":\"taken\",\"associateID\":\"88\"}");
        assertTrue(screen.isFinishing());

        // The repeat arrives within milliseconds of the first offer, well inside the 10 s window.
        push(offerNotice);
        assertFalse("a second offer within 10 s leaves no wake lock held", firstOfferWakeLock.isHeld());
    }
}
