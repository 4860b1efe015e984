/*
 * Plain holder for the signed-in user, kept in SymeZaUtil.userModel. It holds a key and a user
 * type given at construction, the current and previously sent coordinates, and three string fields
 * that describe the current trip task.
 */
package com.symeza.symeza.cn_gy_10092.model;

public class UserModel {

    /**
     * The constructor accepts any value here, including null; SocketJobsTest sees this set to ""
     * when the server reports the user as unlogged.
     */
    private String key;
    /**
     * Set only by the constructor, since there is no setter.
     */
    private int userType;// 2: driver
    /**
     * The doubles default to 0.0, so a position that was never set reads as 0,0.
     */
    private double myLatitude;
    private double myLongitude;
    /**
     * Copies of the last position sent; SocketJobsTest finds them equal to the current position
     * once the location update is answered.
     */
    private double myOldLatitude;
    private double myOldLongitude;
    /**
     * These are strings even when they hold numbers: after TASK_FINISHED with associateID 220375,
     * the tests read "220375", type "1" and status "5".
     */
    private String v2TaskID;
    private String v2TaskType;
    private String v2TaskStatus;

    public UserModel(String key, int userType) {
        this.key = key;
        this.userType = userType;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getUserType() {
        return userType;
    }

    public double getMyLatitude() {
        return myLatitude;
    }

    public void setMyLatitude(double myLatitude) {
        this.myLatitude = myLatitude;
    }

    public double getMyLongitude() {
        return myLongitude;
    }

    public void setMyLongitude(double myLongitude) {
        this.myLongitude = myLongitude;
    }

    public double getMyOldLatitude() {
        return myOldLatitude;
    }

    public void setMyOldLatitude(double myOldLatitude) {
        this.myOldLatitude = myOldLatitude;
    }

    public double getMyOldLongitude() {
        return myOldLongitude;
    }

    public void setMyOldLongitude(double myOldLongitude) {
        this.myOldLongitude = myOldLongitude;
    }

    public String getV2TaskID() {
        return v2TaskID;
    }

    public void setV2TaskID(String v2TaskID) {
        this.v2TaskID = v2TaskID;
    }

    public String getV2TaskType() {
        return v2TaskType;
    }

    public void setV2TaskType(String v2TaskType) {
        this.v2TaskType = v2TaskType;
    }

    public String getV2TaskStatus() {
        return v2TaskStatus;
    }

    public void setV2TaskStatus(String v2TaskStatus) {
        this.v2TaskStatus = v2TaskStatus;
    }

    /**
     * Drops the three task fields together, leaving the state PushNoticeTest expects after
     * TASK_CANCELED; the key and the position are kept.
     */
    public void clearV2Status() {
        v2TaskID = null;
        v2TaskType = null;
        v2TaskStatus = null;
    }
}
