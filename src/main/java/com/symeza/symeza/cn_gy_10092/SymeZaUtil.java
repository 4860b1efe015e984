/*
 * Process-wide static state that the service and screens share: a debug flag, the signed-in user,
 * and an ordered list of push server URLs with the URL in use as a cursor into it for failover.
 */
package com.symeza.symeza.cn_gy_10092;

import java.util.Arrays;

import com.symeza.symeza.cn_gy_10092.model.UserModel;

public class SymeZaUtil {

    public static boolean isDebug = false;
    public static UserModel userModel = null;
    // the push servers, tried in this order: by default the stand-in server on this machine
    public static String[] socketUrls = { "http://127.0.0.1:3000" };
    /**
     * Starts at the first entry; reassigning socketUrls later does not move it, which is why the
     * tests always set both.
     */
    public static String socketUrl = socketUrls[0];

    public static double stringToDouble(String value) {
        return Double.parseDouble(value);
    }

    /**
     * True while the current URL is not the last one. With two URLs and socketUrl at index 0, the
     * check 0 < 1 holds; at index 1 it does not.
     */
    public static boolean couldChangeSocketUrl() {
        return Arrays.asList(socketUrls).indexOf(socketUrl) < socketUrls.length - 1;
    }

    public static void changeSocketUrl() {
        socketUrl = socketUrls[Arrays.asList(socketUrls).indexOf(socketUrl) + 1];
    }
}
