/*
 * Singleton wrapper over native methods from the faac library, which is loaded once when the class
 * initializes; a load failure is only logged, so later native calls throw UnsatisfiedLinkError.
 */
package com.rallaria.easycamsdk;

import android.util.Log;

public class AACDecoder {
	private static AACDecoder instance;
	
	static {
		try {
			System.loadLibrary("faac");
		} catch (UnsatisfiedLinkError e) {
			Log.e("LinkBell", "Load libfaac.so fail:" + e.getMessage());
		}
	}
	
	public static AACDecoder getInstance() {
		if (instance == null) {
			instance = new AACDecoder();
		}
		
		return instance;
	}
	
	public native int init(int sampleRate, int nChannels);
	
	public native int encode(byte[] pcm, int pcmLen, byte[] aac);
	
	public native int deinit();
}
