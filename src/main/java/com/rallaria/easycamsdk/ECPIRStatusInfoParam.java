/*
 * Holds the left and right PIR status that ECGetPIRStatusCommand fills from leftPIR and rightPIR;
 * both read -1 until set.
 */
package com.rallaria.easycamsdk;

public class ECPIRStatusInfoParam
{
	public int getLeftPIRStatus() { return mLeftPIRStatus; }
	public void setLeftPIRStatus(int pirStatus) { this.mLeftPIRStatus = pirStatus; }

	public int getRightPIRStatus() { return mRightPIRStatus; }
	public void setRightPIRStatus(int pirStatus) { this.mRightPIRStatus = pirStatus; }

	private int mLeftPIRStatus = -1;
	private int mRightPIRStatus = -1;
}
