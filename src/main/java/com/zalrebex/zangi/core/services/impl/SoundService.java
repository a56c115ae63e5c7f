/*
 * Plays the app's short sounds: tone generators for ringback and keypad DTMF, MediaPlayers loaded
 * from raw resource ids, a ringtone, and vibration. Each loader method (setRotation, setOffsetY,
 * setScale, setAlpha and the like) creates its player only while the field is null, and a paired
 * method plays it. Most UI sounds play only when the system stream volume is above zero.
 * isConnected releases both tone generators, which are rebuilt on next use, and stops the
 * ringtone. The interface methods other than isActive and isConnected are synchronized on the
 * instance.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.services.ViewportService;
import com.zalrebex.zangi.core.util.Logger;

public class SoundService extends BaseService implements ViewportService {

    private static final String LOG_TAG = SoundService.class.getCanonicalName();

    /**
     * Created by resetOffsetX, stopped by resetOffsetY, released by isConnected.
     */
    private ToneGenerator ringbackGenerator;

    /**
     * Loaded by setRotation; played from the start by resetRotation.
     */
    private  MediaPlayer replayPlayer;

    /**
     * Created by setTint on the first key press; released by isConnected.
     */
    private ToneGenerator dtmfGenerator;

    protected Ringtone ringtone;

    private MediaPlayer soundPlayerG;

    private MediaPlayer soundPlayerJ;

    /**
     * Loaded by setOffsetY; played by resetScale.
     */
    private MediaPlayer callWaitingPlayer;

    /**
     * Loaded by setScale (also through setDeleteSound); played by resetAlpha.
     */
    private MediaPlayer soundPlayerK;

    /**
     * Loaded by setAlpha (also through setSmsSound); played by resetContrast.
     */
    private MediaPlayer soundPlayerL;

    /**
     * Loaded by setBlur; played by resetSaturation.
     */
    private MediaPlayer soundPlayerM;

    /**
     * Loaded by setBrightness; played by resetSharpness.
     */
    private MediaPlayer soundPlayerN;

    /**
     * Loaded by setContrast; played by resetTint.
     */
    private MediaPlayer soundPlayerO;

    /**
     * Loaded by setSaturation; played by reset.
     */
    private MediaPlayer soundPlayerP;

    /**
     * Loaded by setSharpness; played by apply.
     */
    private MediaPlayer soundPlayerQ;

    private AudioManager audioManager;

    private TelephonyManager telephonyManager;

    private Vibrator vibrator;

    /**
     * resetZoom does nothing while this is false.
     */
    private boolean vibrateEnabled = false;

    
    /**
     * System services are fetched once here from the application context and reused by the other
     * methods.
     */
    public SoundService() {
        audioManager = (AudioManager) ZangiApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) ZangiApplication.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        telephonyManager = (TelephonyManager) ZangiApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The holder builds the instance on the first call; calling new SoundService() elsewhere would
     * make a separate instance with its own players.
     */
    public static SoundService getInstance() {
    	return SoundServiceHolder.INSTANCE;
    }

    @Override
    public boolean isActive() {
        Logger.info(LOG_TAG, "starting...");

        return true;
    }

    @Override
    public boolean isConnected() {
        Logger.info(LOG_TAG, "stopping...");

        stopRingbackSound();
        stopSoundJ();
        stopRingtone();

        stopDtmfSound(0);

        return true;
    }

    @Override
    public synchronized void setRotation(int soundResourceId) {
        if (replayPlayer == null) {
            // MediaPlayer.create returns null when loading fails; the field then stays null and
            // the next call tries again. Later calls, once a player is loaded, ignore their
            // resource id.
            replayPlayer = MediaPlayer.create(ZangiApplication.getContext(),soundResourceId);
            if (replayPlayer != null) {
                // Log-scale volume: 1 - ln 30 / ln 100 = 1 - 3.401 / 4.605 ≈ 0.26, applied to both
                // channels.
                float x = 30;
                final float v = (float) (1 - (Math.log(x) / Math.log(100)));
                replayPlayer.setVolume(v, v);
            }
        }
    }

    @Override
    public synchronized void setZoom(int i) {

    }

    @Override
    public synchronized void setOffsetX(int i) {

    }

	@Override
	public synchronized void setTint(int value) {
		// Built lazily on STREAM_MUSIC at volume 50 of 100; if construction throws, no tone plays
		// and the next key press tries again.
		if (dtmfGenerator == null) {
			try {
				dtmfGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 50);
			} catch (RuntimeException e) {
				Logger.warning(LOG_TAG, "Exception caught while creating local tone generator: " + e);
				dtmfGenerator = null;
			}
		}
		if (dtmfGenerator != null) {
			synchronized (dtmfGenerator) {
				if (dtmfGenerator != null) {
                    // Each tone lasts 50 ms; values outside 0..11 play nothing.
                    switch (value) {
                        case 0:
                            dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_0, 50);
                            break;
                        case 1:
                            dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_1, 50);
                            break;
                        case 2:
                            dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_2, 50);
                            break;
                        case 3:
                            dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_3, 50);
                            break;
                        case 4:
                            dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_4, 50);
                            break;
                        case 5:
                            dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_5, 50);
                            break;
                        case 6:
                            dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_6, 50);
                            break;
                        case 7:
                            dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_7, 50);
                            break;
                        case 8:
                            dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_8, 50);
                            break;
                        case 9:
                            dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_9, 50);
                            break;
                        case 10:
                            dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_S, 50);
                            break;
                        case 11:
                            dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_P, 50);
                            break;
                    }
				}
			}
		}
	}
	
    @Override
    public synchronized void resetOffsetY() {
        // Only stops the tone; the generator is kept for the next resetOffsetX and freed in
        // isConnected.
        if (ringbackGenerator != null) {
            synchronized (ringbackGenerator) {
                if (ringbackGenerator != null) {
                    ringbackGenerator.stopTone();
                }
            }
        }
    }

    @Override
    public synchronized void setOffsetY(int soundResourceId) {
        if (callWaitingPlayer == null) {
            callWaitingPlayer = MediaPlayer.create(ZangiApplication.getContext(), soundResourceId);
        }
    }

    @Override
    public synchronized void resetOffsetX() {
        if (ringbackGenerator == null) {
            try {
                // Uses the voice-call stream at full volume; TONE_SUP_RINGTONE repeats until
                // stopTone or release.
                ringbackGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
            } catch (RuntimeException e) {
                Logger.warning(LOG_TAG, "Exception caught while creating local tone generator: " + e);
                ringbackGenerator = null;
            }
        }
        if (ringbackGenerator != null) {
            synchronized (ringbackGenerator) {
                if (ringbackGenerator != null) {
                    ringbackGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
                }
            }
        }
    }

    /**
     * Nulling after release lets resetOffsetX build a new generator later.
     */
    private void stopRingbackSound() {
        if (ringbackGenerator != null) {
            synchronized (ringbackGenerator) {
                if (ringbackGenerator != null) {
                    ringbackGenerator.release();
                    ringbackGenerator = null;
                }
            }
        }
    }

    private void stopSoundJ() {
    	if (soundPlayerG != null) {
			synchronized (soundPlayerG) {
				if (soundPlayerG != null && soundPlayerG.isPlaying()) {
					soundPlayerG.stop();
				}
			}
		}
        if (soundPlayerJ != null) {
            synchronized (soundPlayerJ) {
                if (soundPlayerJ != null && soundPlayerJ.isPlaying()) {
                    soundPlayerJ.stop();
                }
            }
        }
    }

    private void stopRingtone() {
        if (ringtone != null) {
            synchronized (ringtone) {
                if (ringtone != null && ringtone.isPlaying()) {
                    ringtone.stop();
                }
                // The reference is dropped even when the ringtone was not playing.
                ringtone = null;
            }
        }
    }

    private void stopDtmfSound(int value) {
        if (dtmfGenerator != null) {
            synchronized (dtmfGenerator) {
                if (dtmfGenerator != null) {
                    dtmfGenerator.release();
                    dtmfGenerator = null;
                }
            }
        }
    }


    @Override
    public synchronized void resetRotation() {
        if(replayPlayer != null) {
            // Rewinding first makes every call play from the start, even after an earlier play
            // stopped midway.
            replayPlayer.seekTo(0);
            replayPlayer.start();
        }
    }

    @Override
    public synchronized void resetScale() {
        if(callWaitingPlayer != null) {
            callWaitingPlayer.start();
        }
    }

    @Override
    public synchronized void resetAlpha() {
        // A system volume of 0 mutes these UI sounds by skipping them; an unloaded player is
        // skipped too.
        if(soundPlayerK != null && audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) != 0) {
            soundPlayerK.start();
        }
    }

    @Override
    public synchronized void resetContrast() {
        if(soundPlayerL != null && audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) != 0) {
            soundPlayerL.start();
        }
    }

    @Override
    public synchronized void resetSaturation() {
        if(soundPlayerM != null && audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) != 0) {
        	soundPlayerM.start();
        }
    }

    @Override
    public synchronized void resetSharpness() {
        if(soundPlayerN != null && audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) != 0) {
            soundPlayerN.start();
        }
    }

    @Override
    public synchronized void resetTint() {
        if(soundPlayerO != null && audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) != 0) {
            soundPlayerO.start();
        }
    }

    @Override
    public synchronized void reset() {
        if(soundPlayerP != null && audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) != 0) {
            soundPlayerP.start();
        }
    }

    @Override
    public synchronized void apply() {
        if(soundPlayerQ != null && audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) != 0) {
            soundPlayerQ.start();
        }
    }

    @Override
    public synchronized void setBlur(int vlauleId) {
    	// Loads once; later calls, even with another resource id, keep the first sound.
    	if (soundPlayerM == null) {
    		soundPlayerM = MediaPlayer.create(ZangiApplication.getContext(), vlauleId);
    	}
    }

    @Override
    public synchronized void setAlpha(int vlauleId) {
        if(soundPlayerL == null) {
            soundPlayerL = MediaPlayer.create(ZangiApplication.getContext(), vlauleId);
        }
    }

    @Override
    public synchronized void setContrast(int vlauleId) {
        if(soundPlayerO == null) {
            soundPlayerO = MediaPlayer.create(ZangiApplication.getContext(), vlauleId);
        }
    }

    @Override
    public synchronized void setSaturation(int vlauleId) {
        if(soundPlayerP == null) {
            soundPlayerP = MediaPlayer.create(ZangiApplication.getContext(), vlauleId);
        }
    }

    @Override
    public synchronized void setSharpness(int vlauleId) {
        if(soundPlayerQ == null) {
            soundPlayerQ = MediaPlayer.create(ZangiApplication.getContext(), vlauleId);
        }
    }

    @Override
    public synchronized void setBrightness(int vlauleId) {
    	if (soundPlayerN == null) {
    		soundPlayerN = MediaPlayer.create(ZangiApplication.getContext(), vlauleId);
    	}
    }

    @Override
    public synchronized void setScale(int vlauleId) {
    	if (soundPlayerK == null) {
    		soundPlayerK = MediaPlayer.create(ZangiApplication.getContext(), vlauleId);
    	}
    }

    @Override
    public synchronized void resetZoom() {
        if (vibrateEnabled) {
            // In silent ringer mode, vibration is cancelled instead of started.
            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            	vibratePattern();
            } else {
            	stopVibration();
            }
        }
    }

    private static class SoundServiceHolder {
		private static final SoundService INSTANCE = new SoundService();
	}

    private void vibratePattern() {
        // Pattern in ms: wait 0, vibrate 700, pause 1500. Repeat index 0 loops this 2200 ms cycle
        // until cancel is called.
        long[] pattern = { 0, 700, 1500 };

		// Vibrates only while no phone call is active; otherwise it cancels any vibration.
		if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
			vibrator.vibrate(pattern, 0);
		} else {
			vibrator.cancel();
		}
    }

	private void stopVibration() {
        vibrator.cancel();
    }

    /** The ringback tone starts (an outgoing call rings at the other end). */
    public void startTones() {
        // Repeated calls reuse the generator built by the first call.
        resetOffsetX();
    }

    public void stopTones() {
        // Stops the ringback tone and keeps its generator for reuse.
        resetOffsetY();
    }

    /** The keypad's DTMF tone for key 0..9, 10 (*) or 11 (#). */
    public void playKeyTone(int key) {
        setTint(key);
    }

    /** A short vibration (a dialer key press). */
    public void vibrate() {
        if (vibrator != null) {
            // A one-shot 30 ms vibration that ignores vibrateEnabled and the ringer mode.
            vibrator.vibrate(30);
        }
    }

    /** Loads the sound of a deleted item (a short UI sound, heard only with the system volume up). */
    public void setDeleteSound(int res) {
        // The sound plays later through resetAlpha; a second load is ignored while one is set.
        setScale(res);
    }

    /** Loads the sound of a new message (a short UI sound, heard only with the system volume up). */
    public void setSmsSound(int res) {
        // The sound plays later through resetContrast and is loaded only once, as with
        // setDeleteSound.
        setAlpha(res);
    }
}
