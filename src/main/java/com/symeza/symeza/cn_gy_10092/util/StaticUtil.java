/*
 * Process-wide statics that are set when location-update answers arrive, as SocketJobsTest checks.
 */
package com.symeza.symeza.cn_gy_10092.util;

public class StaticUtil {

    public static long lastTimeForUpdateLocationError = 0l;
    public static int update_location_error_sound_played_count = 0;
}
