/*
 * Holds device settings and status: ECDevInfoGetCommand fills it from a reply, and
 * ECDevInfoSetCommand reads it to build a request. Most int fields start at -1, which the set
 * command treats as unset and leaves out of its JSON, so a caller sets only what should change.
 * Firmware version, record days and SD sizes start at 0 and are never read by the set command. The
 * capability block is filled only from the get reply.
 */
package com.rallaria.easycamsdk;

public class ECDevInfoParam {
    private String mFWVerName;
    private int mFWVerCode;
    private String mProductName;
    private String mModelName;
    private int mPwrFreq = -1;
    private int mBatPercent = -1;
    /**
     * Sent as utcTime by the set command, but the get parse never fills it, so it stays -1 unless
     * its setter is called.
     */
    private int mUtcTimeSec = -1;
    private int mTimeZone = -1;
    /**
     * Optional in the get reply; it stays at its prior value when timeDst is omitted.
     */
    private int mTimeDst = -1;
    /**
     * The get reply supplies this as langCode, while the set command writes it as lang_code; the
     * LANGUAGE_CODE_ constants name the values.
     */
    private int mLangCode = -1;
    /**
     * Starts at 0 rather than -1 and is filled from a required get key; ECDevInfoSetCommand does
     * not send it.
     */
    private int mEstimateRecordDays;
    private int mSdTotalMB;
    private int mSdFreeMB;
    private int mRecordMode = -1;
    private int mTalkVol = -1;
    private int mRemoveAlarmEnable = -1;
    private int mBatType = -1;
    private int mDisableChargingBlink = -1;
    /**
     * Travels under the ledSwitch key in both directions.
     */
    private int mIndicatorEnable = -1;
    private int mRingVolume = -1;
    private int mMicVolume = -1;
    /**
     * Filled from the top-level supportCW2015 key; CapabilityBean keeps its own separate copy.
     */
    private int mSupportCW2015 = -1;
    /**
     * Null until a get reply includes a capability object.
     */
    private CapabilityBean capability;
    /**
     * SD_CARD_TYPE_ERROR names the value 1; -1 means no reply has carried sdCardFormatErr.
     */
    private int sdCardFormatErr = -1;
    public static final int SD_CARD_TYPE_ERROR = 1;

    public int getSdCardFormatErr() {
        return sdCardFormatErr;
    }

    public void setSdCardFormatErr(int sdCardFormatErr) {
        this.sdCardFormatErr = sdCardFormatErr;
    }

    /**
     * A new instance is built for each get reply that has a capability object; fields it lacks
     * stay at Java's 0 or null defaults.
     */
    public static class CapabilityBean {
        private String platform;
        private int devType;
        private int dualPir;
        private int supportCW2015;
        /**
         * ECDevInfoGetCommand does not fill this, so it stays 0 unless its setter is called.
         */
        private int audioSampeRate;
        /**
         * Optional in the reply, so 0 can mean either absent or a reported 0.
         */
        private int ledType;

        public int getLedType() {
            return ledType;
        }

        public void setLedType(int ledType) {
            this.ledType = ledType;
        }

        public String getPlatform() {
            return platform;
        }

        public void setPlatform(String platform) {
            this.platform = platform;
        }

        public int getDevType() {
            return devType;
        }

        public void setDevType(int devType) {
            this.devType = devType;
        }

        public int getDualPir() {
            return dualPir;
        }

        public void setDualPir(int dualPir) {
            this.dualPir = dualPir;
        }

        public int getSupportCW2015() {
            return supportCW2015;
        }

        public void setSupportCW2015(int supportCW2015) {
            this.supportCW2015 = supportCW2015;
        }

        public int getAudioSampeRate() {
            return audioSampeRate;
        }

        public void setAudioSampeRate(int audioSampeRate) {
            this.audioSampeRate = audioSampeRate;
        }
    }

    /**
     * Values for the batType key, which is both read from the get reply and sent by the set
     * command.
     */
    public static final int BAT_TYPE_OLD = 0;
    public static final int BAT_TYPE_NEW = 1;

    /**
     * Values for the powerFreq key; note the order, where 0 selects 60 Hz and 1 selects 50 Hz.
     */
    public static final int POWER_FREQ_60HZ = 0;
    public static final int POWER_FREQ_50HZ = 1;

    public static final int LANGUAGE_CODE_US = 0;
    public static final int LANGUAGE_CODE_CN_SIMPLE = 1;
    public static final int LANGUAGE_CODE_DE = 2;
    public static final int LANGUAGE_CODE_FR = 3;
    public static final int LANGUAGE_CODE_HE = 4;

    public static final int LEDTYPE = 1;

    public String getFWVerName() {
        return mFWVerName;
    }

    public void setFWVerName(String fwVerName) {
        mFWVerName = fwVerName;
    }

    public int getFWVerCode() {
        return mFWVerCode;
    }

    public void setFWVerCode(int fwVerCode) {
        mFWVerCode = fwVerCode;
    }

    public String getProductName() {
        return mProductName;
    }

    public void setProductName(String productName) {
        this.mProductName = productName;
    }

    public String getModelName() {
        return mModelName;
    }

    public void setModelName(String modelName) {
        this.mModelName = modelName;
    }

    public int getPwrFreq() {
        return mPwrFreq;
    }

    public void setPwrFreq(int freq) {
        this.mPwrFreq = freq;
    }

    public int getBatPercent() {
        return mBatPercent;
    }

    public void setBatPercent(int percent) {
        this.mBatPercent = percent;
    }

    public int getUtcTimeSec() {
        return mUtcTimeSec;
    }

    public void setUtcTimeSec(int time) {
        this.mUtcTimeSec = time;
    }

    public int getTimeZone() {
        return mTimeZone;
    }

    public void setTimeZone(int timeZone) {
        this.mTimeZone = timeZone;
    }

    public int getTimeDst() {
        return mTimeDst;
    }

    public void setTimeDst(int timeDst) {
        this.mTimeDst = timeDst;
    }

    public int getLangCode() {
        return mLangCode;
    }

    public void setLangCode(int langCode) {
        this.mLangCode = langCode;
    }

    public int getSdTotalMB() {
        return mSdTotalMB;
    }

    public void setSdTotalMB(int sdTotalMB) {
        this.mSdTotalMB = sdTotalMB;
    }

    public int getSdFreeMB() {
        return mSdFreeMB;
    }

    public void setSdFreeMB(int sdFreeMB) {
        this.mSdFreeMB = sdFreeMB;
    }

    public int getEstimateRecordDays() {
        return mEstimateRecordDays;
    }

    public void setEstimateRecordDays(int estimateRecordDays) {
        this.mEstimateRecordDays = estimateRecordDays;
    }

    public int getRecordMode() {
        return mRecordMode;
    }

    public void setRecordMode(int recordMode) {
        this.mRecordMode = recordMode;
    }

    public int getTalkVol() {
        return mTalkVol;
    }

    public void setTalkVol(int talkVol) {
        this.mTalkVol = talkVol;
    }

    public int getRemoveAlarmEnable() {
        return mRemoveAlarmEnable;
    }

    public void setRemoveAlarmEnable(int removeAlarmEnable) {
        this.mRemoveAlarmEnable = removeAlarmEnable;
    }

    public int getBatType() {
        return mBatType;
    }

    public void setBatType(int batType) {
        this.mBatType = batType;
    }

    public int getDisableChargingBlink() {
        return mDisableChargingBlink;
    }

    public void setDisableChargingBlink(int disableChargingBlink) {
        this.mDisableChargingBlink = disableChargingBlink;
    }

    public int getIndicatorEnable() {
        return mIndicatorEnable;
    }

    public void setIndicatorEnable(int indicatorEnable) {
        this.mIndicatorEnable = indicatorEnable;
    }

    public int getRingVolume() {
        return mRingVolume;
    }

    public void setRingVolume(int ringVolume) {
        this.mRingVolume = ringVolume;
    }

    public int getMicVolume() {
        return mMicVolume;
    }

    public void setMicVolume(int micVolume) {
        this.mMicVolume = micVolume;
    }

    public int getSupportCW2015() {
        return mSupportCW2015;
    }

    public void setSupportCW2015(int supportCW2015) {
        this.mSupportCW2015 = supportCW2015;
    }

    public CapabilityBean getCapability() {
        return capability;
    }

    public void setCapability(CapabilityBean capability) {
        this.capability = capability;
    }


}
