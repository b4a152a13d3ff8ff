/*
 * Holds one result code, set to 0 on every matching stop-download reply.
 */
package com.rallaria.easycamsdk;

public class ECStopFileDownloadParam
{
	private int mResult;

	public int getResult() {
		return mResult;
	}

	public void setResult(int mResult) {
		this.mResult = mResult;
	}
	
	
}
