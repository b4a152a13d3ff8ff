/*
 * Holds one start result code, which reads -1 until set.
 */
package com.rallaria.easycamsdk;

public class ECPIRDataParam
{

	public int getStartRet() { return mStartRet; }
	public void setStartRet(int startRet) { this.mStartRet = startRet; }

	private int mStartRet = -1;
}
