/*
 * Carries the result code and log lines of a remote log query; the list is created once and grows
 * through addLogToList.
 */
package com.rallaria.easycamsdk;

import java.util.ArrayList;
import java.util.List;

/**
 * P2P命令查询远程日志列表的输入输出参数
 */
public class ECRemoteLogListParam {

    /**
     * Stays 0 until setResult, since the constructor leaves it.
     */
    private int mResult; // 查询命令结果
    private ArrayList<String> mLogList;// 查询命令的日志列表
    
    public ECRemoteLogListParam() {
        mLogList = new ArrayList<String>();
    }

    public int getResult() {
        return mResult;
    }

    public void setResult(int result) {
        this.mResult = result;
    }

    public List<String> getLogList() {
        return mLogList;
    }

    public void addLogToList(String log) {
        mLogList.add(log);
    }
}
