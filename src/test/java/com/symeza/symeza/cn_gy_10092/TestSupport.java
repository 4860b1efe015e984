/*
 * Helpers the websocket tests use around each case. reset runs before and after each test;
 * startServer runs node on stubs/server/server.js and aims SymeZaUtil at it; post drives that
 * server; await pumps the main looper until a condition holds; and the remaining helpers read the
 * broadcasts, notifications and sounds captured by Robolectric shadows. Everything goes through
 * public statics of CoreService and SymeZaUtil, so the cases share them and must run one at a
 * time.
 */
package com.symeza.symeza.cn_gy_10092;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.symeza.symeza.cn_gy_10092.main.Content;
import com.symeza.symeza.cn_gy_10092.main.ordertaxi.AppointCallCarActivity;
import com.symeza.symeza.cn_gy_10092.main.ordertaxi.OrderTaxiForDriverOrderListActivity;
import com.symeza.symeza.cn_gy_10092.main.realtime.rider.RealTimeRiderWaitingGrabedMapActivity;
import com.symeza.symeza.cn_gy_10092.model.UserModel;
import com.symeza.symeza.cn_gy_10092.websocket.CoreService;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What the tests share: the app's static state set back, the stand-in push server, waiting on the socket's
 * thread, and the sounds that the service plays.
 */
public final class TestSupport {

    /**
     * The user key that reset puts into the UserModel and that SocketJobsTest passes to
     * startServer as the only known user.
     */
    public static final String KEY = "key-1";

    private TestSupport() {
    }

    /** Static state outlives a test in Robolectric: set it back as a new process would have it. */
    public static void reset(int userType) throws Exception {
        // Disconnecting first stops a socket left by an earlier test from delivering callbacks
        // into the next one.
        if (CoreService.socketStatic != null) {
            CoreService.socketStatic.disconnect();
        }
        CoreService.socketStatic = null;
        CoreService.isLogining = false;
        CoreService.isLogined = false;
        // These private timestamps are set back to 0, their value in a fresh process, so that a
        // time stored by an earlier test cannot hold back a sound or a request.
        for (String name : new String[] { "last_sound_play_time", "last_get_arround_person_time", "last_get_order_taxi_time" }) {
            // Reflection is needed because the fields are private; setLong with a null target
            // works because they are static long fields.
            Field field = CoreService.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setLong(null, 0l);
        }
        Content.CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;
        AppointCallCarActivity.CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;
        OrderTaxiForDriverOrderListActivity.CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;
        RealTimeRiderWaitingGrabedMapActivity.CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;
        // A userType of 0 means no signed-in user; any other value signs in KEY with that type,
        // for example 2 for the driver cases.
        SymeZaUtil.userModel = userType == 0 ? null : new UserModel(KEY, userType);
    }

    /** Starts stubs/server on a free loopback port, with these users, and points the app at it. */
    public static Process startServer(String... keys) throws Exception {
        // Each server gets a port that was free when probed, and node receives it through the PORT
        // environment variable.
        int port = freePort();
        List<String> command = new ArrayList<>(Arrays.asList("node", "stubs/server/server.js"));
        // Each key is added as a command-line argument after the script; for example,
        // startServer(KEY) runs node stubs/server/server.js key-1.
        command.addAll(Arrays.asList(keys));
        // Stderr is merged into stdout, so a startup error becomes the line read below and appears
        // in the assertion message.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("PORT", String.valueOf(port));
        Process server = builder.start();
        // Blocks until the first line of output; a null here means node exited without printing
        // anything.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue("stand-in server: " + line, line != null && line.contains("listening"));
        String url = "http://127.0.0.1:" + port;
        // Replaces the whole URL list as well as the cursor, so failover has nowhere else to go
        // unless a test sets more URLs.
        SymeZaUtil.socketUrls = new String[] { url };
        SymeZaUtil.socketUrl = url;
        return server;
    }

    /** A loopback address where nothing listens. */
    public static String deadUrl() throws Exception {
        // A port that was free a moment ago, so connecting there fails; the failover tests use it.
        return "http://127.0.0.1:" + freePort();
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a port, and try-with-resources frees it again before the
        // number is returned.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** POSTs a body to the stand-in server and returns its answer. */
    public static String post(String path, String body) throws Exception {
        // Uses the current socketUrl, so the request reaches the server that startServer set up;
        // the path carries any query, such as /push?key=key-1.
        HttpURLConnection connection = (HttpURLConnection) new URL(SymeZaUtil.socketUrl + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // For status codes from 400 up, the body is on the error stream, and getInputStream would
        // throw instead of returning it.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        // The reply is decoded as UTF-8; for example, /push answers {"delivered":1} followed by a
        // newline.
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Socket callbacks run on the client's thread: idle the main looper while waiting for them. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // After 10 s the wait gives up with an assertion that names what was awaited.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The time limit is checked only after the condition fails, so a condition that is
            // already true never times out.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Each pass lets queued main-thread work run, then sleeps 20 ms so the socket thread
            // can make progress.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One more idle after success runs anything the final callback queued, such as a
        // notification, before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** Whether the app has sent the broadcast com.symeza.symeza.cn_gy_10092.ACTION. */
    public static boolean broadcastSent(String action) {
        // Searches every broadcast sent so far in this test, so once a match exists it stays true
        // for the rest of the test.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (("com.symeza.symeza.cn_gy_10092." + action).equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null while no notification with that id is posted, which await conditions use to
     * mean "not yet".
     */
    public static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    /** Records every MediaPlayer made from now on; each plays as a one-second sound. */
    public static List<ShadowMediaPlayer> recordSounds() {
        // Each source is reported as 1000 ms long with a 0 ms preparation delay, so players can be
        // prepared and started without a media error.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The list is filled by the create listener as the service makes players, so keep the
        // returned reference and read it after events.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    /**
     * True only if a player for that raw resource is in the STARTED state right now.
     */
    public static boolean playing(List<ShadowMediaPlayer> players, int rawId) {
        for (ShadowMediaPlayer player : players) {
            if (player.getSourceResId() == rawId && player.getState() == ShadowMediaPlayer.State.STARTED) {
                return true;
            }
        }
        return false;
    }
}
