/*
 * Holds the single lock value that ECOpenLockCommand sends as "lock".
 */
package com.rallaria.easycamsdk;

public class ECOpenLockParam
{

	public int getLock() {
		return mLock;
	}

	public void setLock(int lock) {
		this.mLock = lock;
	}

	int mLock;
}
