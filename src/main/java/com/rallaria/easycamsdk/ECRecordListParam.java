/*
 * Holds the inputs and outputs of a recording-list query. The inputs are the MAC, date and page to
 * ask for; the outputs are the result code, record names and total count returned. The int fields
 * start at -1 to mark them unset, and the list starts empty.
 */
package com.rallaria.easycamsdk;

import java.util.ArrayList;
import java.util.List;

/**
 * P2P命令查询录像列表的输入输出参数
 */
public class ECRecordListParam {
    public static final int CMDRET_TF_NON_EXISTENT = -1;// TF不存在
    public static final int CMDRET_TF_FORMAT_ERROR = -8;// TF格式错误
    
    // 查询录像列表的输入参数
    private String mMac; // P2P设备mac
    private int mYear; // 年
    private int mMonth; // 月
    private int mDay; // 日
    private int mPage; // 指定查询的页号

    // 查询录像列表的输出参数
    private int mResult; // 查询命令的结果
    private ArrayList<String> mRecordList;// 查询命令的录像结果
    private int mTotalNum; // 查询到的总数量
    
    public ECRecordListParam() {
        mRecordList = new ArrayList<String>();
        mYear = -1;
        mMonth = -1;
        mDay = -1;// 未设置的参数为-1
        mPage = -1;
        mResult = -1;
        mTotalNum = -1;
    }
    
    public String getmMac() {
        return mMac;
    }

    public void setmMac(String mac) {
        this.mMac = mac;
    }

    public int getYear() {
        return mYear;
    }

    public void setYear(int year) {
        this.mYear = year;
    }

    public int getMonth() {
        return mMonth;
    }

    public void setMonth(int month) {
        this.mMonth = month;
    }

    public int getDay() {
        return mDay;
    }

    public void setDay(int day) {
        this.mDay = day;
    }

    public int getPage() {
        return mPage;
    }

    public void setPage(int page) {
        this.mPage = page;
    }

    public int getResult() {
        return mResult;
    }

    public void setResult(int result) {
        this.mResult = result;
    }

    /**
     * Returns the internal list itself, so later adds and clears show through it and changes by
     * the caller alter this param.
     */
    public List<String> getRecordList() {
        return mRecordList;
    }

    /**
     * Appends in call order without rejecting null or duplicates.
     */
    public void addRecordToList(String record) {
        mRecordList.add(record);
    }

    /**
     * Empties only the list; mResult and mTotalNum keep their values.
     */
    public void clearRecordList() {
        mRecordList.clear();
    }

    public int getTotalNum() {
        return mTotalNum;
    }

    public void setTotalNum(int totalNum) {
        this.mTotalNum = totalNum;
    }
}
