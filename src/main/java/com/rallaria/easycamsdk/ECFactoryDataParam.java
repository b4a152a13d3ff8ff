/*
 * Carries factory data (P2P account and password, key and license) to the device, and holds the
 * result code written back from the device's reply; the three static codes name the values that
 * result can take.
 */
package com.rallaria.easycamsdk;

public class ECFactoryDataParam {

    public static int FACTORY_DATA_SET_RESULT_FAIL_FORBIDDEN = -1;
    public static int FACTORY_DATA_SET_RESULT_FAIL_CHECK_FAIL = -2;
    public static int FACTORY_DATA_SET_RESULT_SUCCESS = 0;

    private String mP2PUid; // P2P账号
    private String mP2PPwd; // P2P密码

    private String mWiPNKey; // WiPN账号
    private String mLicense; // LICENSE
    /**
     * Stays at the check-fail code -2 until setResult is called, so a reply with no content leaves
     * the caller reading failure.
     */
    private int mResult = FACTORY_DATA_SET_RESULT_FAIL_CHECK_FAIL;//默认检测失败

    public String getP2PUid() {
        return mP2PUid;
    }

    public void setP2PUid(String mP2PUid) {
        this.mP2PUid = mP2PUid;
    }

    public String getP2PPwd() {
        return mP2PPwd;
    }

    public void setP2PPwd(String mP2PPwd) {
        this.mP2PPwd = mP2PPwd;
    }

    public String getWiPNKey() {
        return mWiPNKey;
    }

    public void setWiPNKey(String mWiPNKey) {
        this.mWiPNKey = mWiPNKey;
    }

    public String getLicense() {
        return mLicense;
    }

    public void setLicense(String mLicense) {
        this.mLicense = mLicense;
    }

    public void setResult(int result) {
        this.mResult = result;
    }

    public int getResult() {
        return mResult;
    }
}
