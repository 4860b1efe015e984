/*
 * Drives the real app against whatever server SymeZaUtil.socketUrl names, reading the system
 * properties key, userType and seconds. Every 100 ms it idles the main looper so that queued work
 * runs, then prints only what changed since the last pass. Notifications are tracked by id, while
 * broadcasts and started activities are each printed once as they appear.
 */
package com.symeza.symeza.cn_gy_10092;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.symeza.symeza.cn_gy_10092.model.UserModel;
import com.symeza.symeza.cn_gy_10092.websocket.CoreService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Runs the app in Robolectric, its host here, and prints what it shows; not a test, so the plain test run
 * leaves it out. It launches SymeZa, creates the CoreService that SymeZa started, signs a user in as the
 * app's sign-in would, then for a number of seconds prints each notification posted, each broadcast sent
 * and each activity started:
 *
 * mvn -B test -Dtest=AppRun -Dkey=KEY -DuserType=2 -Dseconds=60
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.CopyingNotificationManager.class)
public class AppRun {

    /** Android keeps a copy of each notification posted; Robolectric keeps the object, which CoreService reuses. */
    @Implements(NotificationManager.class)
    public static class CopyingNotificationManager extends ShadowNotificationManager {
        /**
         * Cloning at post time fixes the title, text, when and contentIntent as they were, so the
         * loop below can tell a repost of the same id with new content.
         */
        @Implementation
        @Override
        protected void notify(String tag, int id, Notification notification) {
            super.notify(tag, id, notification.clone());
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setup runs create, start and resume. SymeZa's startService is only recorded, not run, so
        // the next line builds the service from that recorded Intent.
        Robolectric.buildActivity(SymeZa.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // startCommand(0, 1) passes flags 0 and start id 1, as a first start would have.
        Robolectric.buildService(CoreService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        // With no user at creation the service opens no socket, as SocketJobsTest shows, so the
        // reconnect broadcast below is what starts the login. userType defaults to 2; key has no
        // default and may be null.
        SymeZaUtil.userModel = new UserModel(System.getProperty("key"), Integer.parseInt(System.getProperty("userType", "2")));
        // Only receivers holding the socketevent permission get this broadcast.
        app.sendBroadcast(new Intent(CoreService.RE_CONNECT_SOCKET_BROADCAST), "com.symeza.symeza.cn_gy_10092.socketevent");

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Map<Integer, String> shown = new HashMap<>();
        int broadcasts = 0;
        // seconds defaults to 60, which gives 60000 ms. The long literal 1000l keeps the product
        // from overflowing an int when seconds is large.
        long end = System.currentTimeMillis() + 1000l * Integer.parseInt(System.getProperty("seconds", "60"));
        while (System.currentTimeMillis() < end) {
            // Runs everything queued on the main looper so far, including work the socket thread
            // handed over.
            ShadowLooper.idleMainLooper();
            for (StatusBarNotification posted : manager.getActiveNotifications()) {
                Notification notice = posted.getNotification();
                String line = shadowOf(notice).getContentTitle() + " | " + shadowOf(notice).getContentText() + " | tap opens "
                        + (notice.contentIntent == null ? "nothing" : shadowOf(notice.contentIntent).getSavedIntent().getComponent().getShortClassName());
                // shown maps each id to its when plus line, and put returns the previous value. A
                // line is therefore printed only for a new id, or for a repost with a different
                // time, title, text or target; for example, id 105 reposted with the same text but
                // a later when prints again.
                if (!(notice.when + line).equals(shown.put(posted.getId(), notice.when + line))) {
                    System.out.println("notification " + posted.getId() + ": " + line);
                }
            }
            // The list of sent broadcasts only grows, and broadcasts counts how many have been
            // printed, so each one appears once.
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            for (; broadcasts < sent.size(); broadcasts++) {
                System.out.println("broadcast: " + sent.get(broadcasts).getAction() + extras(sent.get(broadcasts)));
            }
            // getNextStartedActivity removes what it returns, so this loop drains the queue and
            // stops when it returns null.
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null;) {
                System.out.println("activity started: " + started.getComponent().getShortClassName() + extras(started));
            }
            // Keeps the loop from spinning; events that arrive in the meantime are picked up on
            // the next pass.
            Thread.sleep(100);
        }
    }

    /**
     * Formats extras as " a=1, b=x", sorted by name, or returns an empty string when the Intent
     * has none; the leading space separates the extras from the action or class name.
     */
    private static String extras(Intent intent) {
        Bundle extras = intent.getExtras();
        StringBuilder text = new StringBuilder();
        if (extras == null) {
            return "";
        }
        for (String name : new TreeSet<>(extras.keySet())) {
            text.append(text.length() == 0 ? " " : ", ").append(name).append('=').append(extras.get(name));
        }
        return text.toString();
    }
}
