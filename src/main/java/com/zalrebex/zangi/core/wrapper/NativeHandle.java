/*
 * Base for handle-backed media classes: release, also run from finalize, clears ready and zeroes a
 * nonzero handle.
 */
package com.zalrebex.zangi.core.wrapper;

public abstract class NativeHandle {

	
	protected boolean ready;
	private long nativeHandle;

	public NativeHandle() {
	}
	
	protected void finalize() {
		release();
	}
	
	public synchronized void release() {
		if (nativeHandle != 0) {
			if (this.ready) {
				this.ready = false;
			}
			nativeHandle = 0;
		}
	}
}
