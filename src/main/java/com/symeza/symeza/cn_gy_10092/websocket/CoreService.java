/*
 * Keeps one Socket.IO connection open to the server for the signed-in user, logs in over it, and
 * turns the events the server pushes into sounds, vibration, status-bar notifications,
 * permission-restricted broadcasts and activity launches. Connection state lives in static fields
 * (socketStatic, isLogining, isLogined) that other code can read, and sendMessageStatic lets it
 * emit without binding. Control runs onCreate, then startService, then connectSocket; the socket
 * library then calls onConnect, which sends the login package. Replies named loginCallBack or
 * UUL_CB are parsed as login or location results, and every other event is read as an array of
 * typed messages routed through showNotification or progressNewDispatchEvent. When a connection
 * attempt fails within seven seconds, the server URL is switched and one new attempt is made, and
 * a broadcast receiver lets other components ask for a reconnect.
 */
package com.symeza.symeza.cn_gy_10092.websocket;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import com.symeza.symeza.cn_gy_10092.SymeZa;
import com.symeza.symeza.cn_gy_10092.SymeZaUtil;
import com.symeza.symeza.cn_gy_10092.R;
import com.symeza.symeza.cn_gy_10092.StringUtil;
import com.symeza.symeza.cn_gy_10092.base.EmptyService;
import com.symeza.symeza.cn_gy_10092.main.Content;
import com.symeza.symeza.cn_gy_10092.main.ordertaxi.AppointCallCarActivity;
import com.symeza.symeza.cn_gy_10092.main.ordertaxi.OrderTaxiForDriverOrderListActivity;
import com.symeza.symeza.cn_gy_10092.main.realtime.rider.RealTimeRiderRateForDriverActivity;
import com.symeza.symeza.cn_gy_10092.main.realtime.rider.RealTimeRiderWaitingGrabedMapActivity;
import com.symeza.symeza.cn_gy_10092.main.realtime.rider.RealTimeRiderWaittingDriverMapActivity;
import com.symeza.symeza.cn_gy_10092.main.taxi.realtime.RealTimeTaxiNewDispatchActivity;
import com.symeza.symeza.cn_gy_10092.util.StaticUtil;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started and bound service that owns the socket, and is also the IOCallback that receives every
 * socket event, so all socket handling runs through this one instance.
 */
public class CoreService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, IOCallback {

    private static final String TAG = CoreService.class.getSimpleName();

    /**
     * Action that makes the registered receiver call connectSocket; the receiver is registered
     * with the socketevent permission, so only senders holding that permission reach it.
     */
    public static final String RE_CONNECT_SOCKET_BROADCAST = "com.symeza.symeza.cn_gy_10092.reconnectsocket";
    /**
     * Delay in milliseconds before the login package is sent again when the server reports it is
     * not ready; it is applied with Thread.sleep, which blocks whichever thread delivered the
     * reply.
     */
    private static final int RECONNECT_TIMEOUT = 2000;
    /**
     * Shared connection; null means no socket exists. connectSocket replaces it, and onDisconnect
     * and onError clear it.
     */
    public static SocketIO socketStatic = null;// 用于服务端数据传送
    /**
     * Guards connectSocket against opening a second socket while an attempt is under way; it is
     * set when connecting and when sending login, and cleared by a login reply, a failed connect,
     * onDisconnect or onError.
     */
    public static boolean isLogining = false;// 正在登陆
    /**
     * Becomes true only when the login reply reports success; startService reconnects whenever it
     * is false.
     */
    public static boolean isLogined = false;// 已经登陆成功
    /**
     * Formats the time shown in notifications as month-day and hour:minute:second; it is shared by
     * every notification path.
     */
    private static SimpleDateFormat dateformat = new SimpleDateFormat("MM-dd HH:mm:ss");
    /**
     * Set in onCreate and onStartCommand and cleared in onDestroy, so other code can tell whether
     * the service instance is running.
     */
    public static boolean CoreServiceIsAlive = false;
    /**
     * The three STATUS values are the cases the switch statements in showNotification and
     * progressDeliveryTaskAcceptedEvent compare progressStatus results against; any other value
     * matches no case and leaves the pending intent null.
     */
    public static final int STATUS_BACKGROUND = 1;
    public static final int STATUS_FRONT = 2;
    public static final int STATUS_ON_PROGRESS = 0;
    /**
     * Window in milliseconds used by changeSocketUrl: an attempt that fails sooner than this after
     * mConnectTime counts as a bad server and triggers a switch.
     */
    private static final double CONNECT_DISCONNECT_GAP_TIME = 7000d;

    /**
     * Minimum gap between two sounds in playSound; for example, if one push plays a sound at t=0
     * and a second arrives at t=10 s, the second is silent.
     */
    private static final long SOUND_PLAY_GAP = 30000l;// 30s
    /**
     * Static, so the throttle is shared by every instance of the service in the process.
     */
    private static long last_sound_play_time = 0l;
    /**
     * Throttles the nearby-person refresh broadcasts; the one timestamp is shared by the taxi,
     * driver and rider real-time types, so a driver broadcast at t=0 suppresses a rider broadcast
     * at t=20 s.
     */
    private static long last_get_arround_person_time = 0l;
    private static final long GET_ARROUND_PERSON_GAP = 30000l;// 30s

    /**
     * Throttle shared by the NEW_RESERVE, RESERVE_TASK_CREATED and RESERVE_TASK_CANCELED
     * broadcasts; the notification itself is still posted when the broadcast is skipped.
     */
    private static long last_get_order_taxi_time = 0l;
    private static final long GET_ORDER_TAXI_GAP = 30000l;// 30s
    /**
     * The same Notification object is reused for every notification id and its fields are
     * overwritten before each notify; it is created in onCreate, so push handling depends on
     * onCreate having run.
     */
    public NotificationManager notificationManager;
    public Notification notification;
    /**
     * Partial wake lock held from connectSocket until onDisconnect or onError releases it, which
     * keeps the CPU awake while connecting and logging in.
     */
    private PowerManager.WakeLock mWakeLock;

    private static final int ID_NOTIFICATION = 1;
    /**
     * Time the current connect attempt began, or the time onConnect fired; changeSocketUrl
     * measures the failure window from it.
     */
    private long mConnectTime;
    /**
     * Makes changeSocketUrl act at most once per attempt, because an error and a disconnect can
     * both arrive for the same socket; connectSocket resets it.
     */
    private boolean mSocketIsDisConnected;
    /**
     * Screen wake lock taken for a new dispatch; a timer releases it after 10 s, or the next
     * dispatch releases it first.
     */
    private PowerManager.WakeLock mNewDispatchWL;
    /**
     * Created once and reused; pushes disable the keyguard through it, and a screen-off broadcast
     * or onDestroy re-enables it.
     */
    private KeyguardManager.KeyguardLock mKeyguardLock;
    private ReconnectSocketListener mReconnectListener;
    /**
     * False from the start of a connect attempt until onConnect; once it is true, a later drop is
     * not treated as a bad server and no URL switch happens.
     */
    private boolean mCanConnect;
    /**
     * Connects only when there is no socket or login has not succeeded; the isLogining check in
     * connectSocket stops a duplicate attempt when one is already running.
     */
    public void startService() {
        if (SymeZaUtil.isDebug) {
            Log.i(TAG, "CoreService startService");
        }
        if (socketStatic == null || !isLogined) {
            connectSocket();
        }
    }

    /**
     * Opens a new socket to SymeZaUtil.socketUrl, but only for a user model that has a non-empty
     * key and only when no attempt is in progress. It holds a partial wake lock for the duration
     * and resets the timing flags used by changeSocketUrl.
     */
    public void connectSocket() {
        if (SymeZaUtil.userModel == null || StringUtil.isEmpty(SymeZaUtil.userModel.getKey())) {
            if (SymeZaUtil.isDebug) {
                Log.i(TAG, "Usermodel is null or key is null");
            }
        } else {
            if (SymeZaUtil.isDebug) {
                Log.i(TAG, "connectSocket");
            }
            // While an attempt is in progress, the call does nothing; the callbacks clear
            // isLogining when the attempt ends.
            if (!isLogining) {
                // Releases any earlier lock before taking a new one, so the field never holds more
                // than one.
                if (mWakeLock != null) {
                    mWakeLock.release();
                    mWakeLock = null;
                }
                PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
                mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                mWakeLock.acquire();

                isLogining = true;
                try {
                    // The old socket is disconnected and dropped so that only one live connection
                    // is referenced.
                    if (socketStatic != null) {
                        socketStatic.disconnect();
                        socketStatic = null;
                    }
                    // If construction throws, for example on a malformed URL, isLogining is reset
                    // and socketStatic stays null, so the connect step below is skipped.
                    socketStatic = new SocketIO(SymeZaUtil.socketUrl);
                } catch (Exception ee) {
                    isLogining = false;
                    Log.e(TAG, "create socket error : " + ee.getMessage());
                }
                if (socketStatic != null) {
                    try {
                        // The time and flags are reset before connect, so changeSocketUrl measures
                        // the seven-second window from this moment and treats this as a fresh
                        // attempt.
                        mConnectTime = new Date().getTime();
                        mSocketIsDisConnected = false;
                        mCanConnect = false;
                        // Connecting is asynchronous; results arrive through onConnect, on,
                        // onDisconnect and onError on this service.
                        socketStatic.connect(this);
                    } catch (Exception e) {
                        isLogining = false;
                        Log.e(TAG, "socket connect error : " + e.getMessage() + ", socket : " + socketStatic);
                    }
                }
            }
        }
    }

    /**
     * Each MediaPlayer is created on first use and reused for later plays; onDestroy releases all
     * of them.
     */
    private MediaPlayer locationUpdateFailedSound = null;
    private MediaPlayer newCallSoundForDriver = null;
    private MediaPlayer newCallSoundForRider = null;

    private MediaPlayer newDriverSound = null;
    private MediaPlayer newTaxiSound = null;
    private MediaPlayer newRiderSound = null;
    private MediaPlayer v2RiderReserveSound = null;
    private MediaPlayer v2DriverRobSound = null;
    private MediaPlayer v2RiderCancelSound = null;
    private MediaPlayer v2DriverCancelSound = null;
    private MediaPlayer mV2NewDispatchSound;
    private MediaPlayer mTaskCanceledSound = null;

    /**
     * socket连接成功会调用
     */
    public void onConnect() {
        // The connection is up, so mCanConnect is set, which stops changeSocketUrl from switching
        // servers on a later drop; login is sent right away and isLogining stays true until the
        // reply.
        isLogining = true;
        mSocketIsDisConnected = false;
        mCanConnect = true;
        mConnectTime = new Date().getTime();
        sendLoginPackage();
    }

    /**
     * Named events from the server arrive here. Only the first argument is used, and any exception
     * thrown while handling it is logged rather than propagated to the socket library.
     */
    @Override
    public void on(String event, IOAcknowledge ack, Object... args) {
        if (SymeZaUtil.isDebug && args != null && args.length > 0) {
            Log.e(TAG, "on:" + args[0].toString());
        }
        // Events that carry no arguments are ignored.
        if (args != null && args.length > 0) {
            try {
                serverPushMessageToMe(event, args[0]);
            } catch (Exception e) {
                Log.e(TAG, "string to json error : " + e.getMessage());
            }
        }
    }

    /**
     * Unnamed JSON messages are only logged.
     */
    @Override
    public void onMessage(JSONObject json, IOAcknowledge ack) {
        if (SymeZaUtil.isDebug) {
            Log.e(TAG, "onMessage:" + json.toString());
        }
    }

    /**
     * Unnamed text messages are only logged.
     */
    @Override
    public void onMessage(String data, IOAcknowledge ack) {
        if (SymeZaUtil.isDebug) {
            Log.e(TAG, "onMessage:" + data);
        }
    }

    /**
     * Emits only while the socket reports it is connected; otherwise the message is dropped
     * without queueing, and login state is not checked.
     */
    public void sendMessage(final String eventName, final JSONObject json) {
        if (socketStatic != null && socketStatic.isConnected()) {
            socketStatic.emit(eventName, json);
        }
    }

    /**
     * Static form of sendMessage, usable by code that has not bound to the service.
     */
    public static void sendMessageStatic(final String eventName, final JSONObject json) {
        if (socketStatic != null && socketStatic.isConnected()) {
            socketStatic.emit(eventName, json);
        }
    }

    /**
     * 处理服务器主动推送的信息
     * 
     * @param receiveObject
     */
    private void serverPushMessageToMe(String methodname, Object receiveObject) {
        // Routes by event name: loginCallBack carries login results or server notices, UUL_CB
        // carries the result of a location update, and anything else is treated as a JSON array of
        // pushed messages.
        if ("loginCallBack".equals(methodname)) {
            // The payload is expected to be a String; any other type makes the cast throw, and
            // on() logs the exception.
            String receiveString = (String) receiveObject;
            // indexOf must be greater than 0, so the server-not-ready text counts only when it
            // appears after the first character; a reply that begins with it falls through to the
            // JSON parse below.
            if (!StringUtil.isEmpty(receiveString) && receiveString.indexOf("global.socket.exception") > 0) {
                // 服务器还没初始化好，稍后重新登录
                try {
                    // Blocks the delivering thread for RECONNECT_TIMEOUT before resending login on
                    // the same socket.
                    Thread.sleep(RECONNECT_TIMEOUT);
                    sendLoginPackage();
                } catch (Exception e) {
                    Log.e(TAG, "get login result json error : " + e.getMessage());
                }
            } else {
                // Any reply other than the not-ready text ends the logging-in phase, even when it
                // turns out to be a failure.
                isLogining = false;
                try {
                    JSONObject json = new JSONObject(receiveString);
                    // An object with msg or message and no messageType is a login result. An
                    // object with messageType is a notice pushed by the server, handled in the
                    // branch below.
                    if ((json.has("msg") || json.has("message")) && !json.has("messageType")) {
                        try {
                            String resultString = "";
                            // When both fields are present, message takes priority over msg.
                            if (json.has("message")) {
                                resultString = json.getString("message");
                            } else if (json.has("msg")) {
                                resultString = json.getString("msg");
                            }
                            if (SymeZaUtil.isDebug) {
                                Log.e(TAG, resultString);
                            }
                            if ("global.success".equals(resultString)) {
                                // 登录成功
                                if (SymeZaUtil.isDebug) {
                                    Log.e(TAG, "socket login success!!!");
                                }
                                // This is the only place isLogined becomes true.
                                isLogined = true;
                            } else if ("0".equals(resultString)) {
                                // 还没有登录用户表
                                Thread.sleep(RECONNECT_TIMEOUT);
                                // Each retry goes through sendLoginPackage, which sets isLogining
                                // back to true until the next reply.
                                sendLoginPackage();
                            } else if ("global.socket.exception".equals(resultString)) {
                                // 服务器还没初始化好，必须要重启
                                Thread.sleep(RECONNECT_TIMEOUT);
                                sendLoginPackage();
                            } else if ("mobileapp.user.unlogon".equals(resultString) || "global.key.invalid".equals(resultString)) {
                                // 登陆失败，用户信息过期
                                SymeZaUtil.userModel.setKey("");
                                // With the key cleared and the user model dropped, connectSocket
                                // and sendLoginPackage refuse to run until a new user model is
                                // set; the logout broadcast lets listeners react.
                                SymeZaUtil.userModel = null;
                                Intent intent = new Intent();
                                intent.setAction("com.symeza.symeza.cn_gy_10092.socket_logout");
                                // FLAG_ACTIVITY_NEW_TASK is set only on API levels above
                                // ECLAIR_MR1.
                                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                                // The permission argument limits delivery to receivers that hold
                                // the socketevent permission.
                                sendBroadcast(intent, "com.symeza.symeza.cn_gy_10092.socketevent");
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "get login result json error : " + e.getMessage());
                        }
                    } else if (json.has("messageType")) {
                        try {
                            String resultString = "";
                            if (json.has("message")) {
                                resultString = json.getString("message");
                            } else if (json.has("msg")) {
                                resultString = json.getString("msg");
                            }
                            if (SymeZaUtil.isDebug) {
                                Log.e(TAG, resultString);
                            }
                            if ("mobileapp.user.unlogon".equals(resultString)) {
                                isLogined = false;
                                socketStatic.disconnect();
                                SymeZaUtil.userModel.setKey("");
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "get login result json error : " + e.getMessage());
                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, "string to json erro : " + e.getMessage());
                }
            }
        } else if ("UUL_CB".equals(methodname)) {
            try {
                JSONObject json = new JSONObject((String) receiveObject);
                updateLocationPush(json);
            } catch (Exception e) {
                Log.e(TAG, "string to json erro : " + e.getMessage());
            }
        } else if ("UUL_CB".equals(methodname)) {
            try {
                JSONObject json = new JSONObject((String) receiveObject);
                updateLocationPush(json);
            } catch (Exception e) {
                Log.e(TAG, "string to json erro : " + e.getMessage());
            }
        } else {
            // All other event names carry a JSON array of message objects.
            try {
                JSONArray jsonArray = new JSONArray((String) receiveObject);
                if (SymeZaUtil.isDebug) {
                    Log.i(TAG, "serverPushMessageToMe : " + jsonArray.toString());
                }
                if (jsonArray != null && jsonArray.length() > 0) {
                    // Elements are handled from the last index down to the first; the phone
                    // vibrates once per batch, whatever its length.
                    int start = jsonArray.length() - 1;
                    Vibrator vib = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                    // Pattern in milliseconds: wait 100, vibrate 1000, pause 200, vibrate 1000,
                    // pause 300, vibrate 1000; a repeat index of -1 plays it once.
                    vib.vibrate(new long[] { 100, 1000, 200, 1000, 300, 1000 }, -1);
                    for (int i = start; i >= 0; i--) {
                        // If an element is not an object, the cast throws and the rest of the
                        // batch is abandoned, and the outer catch logs it.
                        JSONObject temp = (JSONObject) jsonArray.get(i);
                        // 显示通知
                        if (temp.has("type") && temp.has("msg")) {
                            showNotification(temp.getString("type"), temp.getString("msg"), temp);
                        } else if (temp.has("type") && "NEW_DELIVERY_TASK".equals(temp.getString("type"))) {
                            progressNewDispatchEvent(temp);
                        }
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "string to json array : " + e.getMessage());
            }
        }
    }

    /**
     * 更新用户位置相应的推送消息处理
     * 
     * @param json
     */
    private void updateLocationPush(JSONObject json) {
        // A reply with no result text counts as a failed update and plays the failure sound.
        if (!json.has("msg") && !json.has("message")) {
            alertLocationUpdateError();
        } else {
            try {
                String resultString = "";
                if (json.has("message")) {
                    resultString = json.getString("message");
                } else if (json.has("msg")) {
                    resultString = json.getString("msg");
                }
                if (SymeZaUtil.isDebug) {
                    Log.i(TAG, "updateLocationPush result : " + resultString);
                }
                // "1" means the location was stored; the unlogon and key-invalid texts clear the
                // key; every other text is treated as a failure.
                if ("1".equals(resultString)) {
                    // 更新位置成功
                    updateLocationSuccess();
                } else if ("mobileapp.user.unlogon".equals(resultString) || "global.key.invalid".equals(resultString)) {
                    // Unlike the login path, the user model object is kept here and only its key
                    // is emptied, before the same logout broadcast is sent.
                    SymeZaUtil.userModel.setKey("");
                    Intent intent = new Intent();
                    intent.setAction("com.symeza.symeza.cn_gy_10092.socket_logout");
                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    sendBroadcast(intent, "com.symeza.symeza.cn_gy_10092.socketevent");
                } else {
                    alertLocationUpdateError();
                }
            } catch (Exception e) {
                Log.e(TAG, "update location error : " + e.getMessage());
            }
        }
    }

    /**
     * 更新位置成功
     */
    private void updateLocationSuccess() {
        // The position that was just confirmed is copied into the old latitude and longitude, and
        // the current time is stored in the same field that the error sound writes;
        // updateLastTimeNotify then displays it.
        SymeZaUtil.userModel.setMyOldLatitude(SymeZaUtil.userModel.getMyLatitude());
        SymeZaUtil.userModel.setMyOldLongitude(SymeZaUtil.userModel.getMyLongitude());
        StaticUtil.lastTimeForUpdateLocationError = new Date().getTime();
        updateLastTimeNotify();
    }

    /**
     * Refreshes notification id 1 with the time of the last location update. Cancelling before
     * notifying makes the entry show again, and a null ticker keeps it from scrolling text.
     */
    private void updateLastTimeNotify() {
        String time = dateformat.format(new Date(StaticUtil.lastTimeForUpdateLocationError));
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, EmptyService.class), 0);
        notification.tickerText = null;
        notification.when = StaticUtil.lastTimeForUpdateLocationError;
        notificationManager.cancel(ID_NOTIFICATION);
        // The title comes from the last_update_location string, and the text is the formatted
        // time.
        notification.setLatestEventInfo(this, getString(R.string.last_update_location), time, mPendingIntent);
        notificationManager.notify(ID_NOTIFICATION, notification);
    }

    /**
     * Plays the failure sound only when it is not already playing, so overlapping failures do not
     * restart it; each play records the time and increments the played count in StaticUtil.
     */
    private void alertLocationUpdateError() {
        if (locationUpdateFailedSound == null) {
            locationUpdateFailedSound = MediaPlayer.create(this, R.raw.location_update_failed);
        }
        if (locationUpdateFailedSound != null && !locationUpdateFailedSound.isPlaying()) {
            locationUpdateFailedSound.start();
            StaticUtil.lastTimeForUpdateLocationError = new Date().getTime();
            StaticUtil.update_location_error_sound_played_count++;
        }
    }

    /**
     * 显示通知
     */
    private void showNotification(String type, String msg, JSONObject message) {
        // 点亮屏幕并解锁
        try {
            // Every pushed message with type and msg first turns the screen on and disables the
            // keyguard, then plays a type-specific sound, then posts a notification under an id
            // chosen by type, and for some types sends a broadcast; events about the current trip
            // are handed to the progress methods.
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired; the lock is
            // released right after the keyguard call, so it only causes the wake-up and keeps
            // nothing on.
            PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK,
                    "bright");
            wl.acquire();
            KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            // The keyguard lock is created once and reused, so ACTION_SCREEN_OFF and onDestroy can
            // re-enable the same lock.
            if (mKeyguardLock == null) {
                mKeyguardLock = mKeyguardManager.newKeyguardLock("unLock");
            }
            mKeyguardLock.disableKeyguard(); // 解锁, until the screen goes off
            wl.release();

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        String time = dateformat.format(new Date());
        Intent intent = null;
        PendingIntent mPendingIntent = null;
        // The shared notification is changed in place. With defaults at 0 it gets no system sound,
        // vibration or lights, since playSound and the vibrator already provide those.
        notification.tickerText = msg;
        notification.defaults = 0x0;
        notification.when = new Date().getTime();
        // The sound is played before routing and is throttled by SOUND_PLAY_GAP, so it is
        // independent of whether a notification or broadcast follows.
        playSound(type);
        // 是通知栏还是前台
        int progressStatus = progressStatus(type);
        if (SymeZaUtil.isDebug) {
            Log.e(TAG, "progressStatus : " + progressStatus);
        }
        // Each kind of event has its own notification id, so different kinds do not replace one
        // another: 106 taxi, 105 driver, 104 rider, 103 ride call, 100 new reserve, 107 reserve
        // created, 101 reserve canceled, 108 current-trip events, 109 new event, 110 system and 1
        // location time.
        if ("SYSTEM_NOTIFY".equals(type)) {
            processSystemMessage(message);
        } else if ("NEW_REAL_TIME_TAXI".equals(type)) {
            // 有新的实时租车
            switch (progressStatus) {
                // In the background case, tapping the notification opens Content;
                // FLAG_UPDATE_CURRENT keeps one pending intent for that target up to date.
                case CoreService.STATUS_BACKGROUND:
                    // 在后台程序在前台
                    intent = new Intent(this, Content.class);
                    mPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    break;
                case CoreService.STATUS_FRONT:
                    // 在前台
                    intent = new Intent(this, EmptyService.class);
                    mPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
                    // The refresh broadcast is sent only when 30 s have passed since the last one;
                    // for example, pushes at t=0 and t=25 s broadcast once, and a push at t=31 s
                    // broadcasts again.
                    if (new Date().getTime() - last_get_arround_person_time > GET_ARROUND_PERSON_GAP) {
                        last_get_arround_person_time = new Date().getTime();
                        Intent intent2 = new Intent("com.symeza.symeza.cn_gy_10092.newrealtimetaxi");
                        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        sendBroadcast(intent2, "com.symeza.symeza.cn_gy_10092.socketevent");
                    }
                    break;
                case CoreService.STATUS_ON_PROGRESS:
                    // 在读取资源
                    intent = new Intent(this, SymeZa.class);
                    mPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
                    break;
            }
            // Cancelling and then notifying with the same id replaces the previous notification of
            // this kind.
            notificationManager.cancel(106);
            notification.setLatestEventInfo(this, msg, time, mPendingIntent);
            notificationManager.notify(106, notification);
        } else if ("NEW_REAL_TIME_DRIVER".equals(type)) {
            // 有新的司机
            switch (progressStatus) {
                // Same three-way handling as the taxi branch, with the newrealtimedriver broadcast
                // and id 105.
                case CoreService.STATUS_BACKGROUND:
                    // 在后台程序在前台
                    intent = new Intent(this, Content.class);
                    mPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    break;
                case CoreService.STATUS_FRONT:
                    // 在前台
                    intent = new Intent(this, EmptyService.class);
                    mPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
                    if (new Date().getTime() - last_get_arround_person_time > GET_ARROUND_PERSON_GAP) {
                        last_get_arround_person_time = new Date().getTime();
                        Intent intent2 = new Intent("com.symeza.symeza.cn_gy_10092.newrealtimedriver");
                        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        sendBroadcast(intent2, "com.symeza.symeza.cn_gy_10092.socketevent");
                    }
                    break;
                case CoreService.STATUS_ON_PROGRESS:
                    // 在读取资源
                    intent = new Intent(this, SymeZa.class);
                    mPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
                    break;
            }
            notificationManager.cancel(105);
            notification.setLatestEventInfo(this, msg, time, mPendingIntent);
            notificationManager.notify(105, notification);
        } else if ("NEW_REAL_TIME_RIDER".equals(type)) {
            // 有新的乘客
            switch (progressStatus) {
                // Same three-way handling as the taxi branch, with the newrealtimerider broadcast
                // and id 104.
                case CoreService.STATUS_BACKGROUND:
                    // 在后台程序在前台
                    intent = new Intent(this, Content.class);
                    mPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    break;
                case CoreService.STATUS_FRONT:
                    // 在前台
                    intent = new Intent(this, EmptyService.class);
                    mPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
                    if (new Date().getTime() - last_get_arround_person_time > GET_ARROUND_PERSON_GAP) {
                        last_get_arround_person_time = new Date().getTime();
                        Intent intent2 = new Intent("com.symeza.symeza.cn_gy_10092.newrealtimerider");
                        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        sendBroadcast(intent2, "com.symeza.symeza.cn_gy_10092.socketevent");
                    }
                    break;
                case CoreService.STATUS_ON_PROGRESS:
                    // 在读取资源
                    intent = new Intent(this, SymeZa.class);
                    mPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
                    break;
            }
            notificationManager.cancel(104);
            notification.setLatestEventInfo(this, msg, time, mPendingIntent);
            notificationManager.notify(104, notification);
        } else if ("NEW_RIDE_CALL".equals(type)) {
            // 新的扬招
            switch (progressStatus) {
                case CoreService.STATUS_BACKGROUND:
                    // 在后台程序在前台
                    Intent intent2 = new Intent(getApplicationContext(), Content.class);
                    intent2.setAction(Intent.ACTION_MAIN);
                    mPendingIntent = PendingIntent.getActivity(this, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
                    break;
                case CoreService.STATUS_FRONT:
                    // 在前台
                    intent = new Intent(this, EmptyService.class);
                    mPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

                    // do notify
                    Intent broadcastIntent = new Intent();
                    // Unlike the other real-time types, the ride-call broadcast is not throttled
                    // and is sent on every push while in the front state.
                    broadcastIntent.setAction("com.symeza.symeza.cn_gy_10092.newridecall");
                    broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    sendBroadcast(broadcastIntent, "com.symeza.symeza.cn_gy_10092.socketevent");

                    break;
                case CoreService.STATUS_ON_PROGRESS:
                    // 在读取资源
                    intent = new Intent(this, SymeZa.class);
                    mPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
                    break;

            }
            notificationManager.cancel(103);
            notification.setLatestEventInfo(this, msg, time, mPendingIntent);
            notificationManager.notify(103, notification);
        } else if ("NEW_RESERVE".equals(type)) {
            // 预约单乘客下单，发送通知给司机，有人预约了，抢单
            intent = new Intent(this, EmptyService.class);
            mPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
            // The throttle is shared with the other reserve types; a NEW_RESERVE broadcast at t=0
            // suppresses a RESERVE_TASK_CREATED broadcast at t=10 s, though both notifications are
            // posted.
            if (new Date().getTime() - last_get_order_taxi_time > GET_ORDER_TAXI_GAP) {
                last_get_order_taxi_time = new Date().getTime();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.symeza.symeza.cn_gy_10092.ridercreateorder");
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
                    broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                sendBroadcast(broadcastIntent, "com.symeza.symeza.cn_gy_10092.socketevent");
            }
            notificationManager.cancel(100);
            notification.setLatestEventInfo(this, msg, time, mPendingIntent);
            notificationManager.notify(100, notification);
        } else if ("RESERVE_TASK_CREATED".equals(type)) {
            // CREATED NOTIFY, already grabbed by driver
            intent = new Intent(this, EmptyService.class);
            // Same pattern as NEW_RESERVE with the drivergradorder broadcast and id 107; here the
            // pending intent uses FLAG_UPDATE_CURRENT.
            mPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (new Date().getTime() - last_get_order_taxi_time > GET_ORDER_TAXI_GAP) {
                last_get_order_taxi_time = new Date().getTime();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.symeza.symeza.cn_gy_10092.drivergradorder");
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
                    broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                sendBroadcast(broadcastIntent, "com.symeza.symeza.cn_gy_10092.socketevent");
            }
            notificationManager.cancel(107);
            notification.setLatestEventInfo(this, msg, time, mPendingIntent);
            notificationManager.notify(107, notification);
        } else if ("RESERVE_TASK_CANCELED".equals(type)) {
            // CANCEL NOTIFY, already cancelled the call for how long
            if (2 == SymeZaUtil.userModel.getUserType()) {
                // 司机抢单之后乘客取消叫车
                intent = new Intent(this, EmptyService.class);
                // User type 2 receives the ridercancelorder broadcast and other user types receive
                // drivercancelorder; both share the order throttle and notification id 101.
                mPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
                if (new Date().getTime() - last_get_order_taxi_time > GET_ORDER_TAXI_GAP) {
                    last_get_order_taxi_time = new Date().getTime();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.symeza.symeza.cn_gy_10092.ridercancelorder");
                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
                        broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    sendBroadcast(broadcastIntent, "com.symeza.symeza.cn_gy_10092.socketevent");
                }
            } else {
                // 乘客发单之后司机取消叫车
                intent = new Intent(this, EmptyService.class);
                mPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
                if (new Date().getTime() - last_get_order_taxi_time > GET_ORDER_TAXI_GAP) {
                    last_get_order_taxi_time = new Date().getTime();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.symeza.symeza.cn_gy_10092.drivercancelorder");
                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
                        broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    sendBroadcast(broadcastIntent, "com.symeza.symeza.cn_gy_10092.socketevent");
                }
            }
            notificationManager.cancel(101);
            notification.setLatestEventInfo(this, msg, time, mPendingIntent);
            notificationManager.notify(101, notification);
        } else if ("DELIVERY_TASK_ACCEPTED".equals(type)) {
            // 乘客下单，司机抢单成功，通知乘客
            progressDeliveryTaskAcceptedEvent(progressStatus, msg, time);
        } else if ("DELIVERY_TASK_ROBBED".equals(type)) {
            // 乘客下单，司机抢单，但是被别的司机抢走了  {"associateID":101962,"message":"很抱歉，您抢单的乘客实时叫车已经被别的司机抢了，感谢您的关注。"}
            progressTaskGrabedByOtherEvent(progressStatus, msg, time, message);
        } else if ("TASK_CANCELED".equals(type)) {
            // 取消叫车
            progressTaskCanceledEvent(progressStatus, msg, time);
        } else if ("TASK_FINISHED".equals(type)) {
            // 行程结束
            progressTaskFinishedEvent(progressStatus, msg, time, message);
        } else if ("TASK_ARRIVED_START_POINT".equals(type)) {
            // 司机到达乘客上车地点
            progressTaskDriverAtRiderFromPlaceEvent(progressStatus, msg, time, message);
        } else if ("TASK_STARTED".equals(type)) {
            // 乘客上车
            progressTaskRiderOnCar(progressStatus, msg, time, message);
        } else if ("TASK_RESUME_WAITING_RIDER".equals(type)) {
            // 司机误点乘客上车，恢复乘客等待上车界面
            progressTaskDriverWrongPressRiderOnCar(progressStatus, msg, time, message);
        } else if ("NEW_EVENT".equals(type)) {
            // NEW_EVENT is handed on with the status, text, time and full message; its handler
            // does not use the status.
            progressNewEvent(progressStatus, msg, time, message);
        }
    }

    /**
     * 显示系统通知消息
     * 
     * @param message
     */
    private void processSystemMessage(JSONObject message) {
        // A system message is shown only when its msg field is non-empty; before this,
        // showNotification has already woken the screen and run playSound for it.
        if (message != null && message.has("msg")) {
            try {
                String msg = message.getString("msg");
                if (!StringUtil.isEmpty(msg)) {
                    Intent intent = new Intent(getApplicationContext(), EmptyService.class);
                    intent.setAction(Intent.ACTION_MAIN);
                    PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    String time = dateformat.format(new Date());
                    // Id 110 keeps system messages apart from event notifications; each new one
                    // replaces the last.
                    notificationManager.cancel(110);
                    notification.setLatestEventInfo(this, msg, time, mPendingIntent);
                    notificationManager.notify(110, notification);
                }
            } catch (Exception e) {
                Log.e(TAG, "get system notification message error : " + e.getMessage());
            }
        }
    }

    /**
     * @param progressStatus
     * @param msg
     * @param time
     * @param message
     */
    private void progressNewEvent(int progressStatus, String msg, String time, JSONObject message) {
        // Resets the V2 task status to "0", sends the v2_task_resume broadcast, posts notification
        // 109, and then sends new_event, in that order; progressStatus is not used.
        if (message != null) {
            try {
                Intent intent = new Intent(getApplicationContext(), EmptyService.class);
                intent.setAction(Intent.ACTION_MAIN);
                PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                SymeZaUtil.userModel.setV2TaskStatus("0");
                Intent intent2 = new Intent();
                intent2.setAction("com.symeza.symeza.cn_gy_10092.v2_task_resume");
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                sendBroadcast(intent2, "com.symeza.symeza.cn_gy_10092.socketevent");
                notificationManager.cancel(109);
                notification.setLatestEventInfo(this, msg, time, mPendingIntent);
                notificationManager.notify(109, notification);
                Intent mNewIntent = new Intent();
                mNewIntent.setAction("com.symeza.symeza.cn_gy_10092.new_event");
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
                    mNewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                sendBroadcast(mNewIntent, "com.symeza.symeza.cn_gy_10092.socketevent");
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * 司机点错误结束行程，恢复乘客等待司机
     * 
     * @param progressStatus
     * @param msg
     * @param time
     * @param message
     */
    private void progressTaskDriverWrongPressRiderOnCar(int progressStatus, String msg, String time, JSONObject message) {
        // Handles the driver undoing the rider-on-car step: the status returns to "0",
        // v2_task_resume is broadcast, and id 108 points at the waiting-for-driver map.
        if (message != null) {
            try {
                Intent intent = new Intent(getApplicationContext(), RealTimeRiderWaittingDriverMapActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                SymeZaUtil.userModel.setV2TaskStatus("0");
                Intent intent2 = new Intent();
                intent2.setAction("com.symeza.symeza.cn_gy_10092.v2_task_resume");
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                sendBroadcast(intent2, "com.symeza.symeza.cn_gy_10092.socketevent");
                notificationManager.cancel(108);
                notification.setLatestEventInfo(this, msg, time, mPendingIntent);
                notificationManager.notify(108, notification);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * 乘客上车 {"message":"您已经上车！"}
     * 
     * @param progressStatus
     * @param msg
     * @param time
     * @param message
     */
    private void progressTaskRiderOnCar(int progressStatus, String msg, String time, JSONObject message) {
        // Marks the trip started by setting V2 task status "1", broadcasts v2_task_start, and
        // reuses id 108, replacing any earlier trip notification.
        if (message != null) {
            try {
                Intent intent = new Intent(getApplicationContext(), RealTimeRiderWaittingDriverMapActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                SymeZaUtil.userModel.setV2TaskStatus("1");
                Intent intent2 = new Intent();
                intent2.setAction("com.symeza.symeza.cn_gy_10092.v2_task_start");
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                sendBroadcast(intent2, "com.symeza.symeza.cn_gy_10092.socketevent");
                notificationManager.cancel(108);
                notification.setLatestEventInfo(this, msg, time, mPendingIntent);
                notificationManager.notify(108, notification);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * 司机到达乘客上车地点 {"message":"您的车已到达上车地点！","associateID" :220375}
     * 
     * @param progressStatus
     * @param msg
     * @param time
     * @param message
     */
    private void progressTaskDriverAtRiderFromPlaceEvent(int progressStatus, String msg, String time, JSONObject message) {
        // Unlike the neighbouring trip handlers, this one leaves the task status unchanged and
        // only broadcasts arrival and updates id 108.
        if (message != null) {
            try {
                Intent intent = new Intent(getApplicationContext(), RealTimeRiderWaittingDriverMapActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                Intent intent2 = new Intent();
                intent2.setAction("com.symeza.symeza.cn_gy_10092.v2_task_arrived_start_point");
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                sendBroadcast(intent2, "com.symeza.symeza.cn_gy_10092.socketevent");
                notificationManager.cancel(108);
                notification.setLatestEventInfo(this, msg, time, mPendingIntent);
                notificationManager.notify(108, notification);

            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * 抢单的乘客已被别的司机抢走
     * 
     * @param progressStatus
     * @param msg
     * @param time
     * @param message
     */
    private void progressTaskGrabedByOtherEvent(int progressStatus, String msg, String time, JSONObject message) {
        // Posts no notification; it only broadcasts the associateID as requirementID. A missing
        // associateID throws and is logged, so nothing is sent.
        if (message != null) {
            try {
                // getString on the JSON object returns the text form of a numeric value, so an id
                // such as 220375 becomes "220375".
                String requirementID = message.getString("associateID");
                if (!StringUtil.isEmpty(requirementID)) {
                    Intent intent2 = new Intent();
                    intent2.setAction("com.symeza.symeza.cn_gy_10092.newdispatchgrabedbyother");
                    intent2.putExtra("requirementID", requirementID);
                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
                        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    sendBroadcast(intent2, "com.symeza.symeza.cn_gy_10092.socketevent");
                }
            } catch (Exception e) {
                Log.e(TAG, "DELIVERY_TASK_ROBBED error : " + e.getMessage());
            }
        }
    }

    /**
     * 行程结束 {"message":"您的行程已结束！","associateID" :220375}
     * 
     * @param progressStatus
     * @param msg
     * @param time
     * @param message
     */
    private void progressTaskFinishedEvent(int progressStatus, String msg, String time, JSONObject message) {
        // message is not checked for null; a null or unreadable message is caught here, and the
        // broadcast and notification below still go out.
        try {
            // {"message":"您的行程已结束！","associateID" :220375}
            if (message.has("associateID")) {
                String taskID = message.getString("associateID");
                if (!StringUtil.isEmpty(taskID)) {
                    // With an id present, the user model records that task as type "1" with status
                    // "5"; an empty id leaves these fields as they were.
                    SymeZaUtil.userModel.setV2TaskID(taskID);
                    SymeZaUtil.userModel.setV2TaskType("1");
                    SymeZaUtil.userModel.setV2TaskStatus("5");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        // Notification id 108 now opens the rating screen and replaces the previous trip
        // notification.
        Intent intent = new Intent(getApplicationContext(), RealTimeRiderRateForDriverActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent intent2 = new Intent();
        intent2.setAction("com.symeza.symeza.cn_gy_10092.v2_task_finished");
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        sendBroadcast(intent2, "com.symeza.symeza.cn_gy_10092.socketevent");
        notificationManager.cancel(108);
        notification.setLatestEventInfo(this, msg, time, mPendingIntent);
        notificationManager.notify(108, notification);
    }

    /**
     * 乘客取消叫车
     * 
     * @param progressStatus
     * @param msg
     * @param time
     */
    private void progressTaskCanceledEvent(int progressStatus, String msg, String time) {
        // This sound plays on every cancel, outside playSound, so it ignores the 30 s throttle,
        // the sound setting and silent ringer mode.
        if (mTaskCanceledSound == null) {
            mTaskCanceledSound = MediaPlayer.create(this, R.raw.v2_real_time_cancel);
        }
        if (mTaskCanceledSound != null) {
            mTaskCanceledSound.start();
        }
        // All V2 task state is cleared before the v2_task_canceled broadcast, so receivers see the
        // cleared model.
        SymeZaUtil.userModel.clearV2Status();
        Intent intent = new Intent(this, EmptyService.class);
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        Intent intent2 = new Intent();
        intent2.setAction("com.symeza.symeza.cn_gy_10092.v2_task_canceled");
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        sendBroadcast(intent2, "com.symeza.symeza.cn_gy_10092.socketevent");
        notificationManager.cancel(108);
        notification.setLatestEventInfo(this, msg, time, mPendingIntent);
        notificationManager.notify(108, notification);
    }

    /**
     * PUSH resource available notify from server, driver would receive this push
     * 
     * @param message
     */
    private void progressNewDispatchEvent(JSONObject message) {
        // Stops a dispatch sound still playing from an earlier push before handling the new one.
        if (mV2NewDispatchSound != null && mV2NewDispatchSound.isPlaying()) {
            mV2NewDispatchSound.stop();
        }
        // 点亮屏幕并解锁
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The previous dispatch wake lock is released before a new one is taken, so the field
            // holds at most one.
            if (mNewDispatchWL != null) {
                mNewDispatchWL.release();
            }
            mNewDispatchWL = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "bright");
            mNewDispatchWL.acquire();
            KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (mKeyguardLock == null) {
                mKeyguardLock = mKeyguardManager.newKeyguardLock("unLock");
            }
            mKeyguardLock.disableKeyguard(); // 解锁, until the screen goes off
            // Each dispatch starts a new Timer that releases the current dispatch lock after 10 s
            // on the Timer's own thread; if a newer dispatch replaced the lock, the newer lock is
            // the one released.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    if (mNewDispatchWL != null) {
                        mNewDispatchWL.release();
                        mNewDispatchWL = null;
                    }
                }
            }, 10000);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        try {
            // getString throws when a field is missing, which aborts the whole dispatch with a
            // log; empty values are rejected by the check below.
            String tipString = message.getString("tip");
            String amountString = message.getString("amount");
            String deliveryTaskIDString = message.getString("deliveryTaskID");
            if (!StringUtil.isEmpty(tipString) && !StringUtil.isEmpty(amountString) && !StringUtil.isEmpty(deliveryTaskIDString)) {
                if (mV2NewDispatchSound == null) {
                    mV2NewDispatchSound = MediaPlayer.create(this, R.raw.v2_new_dispatch_sound);
                }
                if (mV2NewDispatchSound != null && !mV2NewDispatchSound.isPlaying()) {
                    AudioManager mAudioManager = (AudioManager) getSystemService(Service.AUDIO_SERVICE);
                    // Silent ringer mode suppresses only the sound; the dispatch activity is still
                    // launched.
                    boolean statusFlag = mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
                    if (statusFlag) {// 当前手机是静音
                        if (SymeZaUtil.isDebug) {
                            Log.e(TAG, "not play sound, is RINGER_MODE_SILENT");
                        }
                    } else {
                        try {
                            int streamVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            // Music volume is set to 80% of its maximum, truncated; with a maximum
                            // of 15 it becomes 12.
                            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (streamVolume * 0.8), 0);

                            mV2NewDispatchSound.start();
                            // A dispatch sound updates the same time and played count that
                            // alertLocationUpdateError updates.
                            StaticUtil.lastTimeForUpdateLocationError = new Date().getTime();
                            StaticUtil.update_location_error_sound_played_count++;
                            if (SymeZaUtil.isDebug) {
                                Log.e(TAG, "play new dispatch sound");
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "play new dispatch sound erro : " + e.getMessage());
                        }

                    }
                }
                // A missing commission field throws and aborts the dispatch, and an empty one is
                // sent as "0".
                String tempString = message.getString("commission");
                if (StringUtil.isEmpty(tempString)) {
                    tempString = "0";
                }
                Intent i = new Intent(getApplicationContext(), RealTimeTaxiNewDispatchActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context;
                // CLEAR_TOP also removes activities above an existing instance of the dispatch
                // screen.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("amount", message.getString("amount"));
                i.putExtra("deliveryTaskID", message.getString("deliveryTaskID"));
                i.putExtra("requirementID", message.getString("requirementID"));
                i.putExtra("fromaddress", message.getString("fromAddress"));
                i.putExtra("gotoaddress", message.getString("toAddress"));
                i.putExtra("tip", message.getString("tip"));
                i.putExtra("currency", message.getString("currency"));
                i.putExtra("latitude", message.getString("latitude"));
                i.putExtra("longitude", message.getString("longitude"));
                i.putExtra("commission", tempString);// pay
                String avgRiderStarString = message.getString("avgRiderStar");
                int avgRiderStar = 0;
                try {
                    // The rating is doubled and truncated; a rating of 4.3 becomes (int) 8.6 = 8.
                    // A parse failure leaves 0.
                    avgRiderStar = (int) (SymeZaUtil.stringToDouble(avgRiderStarString) * 2d);
                } catch (Exception e) {
                    Log.e(TAG, "avgRiderStar, string to int error : " + e.getMessage());
                }
                i.putExtra("credit", avgRiderStar);
                String callsuccessString = message.getString("callTaxiRate");
                double callTaxiRate = 0;
                try {
                    // The success rate is scaled to a percentage and truncated on putExtra; 0.756
                    // becomes 75.6, sent as 75.
                    callTaxiRate = SymeZaUtil.stringToDouble(callsuccessString) * 100d;
                } catch (Exception e) {
                    Log.e(TAG, "avgRiderStar, string to int error : " + e.getMessage());
                }
                i.putExtra("callsuccess", (int) callTaxiRate);
                startActivity(i);

            } else {
                Log.e(TAG, "progressNewDispatchEvent have field null : " + String.format("%s, %s, %s", tipString, amountString, deliveryTaskIDString));
            }
        } catch (Exception e) {
            Log.e(TAG, "progressNewDispatchEvent error : " + e.getMessage());
        }

    }

    /**
     * In the background and loading states the notification opens the waiting-grabbed map, and in
     * the front state it opens EmptyService; any other status leaves the pending intent null. The
     * delivery_task_accepted broadcast and id 108 follow in every case.
     */
    private void progressDeliveryTaskAcceptedEvent(int progressStatus, String msg, String time) {
        Intent intent = new Intent(getApplicationContext(), RealTimeRiderWaitingGrabedMapActivity.class);
        PendingIntent mPendingIntent = null;
        intent.setAction(Intent.ACTION_MAIN);
        switch (progressStatus) {
            case CoreService.STATUS_BACKGROUND:
                // 在后台程序在前台
                mPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case CoreService.STATUS_FRONT:
                // 在前台
                intent = new Intent(this, EmptyService.class);
                mPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
                break;
            case CoreService.STATUS_ON_PROGRESS:
                // 在读取资源
                mPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
        }
        Intent intent2 = new Intent();
        intent2.setAction("com.symeza.symeza.cn_gy_10092.delivery_task_accepted");
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        sendBroadcast(intent2, "com.symeza.symeza.cn_gy_10092.socketevent");
        notificationManager.cancel(108);
        notification.setLatestEventInfo(this, msg, time, mPendingIntent);
        notificationManager.notify(108, notification);
    }

    /**
     * Sounds play only when the stored voice setting equals its default value "novoice" or is
     * absent. They are throttled to one per SOUND_PLAY_GAP and skipped in silent ringer mode.
     */
    private void playSound(String type) {

        boolean playSound = true;
        SharedPreferences mSP = getSharedPreferences("systemsettingvoicefile", Context.MODE_PRIVATE);
        if (mSP != null) {
            String modelSelect = mSP.getString("systemsettingvoicekey", "novoice");
            if (!"novoice".equals(modelSelect)) {
                playSound = false;
            }
        }
        if (playSound) {
            // The throttle is checked before the ringer, and the timestamp is updated only when a
            // sound is about to be chosen; for example, a play at t=0 silences t=20 s and allows
            // t=31 s.
            if (new Date().getTime() - last_sound_play_time < SOUND_PLAY_GAP) {
                return;
            }
            AudioManager mAudioManager = (AudioManager) getSystemService(Service.AUDIO_SERVICE);
            boolean statusFlag = mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
            if (statusFlag) {// 当前手机是静音
            } else {
                int streamVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // The volume and timestamp are set before the type is matched, so a type with no
                // sound here, such as TASK_FINISHED, still starts the 30 s gap and silences a real
                // sound that follows within it.
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (streamVolume * 0.8), 0);
                last_sound_play_time = new Date().getTime();

                if ("NEW_RIDE_CALL".equals(type)) {
                    // play different sound , driver: "your order has been grabbed"
                    if (2 == SymeZaUtil.userModel.getUserType()) {
                        if (newCallSoundForDriver == null) {
                            newCallSoundForDriver = MediaPlayer.create(this, R.raw.real_tim_rider_call);
                        }
                        if (newCallSoundForDriver != null) {
                            newCallSoundForDriver.start();
                        }
                    } else {
                        // rider : Driver has coming for you
                        if (newCallSoundForRider == null) {
                            newCallSoundForRider = MediaPlayer.create(this, R.raw.real_tim_driver_call);
                        }
                        if (newCallSoundForRider != null) {
                            newCallSoundForRider.start();
                        }

                    }
                } else if ("NEW_REAL_TIME_DRIVER".equals(type)) {
                    if (newDriverSound == null) {
                        newDriverSound = MediaPlayer.create(this, R.raw.real_time_new_driver);
                    }
                    if (newDriverSound != null) {
                        newDriverSound.start();
                    }
                } else if ("NEW_REAL_TIME_TAXI".equals(type)) {

                    if (newTaxiSound == null) {
                        newTaxiSound = MediaPlayer.create(this, R.raw.real_time_new_taxi);
                    }
                    if (newTaxiSound != null) {
                        newTaxiSound.start();
                    }
                } else if ("NEW_REAL_TIME_RIDER".equals(type)) {

                    if (newRiderSound == null) {
                        newRiderSound = MediaPlayer.create(this, R.raw.real_time_new_rider);
                    }
                    if (newRiderSound != null) {
                        newRiderSound.start();
                    }
                } else if ("NEW_RESERVE".equals(type)) {
                    // new reserve, notify driver there is someone has ordered taxi
                    if (v2RiderReserveSound == null) {
                        v2RiderReserveSound = MediaPlayer.create(this, R.raw.new_reserve);
                    }
                    if (v2RiderReserveSound != null) {
                        v2RiderReserveSound.start();
                    }
                } else if ("RESERVE_TASK_CREATED".equals(type)) {
                    // notify rider, driver grab his order
                    if (v2DriverRobSound == null) {
                        v2DriverRobSound = MediaPlayer.create(this, R.raw.driver_grab_order);
                    }
                    if (v2DriverRobSound != null) {
                        v2DriverRobSound.start();
                    }
                } else if ("RESERVE_TASK_CANCELED".equals(type)) {
                    // The cancel sound is chosen by user type: type 2 hears the rider-cancel sound
                    // and other types hear the driver-cancel sound.
                    if (2 == SymeZaUtil.userModel.getUserType()) {// 司机
                        if (v2RiderCancelSound == null) {
                            v2RiderCancelSound = MediaPlayer.create(this, R.raw.rider_cancel_order);
                        }
                        if (v2RiderCancelSound != null) {
                            v2RiderCancelSound.start();
                        }
                    } else {
                        if (v2DriverCancelSound == null) {
                            v2DriverCancelSound = MediaPlayer.create(this, R.raw.driver_cancel_order);
                        }
                        if (v2DriverCancelSound != null) {
                            v2DriverCancelSound.start();
                        }
                    }
                }
            }
        }
    }

    /**
     * 登陆系统
     */
    public void sendLoginPackage() {
        // 登陆验证
        if (SymeZaUtil.userModel == null || StringUtil.isEmpty(SymeZaUtil.userModel.getKey())) {
            if (SymeZaUtil.isDebug) {
                Log.i(TAG, "Usermodel is null or key is null");
            }
        } else {
            // Login state is reset before sending. socketStatic must be non-null here; this is
            // called from onConnect and from the retry branches of the login reply.
            isLogining = true;
            isLogined = false;
            JSONObject o = new JSONObject();
            try {
                String key = SymeZaUtil.userModel.getKey();
                // On a fresh object accumulate behaves like put; the payload is the key and the
                // user type as a string in signType.
                o.accumulate("key", key);
                o.accumulate("signType", String.valueOf(SymeZaUtil.userModel.getUserType()));
                socketStatic.emit("login", o);
            } catch (JSONException ee) {
                Log.e(TAG, "socket connect error : " + ee.getMessage());
                socketStatic.disconnect();
            }
        }
    }

    /**
     * 停止服务
     */
    public void endService() {
        // Disconnects the socket and clears the logged-in flag; socketStatic itself is cleared
        // only in onDisconnect and onError.
        if (socketStatic != null) {
            socketStatic.disconnect();
        }
        isLogined = false;
    }

    /**
     * 系统服务启动时所有需要做的事情
     */
    @Override
    public void onCreate() {
        // Order matters: the receiver is registered, then the shared notification is built, then
        // connection starts, so the notification exists before any push is handled.
        if (SymeZaUtil.isDebug) {
            Log.v(TAG, "CoreService Started.");
        }
        CoreServiceIsAlive = true;
        if (mReconnectListener == null) {
            IntentFilter mIntentFilter = new IntentFilter();
            mIntentFilter.addAction(RE_CONNECT_SOCKET_BROADCAST);
            mIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            mReconnectListener = new ReconnectSocketListener();
            // Registered with the socketevent permission, so only broadcasters that hold it are
            // delivered.
            registerReceiver(mReconnectListener, mIntentFilter, "com.symeza.symeza.cn_gy_10092.socketevent", null);
        }
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new Notification();
        notification.icon = R.drawable.icon_notification;
        // FLAG_AUTO_CANCEL removes a notification when it is tapped; the flag is kept on the
        // shared object for all ids.
        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
        startService();
    }

    /**
     * 判断页面相对于服务的状态
     * 
     * @param type
     * @return
     */
    private int progressStatus(String type) {
        // Returns the CONTENT_STATUS static of the screen tied to the event type, defaulting to
        // Content's for unlisted types; the callers compare it with the STATUS constants.
        int flag = Content.CONTENT_STATUS;
        if ("NEW_REAL_TIME_DRIVER".equals(type) || "NEW_REAL_TIME_RIDER".equals(type) || "NEW_REAL_TIME_TAXI".equals(type)
                || "NEW_RIDE_CALL".equals(type)) {
            flag = Content.CONTENT_STATUS;
        } else if ("NEW_RESERVE".equals(type)) {
            flag = OrderTaxiForDriverOrderListActivity.CONTENT_STATUS;
        } else if ("RESERVE_TASK_CREATED".equals(type)) {
            flag = AppointCallCarActivity.CONTENT_STATUS;
        } else if ("RESERVE_TASK_CANCELED".equals(type)) {
            // For a canceled reservation, user type 2 reads the driver order list status and other
            // types read the appointment screen status.
            if (2 == SymeZaUtil.userModel.getUserType()) {
                flag = OrderTaxiForDriverOrderListActivity.CONTENT_STATUS;
            } else {
                flag = AppointCallCarActivity.CONTENT_STATUS;
            }
        } else if ("DELIVERY_TASK_ACCEPTED".equals(type)) {
            flag = RealTimeRiderWaitingGrabedMapActivity.CONTENT_STATUS;
        }
        return flag;
    }

    /**
     * 启动服务
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (SymeZaUtil.isDebug) {
            Log.i(TAG, "CoreService onStartCommand");
        }
        // START_STICKY asks the system to recreate the service after it is killed, and the new
        // instance's onCreate reconnects.
        CoreServiceIsAlive = true;
        return START_STICKY;
    }

    /**
     * 停止服务时要做的一些事情
     */
    @Override
    public void onDestroy() {
        // The receiver is unregistered first so no reconnect request arrives during teardown, then
        // the socket is closed, and then the wake lock, keyguard and players are released.
        if (mReconnectListener != null) {
            unregisterReceiver(mReconnectListener);
            mReconnectListener = null;
        }
        CoreServiceIsAlive = false;
        endService();
        if (mWakeLock != null) {
            mWakeLock.release();
        }
        if (mKeyguardLock != null) {
            // Restores the keyguard that the push handlers disabled.
            mKeyguardLock.reenableKeyguard();
        }
        // Every lazily created player is released; entries that were never created are null and
        // are skipped.
        for (MediaPlayer player : new MediaPlayer[] { locationUpdateFailedSound, newCallSoundForDriver, newCallSoundForRider, newDriverSound,
                newTaxiSound, newRiderSound, v2RiderReserveSound, v2DriverRobSound, v2RiderCancelSound, v2DriverCancelSound,
                mV2NewDispatchSound, mTaskCanceledSound }) {
            if (player != null) {
                player.release();
            }
        }
        if (SymeZaUtil.isDebug) {
            Log.v(TAG, "CoreService Ended.");
        }
    }

    /**
     * Lets in-process clients that bind get the service instance and call methods such as
     * sendMessage directly.
     */
    public class CoreServiceBinder extends Binder {
        public CoreService getService() {
            return CoreService.this;
        }
    }

    private final IBinder mBinder = new CoreServiceBinder();

    /**
     * Every bind receives the same binder instance.
     */
    public IBinder onBind(Intent t) {
        return mBinder;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onDisconnect() {
        if (SymeZaUtil.isDebug) {
            Log.e(TAG, "Socket disconnect!!!");
        }
        // Clears all connection state and the wake lock, then lets changeSocketUrl decide whether
        // to switch servers and reconnect.
        isLogining = false;
        isLogined = false;
        socketStatic = null;
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
        changeSocketUrl();
    }

    @Override
    public void onError(SocketIOException socketIOException) {
        // Handled like a disconnect: state is cleared, the wake lock is released, and
        // changeSocketUrl may switch servers.
        Log.e(TAG, "socket connect error : " + socketIOException.getMessage() + ", socket : " + socketStatic);
        isLogined = false;
        socketStatic = null;
        isLogining = false;
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
        changeSocketUrl();
    }

    /**
     * Switches servers only for an attempt that never connected and failed within seven seconds.
     * For example, with an attempt at t=0, an error at t=3000 ms switches the URL and reconnects,
     * while an error at t=9000 ms leaves the socket down until startService or a reconnect
     * broadcast.
     */
    private void changeSocketUrl() {
        // 如果在7秒之内socket还没连上就断开了，则换一台socket服务器重连
        if (!mSocketIsDisConnected && !mCanConnect) {
            // Setting this first makes a second callback for the same attempt return here without
            // action; connectSocket clears it for the next attempt.
            mSocketIsDisConnected = true;
            // The switch also requires SymeZaUtil.couldChangeSocketUrl to allow it.
            if (new Date().getTime() - mConnectTime < CONNECT_DISCONNECT_GAP_TIME && SymeZaUtil.couldChangeSocketUrl()) {
                // 改变socket链接的服务器
                SymeZaUtil.changeSocketUrl();
                connectSocket();
            }
        }
    }

    /**
     * Handles the two registered actions: a reconnect request starts connectSocket, and screen-off
     * re-enables the keyguard that the push handlers disabled, if one was ever created.
     */
    private class ReconnectSocketListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SymeZaUtil.isDebug) {
                Log.i(TAG, "receieve reconnect socket broadcast");
            }
            if (intent != null) {
                String action = intent.getAction();
                if (RE_CONNECT_SOCKET_BROADCAST.equals(action)) {
                    connectSocket();
                } else if (Intent.ACTION_SCREEN_OFF.equals(action) && mKeyguardLock != null) {
                    mKeyguardLock.reenableKeyguard();
                }
            }
        }
    }
}
