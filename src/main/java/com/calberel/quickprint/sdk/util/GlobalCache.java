package com.calberel.quickprint.sdk.util;

/**
 * This is GlobalCache class for storing bucketname,secretkey get and put

 */

public class GlobalCache {

    /** instance of GlobalCache class */
    private static GlobalCache instance = null;

    /** String variable of bucketName */
    String bucketName;

    /** String variable of getAccessKey */
    String getAccessKey;

    /** String variable of putAccessKey */
    String putAccessKey;

    /** String variable of getSecretKey */
    String getSecretKey;

    /** String variable of putSecretKey */
    String putSecretKey;

    /** String variable of appVersion */
    String appVersion;

    /**
     * 
     * This method called at usage point of this class
     * 
     * @return instance of this class GlobalCache
     */
    public static GlobalCache getInstance() {
        // Created on the first call, and every later call returns this same object, so a value set
        // by any caller is seen by all.
        if (instance == null) {
            instance = new GlobalCache();
        }
        return instance;
    }

    /**
     * This method gets BucketName
     * 
     * @return bucketName
     */
    public String getBucketName() {
        // Returns null until setBucketName is called, because the fields start unset.
        return bucketName;
    }

    /**
     * this method sets bucketanme
     * 
     * @param bucketName
     */
    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    /**
     * This method gets appversion
     * 
     * @return appVersion
     */
    public String getAppVersion() {
        return appVersion;
    }

    /**
     * This method sets appversion
     * 
     * @param appVersion
     */
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * This method gets getYourApp_AccessKeyID
     * 
     * @return getAccessKey
     */
    public String getGetAccessKey() {
        // Kept apart from putAccessKey; each getter returns only the value last given to its own
        // setter, with no fallback to the other key.
        return getAccessKey;
    }

    /**
     * This method sets getYourApp_AccessKeyID
     * 
     * @param getAccessKey
     */
    public void setGetAccessKey(String getAccessKey) {
        // Stored as given with no check, so null or blank values pass through unchanged.
        this.getAccessKey = getAccessKey;
    }

    /**
     * This method gets putYourApp_AccessKeyID
     * 
     * @return putAccessKey
     */
    public String getPutAccessKey() {
        return putAccessKey;
    }

    /**
     * This method sets putYourApp_AccessKeyID
     * 
     * @param putAccessKey
     */
    public void setPutAccessKey(String putAccessKey) {
        this.putAccessKey = putAccessKey;
    }

    /**
     * This method gets getYourApp_SecretKeyID
     * 
     * @return getSecretKey
     */
    public String getGetSecretKey() {
        return getSecretKey;
    }

    /**
     * This method sets getYourApp_SecretKeyID
     * 
     * @param getSecretKey
     */
    public void setGetSecretKey(String getSecretKey) {
        // Setting a secret key leaves its matching access key untouched, so callers must set both
        // values of a pair themselves.
        this.getSecretKey = getSecretKey;
    }

    /**
     * This method gets putYourApp_SecretKeyID
     * 
     * @return putSecretKey
     */
    public String getPutSecretKey() {
        return putSecretKey;
    }

    /**
     * This method sets putYourApp_SecretKeyID
     * 
     * @param putSecretKey
     */
    public void setPutSecretKey(String putSecretKey) {
        this.putSecretKey = putSecretKey;
    }

}
