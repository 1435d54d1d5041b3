/*
 * Immutable snapshot of one cached row of the location table, built by
 * LocationUtils.getLocationInfo; the user mark is null when the host app never set one.
 */
package com.peldavik.cloud.location;

public class LocationInfo {
    private final String mLocation;
    private final String mUserMark;
    /**
     * Ordinal of a PhoneType, as LocationUtils.getPhoneTypeID stores it.
     */
    private final int mPhoneType;
    /**
     * 1 for ONLINE and 0 for OFFLINE.
     */
    private final int mEngineType;
    private final long mUpdateTime;

    public LocationInfo(String location, String userMark, int phoneType, int engineType,
                        long updateTime) {
        mLocation = location;
        mUserMark = userMark;
        mPhoneType = phoneType;
        mEngineType = engineType;
        mUpdateTime = updateTime;
    }

    public String getLocation() {
        return mLocation;
    }

    public String getUserMark() {
        return mUserMark;
    }

    public int getPhoneType() {
        return mPhoneType;
    }

    public int getEngineType() {
        return mEngineType;
    }

    public long getUpdateTime() {
        return mUpdateTime;
    }
}
