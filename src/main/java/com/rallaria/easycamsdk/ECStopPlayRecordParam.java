/*
 * Holds one macDev string, returned to onCommandSuccess but not sent.
 */
package com.rallaria.easycamsdk;

public class ECStopPlayRecordParam
{	
	private String macDev;

	public String getMacDev() {
		return macDev;
	}

	public void setMacDev(String macDev) {
		this.macDev = macDev;
	}
	
}
