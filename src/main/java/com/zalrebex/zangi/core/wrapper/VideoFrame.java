/*
 * Video frame type with only a no-argument constructor and no state.
 */
package com.zalrebex.zangi.core.wrapper;

public class VideoFrame {

	public VideoFrame() {

	}

}
