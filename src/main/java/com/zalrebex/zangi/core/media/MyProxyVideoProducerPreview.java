/*
 * A TextureView that ties a VideoProducer's camera to the lifecycle of its own surface. When a
 * surface appears it cancels any pending stop, opens the camera on the helper's thread with the
 * producer's preview settings, attaches it, then tells the preview listener. When the surface goes
 * away while the producer runs, it schedules a stop that the next appearance cancels. The producer
 * is held weakly, so the view does not keep it alive, and each callback returns early once it is
 * gone.
 */
package com.zalrebex.zangi.core.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.TextureView;

import com.zalrebex.zangi.core.util.Logger;

import java.lang.ref.WeakReference;

public final class MyProxyVideoProducerPreview extends TextureView implements TextureView.SurfaceTextureListener {
	private final static String TAG = MyProxyVideoProducerPreview.class.getCanonicalName();
	/**
	 * Set by the producer constructor or by setMyProducer; the Context-only constructors leave it
	 * unset, so one of those must run before a surface appears.
	 */
	private WeakReference<VideoProducer> myProducer;
	public PreviewListener prevAvail;

	public MyProxyVideoProducerPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.setSurfaceTextureListener(this);
	}

	public MyProxyVideoProducerPreview(VideoProducer myProducer, Context c) {
		super(c);
		this.myProducer = new WeakReference<VideoProducer>(myProducer);
		this.setSurfaceTextureListener(this);
	}

	public void setMyProducer(VideoProducer myProducer) {
		this.myProducer = new WeakReference<VideoProducer>(myProducer);
	}

	public MyProxyVideoProducerPreview(Context context) {
		super(context);
		this.setSurfaceTextureListener(this);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		VideoProducer currentAppProxyVideoProducer = myProducer.get();
		Logger.i(TAG, "PING-PONG surfaceCreated()");
		if(currentAppProxyVideoProducer == null) {
			Logger.i(TAG, "PING-PONG surfaceCreated() currentAppProxyVideoProducer == null");
			return;
		}
		try {
			// a stop scheduled when the previous surface was destroyed is dropped
			if (currentAppProxyVideoProducer.pendingStop != null) {
				currentAppProxyVideoProducer.pendingStop.release();
				currentAppProxyVideoProducer.pendingStop = null;
			}
			currentAppProxyVideoProducer.attachCamera(CameraHelper.openCameraOnThread(currentAppProxyVideoProducer.previewFps, currentAppProxyVideoProducer.previewWidth,
								currentAppProxyVideoProducer.previewHeight, surface, currentAppProxyVideoProducer.previewCallback));
			
			// prevAvail must be set beforehand; the call sits inside the try, so a failure here is
			// only logged.
			prevAvail.onPreviewAvailable();

		} catch (Exception e) {
			Logger.e(TAG, e.toString());
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		Logger.d(TAG, "Destroy Preview");
		Logger.d(TAG, "PING-PONG surfaceDestroyed()");
		VideoProducer currentAppProxyVideoProducer = myProducer.get();
		if(null != currentAppProxyVideoProducer && currentAppProxyVideoProducer.running == true) {
			currentAppProxyVideoProducer.pendingStop = new VideoProducer.StopTask(currentAppProxyVideoProducer);
		}
		// Returning true lets the view release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		Logger.i(TAG, "Surface Changed Callback");
		Logger.d(TAG, "PING-PONG surfaceChanged()");
		VideoProducer currentAppProxyVideoProducer = myProducer.get();
		if(currentAppProxyVideoProducer == null) {
			Logger.i(TAG, "PING-PONG surfaceChanged() currentAppProxyVideoProducer");
			return;
		}
		try {
			Camera camera = CameraHelper.getCamera();
			Logger.d(TAG, "PING-PONG surfaceChanged() getCamera()");
			if(null != camera) {
				Logger.d(TAG, "PING-PONG surfaceChanged() getCamera() camera != null");
				// Reattaches the already open camera rather than reopening it.
				currentAppProxyVideoProducer.attachCamera(camera);
				Logger.d(TAG, "PING-PONG surfaceChanged() getCamera() startCameraPreview");
			}
		} catch (Exception ex) {
			Logger.e(TAG, ex.toString());
		} 
		
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		
	}
}
