/*
 * Passes outgoing audio, sample-rate queries and audio-process setup and teardown straight to
 * ZangiWrapper, returning its results; this finalize override skips NativeHandle's release.
 */
package com.zalrebex.zangi.core.wrapper;

public class AudioSender extends NativeHandle {
	

	public AudioSender() {
	}
	
	@Override
	protected void finalize() {
		// nothing to do
	}
	
	public final void sendAudio(byte[] data, int size) {
		ZangiWrapper.sendAudio(data, size);
	}

	public int getAudioRate() {
		return ZangiWrapper.getAudioRate();
	}
	
	public int initAudioProcess(int audioMode, int echoTail) {
		return ZangiWrapper.initAudioProcess(audioMode, echoTail);
	}
	
	public int destroyAudioProcess() {
		return ZangiWrapper.destroyAudioProcess();
	}

}
