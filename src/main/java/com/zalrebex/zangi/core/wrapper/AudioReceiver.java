/*
 * Reads received audio and its sample rate from ZangiWrapper; finalize calls NativeHandle's
 * release.
 */
package com.zalrebex.zangi.core.wrapper;

public class AudioReceiver extends NativeHandle {
	

	public AudioReceiver() {
		
	}
	
	@Override
	protected void finalize() {
		release();
	}
	
	
	public int getAudioRate() {
		return ZangiWrapper.getAudioRate();
	}
	
	public final int readAudio(byte[] data, int size) {
		return ZangiWrapper.getAudio(data, size);
	}
	
}
