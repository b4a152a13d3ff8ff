/*
 * Bean-style holder for a device status reply: a result and a command id, a nested capability
 * block, and int and string settings such as volumes, battery, SD card space, time zone and
 * firmware version. Every field is private with one plain getter and setter, and nothing validates
 * or derives values. Unset ints read 0, and unset strings and the capability block read null, so a
 * stored 0 cannot be told apart from a missing value.
 */
package com.rallaria.linkbell.sdk.model;

public class TestModel {

    /**
     * result and cmdId sit beside the settings in the same object rather than in a separate
     * envelope.
     */
    private int result;
    private int cmdId;
    /**
     * Null until setCapability runs, so callers must check it before reading the nested fields.
     */
    private CapabilityBean capability;
    /**
     * lum and the flag-like fields such as needReduceDtim and ledSwitch are plain ints, not
     * booleans, so any int value can be stored.
     */
    private int lum;
    private int needReduceDtim;
    private int disableChargingBlink;
    private int ledSwitch;
    /**
     * micVolume, ringVolume and talkVol are independent ints with no range check in this class.
     */
    private int micVolume;
    private int ringVolume;
    private int audioSwitchRing;
    /**
     * batType and batPercent are set separately, and batPercent is not limited to 0 to 100 here.
     */
    private int batType;
    private int removeAlarm;
    /**
     * CapabilityBean has its own supportCW2015; the two are separate fields and no code here keeps
     * them equal.
     */
    private int supportCW2015;
    private int talkVol;
    private int recordMode;
    private int estimateRecordDays;
    /**
     * SD sizes are whole megabytes held as int, and nothing checks that the free size stays at or
     * below the total.
     */
    private int sdFreeMB;
    private int sdTotalMB;
    private int langCode;
    private int timeDst;
    private int powerFreq;
    private int batPercent;
    /**
     * timeZone and timeDst are raw ints; no unit or range is enforced here.
     */
    private int timeZone;
    private String productName;
    private String modelName;
    /**
     * The firmware version appears twice, as a display name and as an int code, and the two are
     * set independently.
     */
    private String versionName;
    private int versionCode;

    /**
     * The accessors below are plain field reads and writes, in no particular field order.
     */
    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public int getPowerFreq() {
        return powerFreq;
    }

    public void setPowerFreq(int powerFreq) {
        this.powerFreq = powerFreq;
    }

    public int getBatPercent() {
        return batPercent;
    }

    public void setBatPercent(int batPercent) {
        this.batPercent = batPercent;
    }

    public int getSupportCW2015() {
        return supportCW2015;
    }

    public void setSupportCW2015(int supportCW2015) {
        this.supportCW2015 = supportCW2015;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
    }

    public int getTimeDst() {
        return timeDst;
    }

    public void setTimeDst(int timeDst) {
        this.timeDst = timeDst;
    }

    public int getLangCode() {
        return langCode;
    }

    public void setLangCode(int langCode) {
        this.langCode = langCode;
    }

    public int getSdTotalMB() {
        return sdTotalMB;
    }

    public void setSdTotalMB(int sdTotalMB) {
        this.sdTotalMB = sdTotalMB;
    }

    public int getSdFreeMB() {
        return sdFreeMB;
    }

    public void setSdFreeMB(int sdFreeMB) {
        this.sdFreeMB = sdFreeMB;
    }

    public int getEstimateRecordDays() {
        return estimateRecordDays;
    }

    public void setEstimateRecordDays(int estimateRecordDays) {
        this.estimateRecordDays = estimateRecordDays;
    }

    public int getRecordMode() {
        return recordMode;
    }

    public void setRecordMode(int recordMode) {
        this.recordMode = recordMode;
    }

    public int getTalkVol() {
        return talkVol;
    }

    public void setTalkVol(int talkVol) {
        this.talkVol = talkVol;
    }

    public int getRemoveAlarm() {
        return removeAlarm;
    }

    public void setRemoveAlarm(int removeAlarm) {
        this.removeAlarm = removeAlarm;
    }

    public int getBatType() {
        return batType;
    }

    public void setBatType(int batType) {
        this.batType = batType;
    }

    public int getAudioSwitchRing() {
        return audioSwitchRing;
    }

    public void setAudioSwitchRing(int audioSwitchRing) {
        this.audioSwitchRing = audioSwitchRing;
    }

    public int getRingVolume() {
        return ringVolume;
    }

    public void setRingVolume(int ringVolume) {
        this.ringVolume = ringVolume;
    }

    public int getMicVolume() {
        return micVolume;
    }

    public void setMicVolume(int micVolume) {
        this.micVolume = micVolume;
    }

    public int getLedSwitch() {
        return ledSwitch;
    }

    public void setLedSwitch(int ledSwitch) {
        this.ledSwitch = ledSwitch;
    }

    public int getDisableChargingBlink() {
        return disableChargingBlink;
    }

    public void setDisableChargingBlink(int disableChargingBlink) {
        this.disableChargingBlink = disableChargingBlink;
    }

    public int getNeedReduceDtim() {
        return needReduceDtim;
    }

    public void setNeedReduceDtim(int needReduceDtim) {
        this.needReduceDtim = needReduceDtim;
    }

    public int getLum() {
        return lum;
    }

    public void setLum(int lum) {
        this.lum = lum;
    }

    public CapabilityBean getCapability() {
        return capability;
    }

    public void setCapability(CapabilityBean capability) {
        this.capability = capability;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getCmdId() {
        return cmdId;
    }

    public void setCmdId(int cmdId) {
        this.cmdId = cmdId;
    }

    /**
     * Static nested, so it can be created and filled without a TestModel instance and then
     * attached with setCapability.
     */
    public static class CapabilityBean {

        /**
         * A platform string plus int flags; as in the outer class, unset ints read 0.
         */
        private String platform;
        private int devType;
        private int dualPir;
        private int supportCW2015;
        private int audioSampeRate;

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

        /**
         * The accessor names keep the field's spelling, so bean property tools see the property as
         * audioSampeRate.
         */
        public int getAudioSampeRate() {
            return audioSampeRate;
        }

        public void setAudioSampeRate(int audioSampeRate) {
            this.audioSampeRate = audioSampeRate;
        }
    }
}
