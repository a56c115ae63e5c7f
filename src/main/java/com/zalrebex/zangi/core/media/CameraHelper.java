/*
 * Manages one shared Android camera through static state: opening, switching between front and
 * back, wiring the preview callback, and releasing. Opening normally goes through
 * openCameraOnThread, which posts openCamera2 to a dedicated handler thread and blocks until it
 * finishes, so the camera is opened on that thread's looper. openCamera2 stores the preview
 * settings, surface and callback it was given so switchCamera can reopen with them later. Buffered
 * preview callbacks, callback buffers and display orientation are reached through reflection,
 * looked up once by SDK version, with a plain call or a no-op when a lookup is missing.
 */
package com.zalrebex.zangi.core.media;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PreviewCallback;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class CameraHelper {
	private final static String TAG = CameraHelper.class.getCanonicalName();
	private static boolean paused;
	private static Camera camera;
	private static SurfaceHolder surfaceHolder;
	private static SurfaceTexture surfaceTexture;
	private static PreviewCallback previewCallback;
	private static int previewFps = 15;
	private static int previewWidth = 352;
	private static int previewHeight = 288;	
	
	static private CameraHandlerThread cameraThread;
	/**
	 * Read from settings when the class loads; the front camera is the default.
	 */
	private static boolean useFrontCamera = ZangiEngine.getInstance().getSettingsService().getBoolean("GENERAL_USE_FFC.com.beint.zangi.core.c.b", true);
	
	private static Method addCallbackBufferMethod;
	private static Method setPreviewCallbackWithBufferMethod;
	private static Method setDisplayOrientationMethod;
	
	
	static {
		// Each Method stays null when the SDK is older or the lookup throws; callers test for null
		// or fall back.
		if (ZangiApplication.getSDKVersion() >= 7) {
			try {
				addCallbackBufferMethod = Camera.class.getMethod("addCallbackBuffer", byte[].class);
			} catch (Exception ex) {
				Logger.e(TAG, ex.toString());
			}
		}
		if (ZangiApplication.getSDKVersion() >= 7) {
			try {
				setPreviewCallbackWithBufferMethod = Camera.class.getMethod("setPreviewCallbackWithBuffer", PreviewCallback.class);
			} catch (Exception ex) {
				Logger.e(TAG, ex.toString());
			}
		}
		if (ZangiApplication.getSDKVersion() >= 8) {
			try {
				setDisplayOrientationMethod = Camera.class.getMethod("setDisplayOrientation", int .class);
			} catch (Exception ex) {
				Logger.e(TAG, ex.toString());
			}
		}
		
	}

	
	public static boolean isPaused() {
		return paused;
	}
	public static void setPaused(boolean paused) {
		CameraHelper.paused = paused;
	}
	
	public static Camera getCamera() {
		return camera;
	}
	
	public static Camera openCameraOnThread(int previewFps, int previewWidth, int previewHeight, SurfaceTexture surfaceTexture, PreviewCallback previewCallback) {
		if (CameraHelper.cameraThread == null) {
			CameraHelper.cameraThread = new CameraHandlerThread();
		}
		// The caller holds the thread's monitor before posting, so the handler's synchronized
		// signalWaiter cannot notify until wait in openOnHandler has released it, and the wake-up
		// cannot be missed.
		synchronized (CameraHelper.cameraThread) {
			CameraHelper.cameraThread.openOnHandler(previewFps, previewWidth, previewHeight, surfaceTexture, previewCallback);
		}
		// Null when the open on the handler thread failed.
		return CameraHelper.camera;
	}
	
	public static Camera openCamera2(int previewFps, int previewWidth, int previewHeight, SurfaceTexture surfaceTexture, PreviewCallback callback) {
		Logger.d(TAG, "PING-PONG openCamera2()");
		try {
			// A previous camera is released first, so at most one is open.
			if (CameraHelper.camera != null) {
				Logger.d(TAG, "PING-PONG openCamera2() release()");
				releaseCamera();
			}
			Logger.d(TAG, "PING-PONG openCamera() not null");
			// openFrontCamera returns null when no front camera opens; getParameters then throws
			// and the catch below leaves camera null.
			CameraHelper.camera = CameraHelper.useFrontCamera ? openFrontCamera() : Camera.open();
			CameraHelper.previewFps = previewFps;
			CameraHelper.previewWidth = previewWidth;
			CameraHelper.previewHeight = previewHeight;
			CameraHelper.surfaceHolder = null;
			CameraHelper.surfaceTexture = surfaceTexture;
			// Kept so switchCamera can reopen with the same settings.
			CameraHelper.previewCallback =  callback;
			Camera.Parameters params = camera.getParameters();
			params.setPreviewFormat(ImageFormat.NV21);
			List<int[]> fpsList = params.getSupportedPreviewFpsRange();
			boolean foundFixedFps = false;
			// Only a fixed range with both ends 24000 is chosen, and the loop does not stop at a
			// match; without one, the recording hint is set instead.
			for (int[] fps : fpsList) {
				if (fps[0] == 24000 && fps[0] == fps[1]) {
					params.setPreviewFpsRange(24000, 24000);
					foundFixedFps = true;
				}
			}
			if (!foundFixedFps) {
				params.setRecordingHint(true);
			}
			// Rejected parameters are only logged; the preview texture and callback are still set.
			try {
				camera.setParameters(params);
			} catch (Exception e) {
				Logger.d(TAG, e.toString());
			}
			camera.setPreviewTexture(CameraHelper.surfaceTexture);
			initializeCallbacks(CameraHelper.previewCallback);
			paused = false;
		} catch (Exception ex) {
			releaseCamera();
			Logger.e(TAG, ex.toString());
		} 
		return camera;
	}
	
	public static void releaseCamera() {
		Logger.d(TAG,  "releaseCamera()");
		Logger.d(TAG, "PING-PONG releaseCamera()");
		if (camera != null) {
			// The null check is repeated under the camera's lock; the preview callback is cleared
			// before the camera is released.
			synchronized (camera) {
				if (camera != null) {
					Logger.d(TAG,  "releaseCamera()");
					Logger.d(TAG, "PING-PONG releaseCamera() not null");
					camera.stopPreview();
					releasePreviewCallback();
					camera.release();
					camera = null;
				}
			}
		}
	}
	
	protected static void releaseCameraThread() {
		if (cameraThread != null) {
			synchronized(cameraThread) {
				if (cameraThread != null) {
					// Quitting the looper and dropping the reference makes the next
					// openCameraOnThread build a fresh thread.
					cameraThread.quit();
					cameraThread = null;
				}
			}
		}
	}
	
	public static void setDisplayOrientation(Camera camera, int degrees) {
		if (camera != null && setDisplayOrientationMethod != null) {
			try {
				setDisplayOrientationMethod.invoke(camera, degrees);
			} catch (Exception ex) {
				Logger.e(TAG, ex.toString());
			}
		}
	}
	
	/**
	 * Callers are expected to check supportsCallbackBuffer first; invocation errors are only
	 * logged.
	 */
	public static void addCallbackBuffer(Camera camera, byte[] buffer) {
		try {
			addCallbackBufferMethod.invoke(camera, buffer);
		} catch (Exception ex) {
			Logger.e(TAG, ex.toString());
		}
	}
	
	public static boolean supportsCallbackBuffer() {
		return (addCallbackBufferMethod != null);
	}
	
	public static boolean isUsingFrontCamera() {
		return CameraHelper.useFrontCamera;
	}
	
	public static void enableFrontCamera() {
		CameraHelper.useFrontCamera = true;
	}
	

	public static Camera switchCamera(boolean useFrontCamera) {
		if (camera != null) {
			CameraHelper.useFrontCamera = useFrontCamera;
			releaseCamera();
			// Reopens on the handler thread with the settings stored by the last openCamera2; does
			// nothing when no camera is open.
			openCameraOnThread(previewFps, previewWidth, previewHeight, surfaceTexture, previewCallback);
		}
		return camera;
	}
	
	public static void initializeCallbacks(PreviewCallback cb) {
		Logger.d(TAG, "PING-PONG initializeCallbacks()");
		initializeCallbacks(cb, camera);
	}
	
	private static void initializeCallbacks(PreviewCallback cb, Camera camera1) {
		Logger.d(TAG, "PING-PONG initializeCallbacks()");
		if (camera1 != null) {
			Logger.d(TAG, "PING-PONG initializeCallbacks() camera != null");
			// The buffered variant delivers frames only into buffers queued through
			// addCallbackBuffer; the plain callback is the fallback when the method is missing.
			if(setPreviewCallbackWithBufferMethod != null) {
				try {
					Logger.d(TAG, "PING-PONG initializeCallbacks() camera != null setPreviewCallbackWithBufferMethod != null");
					setPreviewCallbackWithBufferMethod.invoke(camera1, cb);
				} catch (Exception e) {
					Logger.e(TAG, e.toString());
				}
		    } else {
		    	Logger.d(TAG, "PING-PONG initializeCallbacks() camera != null setPreviewCallback != null");
		    	camera1.setPreviewCallback(cb);
		    }
		}
	}
	
	private static void releasePreviewCallback() {
		clearPreviewCallback(camera);
	}
	
	private static void clearPreviewCallback(Camera c) {
		if (c != null) {
			if (setPreviewCallbackWithBufferMethod != null) {
				try {
					setPreviewCallbackWithBufferMethod.invoke(c, (PreviewCallback)null);
				} catch (Exception ex) {
					Logger.e(TAG, ex.toString());
				}
			} else {
				c.setPreviewCallback(null);
			}
		}
	}
	
	public static int getNumberOfCameras() {
		// Falls back to 1 on older SDKs or when the reflective call fails.
		if (ZangiApplication.getSDKVersion() >= 9) {
			try {
				Method method = Camera.class.getDeclaredMethod("getNumberOfCameras");
				if (method != null) {
					return (Integer) method.invoke(null);
				}
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}                           
		}
		return 1;
	}	
	
	private static Camera openFrontCamera() throws IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {
		 Camera cam = null;
		 CameraInfo cameraInfo = new CameraInfo();
		 int cameraCount = Camera.getNumberOfCameras();
		 // Stops at the first front-facing camera that opens; one that throws is logged and the
		 // next index is tried; null when none opens.
		 for ( int camIdx = 0; cam == null && camIdx < cameraCount; camIdx++ ) {
			 Camera.getCameraInfo( camIdx, cameraInfo );
			 if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
		            try {
		                cam = Camera.open( camIdx );
		            } catch (RuntimeException e) {
		            	Logger.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
		            }
		        }
		 }
		  return cam;
	}
	
	
	private static class CameraHandlerThread extends HandlerThread {
		Handler handler = null;
		CameraHandlerThread() {
			super("CameraHandlerThread");
			// The thread must be started before getLooper, which waits for the looper; the handler
			// then runs posted work on this thread.
			start();
			setPriority(Thread.MAX_PRIORITY);
			handler = new Handler(getLooper());
		}
		/**
		 * Synchronized so notify holds the same monitor the opener waits on.
		 */
		synchronized void signalWaiter() {
			try {
				notify();
			} catch (IllegalMonitorStateException e) {}
		}
		/**
		 * Must be called while holding this thread's monitor, as openCameraOnThread does, since
		 * wait requires it.
		 */
		void openOnHandler(final int previewFps, final int previewWidth, final int previewHeight, final SurfaceTexture surfaceTexture, final PreviewCallback previewCallback) {
			handler.post(new Runnable() {
		        @Override
		        public void run() {
		        	CameraHelper.openCamera2(previewFps, previewWidth, previewHeight, surfaceTexture, previewCallback);
		        	signalWaiter();
		        }
		    });
			try {
				//wait for opencamera on Thread
				wait();
			} catch (InterruptedException e) {
				Logger.d(TAG, "wait was interrupted");
			}
		}
	};
}
