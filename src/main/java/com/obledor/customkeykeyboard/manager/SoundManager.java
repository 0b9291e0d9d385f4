/*
 * Provides key-press sound and vibration feedback through one shared instance. The constructor
 * reads the enable flags, volume and vibration duration from KeyMaster, and the setters write
 * changes back there as well as to the cached fields. When a custom effect type is stored, play
 * needs loadAudioFiles to have run first, because that call builds the SoundPool and loads the
 * samples that playCustomSoundEffect uses. The system-default type plays AudioManager sound
 * effects instead. vibrate only fires when vibration is enabled, a vibrator exists and the
 * duration is positive.
 */
package com.obledor.customkeykeyboard.manager;

import android.Manifest;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;

import com.obledor.customkeykeyboard.R;
import com.obledor.customkeykeyboard.util.Constants;

public class SoundManager {
    /**
     * Effect type ids are compared with KeyMaster.getSoundEffectType(). 0 selects AudioManager
     * effects and 1 to 3 pick bundled samples. Any other value, SOUND_EFFECT_DROPS included, takes
     * the default case in loadAudioFromRes.
     */
    public static final int SOUND_EFFECT_SYSTEM_DEFAULT = 0;
    public static final int SOUND_EFFECT_TYPE_WRITER = 1;
    public static final int SOUND_EFFECT_CLASSIC_KEYBOARD = 2;
    public static final int SOUND_EFFECT_TAPS = 3;
    public static final int SOUND_EFFECT_DROPS = 4;

    private static final String TAG = "SoundManager";
    /**
     * Caps simultaneous SoundPool streams at two, so a third overlapping play stops an earlier
     * stream rather than adding another layer.
     */
    private static final int MAX_AUDIO_STREAMS = 2;

    private final AudioManager mAudioManager;
    private final Vibrator mVibrator;

    private int mSoundEffectType;
    private SoundPool mSoundPool;
    private float mSoundVolume;

    private int mVibrationDuration;

    private boolean mVibrationEnable;
    private boolean mAudioEnable;

    /**
     * Sample ids returned by SoundPool.load, which stay -1 until loadAudioFromRes runs.
     */
    private int mTypingSound = -1;
    private int mBackspaceSound = -1;
    private int mSpaceSound = -1;

    /**
     * The single shared instance, created on the first get() call.
     */
    private static SoundManager instance;

    private SoundManager() {
        Context context = ContextHolder.get();
        // Either system service may come back null, which hasVibrator, vibrate and
        // playSystemDefaultSoundEffect check for.
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        mAudioEnable = KeyMaster.getAudioEnable();
        mVibrationEnable = KeyMaster.getVibrationEnable();
        mSoundVolume = KeyMaster.getAudioVolume();
        mVibrationDuration = KeyMaster.getVibrationDuration();

        // Stores vibration as disabled in KeyMaster when the VIBRATE permission check fails.
        checkVibrationEnabled();
    }

    public static SoundManager get() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    public void setAudioEnable(boolean enable) {
        mAudioEnable = enable;
        KeyMaster.setAudioEnable(enable);
    }

    public void setVibrationEnable(boolean enable) {
        mVibrationEnable = enable;
        KeyMaster.setVibrationEnable(enable);
    }

    public void loadAudioFiles() {
        // Releases the previous pool before the effect type is read again, so switching types does
        // not keep the old samples loaded.
        if (mSoundPool != null)
            mSoundPool.release();

        mSoundEffectType = KeyMaster.getSoundEffectType();

        // For the system-default type no pool is built, and play goes to AudioManager instead.
        if (mSoundEffectType != SOUND_EFFECT_SYSTEM_DEFAULT) {
            loadSoundPool();
        }
    }

    private void loadSoundPool() {
        // Sonification usage and content type mark these sounds as short UI feedback for the audio
        // system.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .build();

        mSoundPool = new SoundPool.Builder()
                .setMaxStreams(MAX_AUDIO_STREAMS)
                .setAudioAttributes(audioAttributes)
                .build();

        loadAudioFromRes();
    }

    private void loadAudioFromRes() {
        Context context = ContextHolder.get();
        // Each case loads a typing sample and a backspace sample at priority 1. For example, type
        // 2 loads the keystroke sample for typing and the camera shutter sample for backspace.
        // Type 4 or any unknown value loads the hollow click pair.
        switch (mSoundEffectType) {
            case SOUND_EFFECT_TYPE_WRITER:
                mTypingSound = mSoundPool.load(context, R.raw.typewriter_key_tap_48khz, 1);
                mBackspaceSound = mSoundPool.load(context, R.raw.typewriter_key_backspace_48khz, 1);
                break;

            case SOUND_EFFECT_CLASSIC_KEYBOARD:
                mTypingSound = mSoundPool.load(context, R.raw.single_keystroke_48khz, 1);
                mBackspaceSound = mSoundPool.load(context, R.raw.camera_shutter_03_48khz, 1);
                break;

            case SOUND_EFFECT_TAPS:
                mTypingSound = mSoundPool.load(context, R.raw.slap_48khz, 1);
                mBackspaceSound = mSoundPool.load(context, R.raw.slap_backspace_48khz, 1);
                break;

            default:
                mTypingSound = mSoundPool.load(context, R.raw.click_hollow_48khz, 1);
                mBackspaceSound = mSoundPool.load(context, R.raw.click_hollow_backspace_48khz, 1);
                break;
        }

        // The space key reuses the typing sample, since no separate space sample is loaded.
        mSpaceSound = mTypingSound;
    }

    /**
     * Call this to play a "default" (typing) audio cue for key press
     */
    public void play() {
        // 97 is the code of 'a', an ordinary typing key
        play(97);
    }

    /**
     * Does nothing when audio is disabled; otherwise the stored effect type picks between
     * AudioManager effects and the SoundPool samples.
     */
    public void play(int keyCode) {
        if (mAudioEnable) {
            if (mSoundEffectType == SOUND_EFFECT_SYSTEM_DEFAULT) {
                playSystemDefaultSoundEffect(keyCode);
            } else {
                playCustomSoundEffect(keyCode);
            }
        }
    }

    private void playCustomSoundEffect(int keyCode) {
        int soundId;
        // Enter falls to the typing sample here, unlike the system-default path, which has its own
        // return effect.
        switch (keyCode) {
            case Constants.DELETE_KEYCODE:
                soundId = mBackspaceSound;
                break;
            case Constants.SPACE_KEYCODE:
                soundId = mSpaceSound;
                break;
            default:
                soundId = mTypingSound;
                break;
        }
        // Uses the same volume on both channels, priority 1, no loop and a normal playback rate of
        // 1.0.
        mSoundPool.play(soundId, mSoundVolume, mSoundVolume, 1, 0, 1.0f);
    }

    private void playSystemDefaultSoundEffect(int keyCode) {
        if (mAudioManager == null)
            return;

        int sound;
        switch (keyCode) {
            case Constants.DELETE_KEYCODE:
                sound = AudioManager.FX_KEYPRESS_DELETE;
                break;
            case Constants.ENTER_KEYCODE:
                sound = AudioManager.FX_KEYPRESS_RETURN;
                break;
            case Constants.SPACE_KEYCODE:
                sound = AudioManager.FX_KEYPRESS_SPACEBAR;
                break;
            default:
                sound = AudioManager.FX_KEYPRESS_STANDARD;
                break;
        }

        mAudioManager.playSoundEffect(sound, mSoundVolume);
    }

    public boolean hasVibrator() {
        return mVibrator != null && mVibrator.hasVibrator();
    }

    public void vibrate() {
        // Every condition is checked before vibrating, so a zero duration or a missing vibrator
        // ends as a silent no-op.
        if (mVibrationEnable && mVibrator != null && mVibrator.hasVibrator() && mVibrationDuration > 0) {
            try {
                // A SecurityException or NullPointerException raised here is swallowed, so haptics
                // cannot make a key press throw.
                mVibrator.vibrate(mVibrationDuration);
            } catch (NullPointerException | SecurityException ignored) {
            }
        }
    }

    /**
     * Persists the value first, then updates the cached volume that the next play uses.
     */
    public void setSoundVolume(float soundVolume) {
        KeyMaster.setAudioVolume(soundVolume);
        mSoundVolume = soundVolume;
    }

    @SuppressWarnings("unused")
    public void setVibrationDuration(int vibrationDuration) {
        KeyMaster.setVibrationDuration(vibrationDuration);
        mVibrationDuration = vibrationDuration;
    }

    private void checkVibrationEnabled() {
        if (!checkVibrationPermission()) {
            KeyMaster.setVibrationEnable(false);
        }
    }

    private boolean checkVibrationPermission() {
        // Delegates the VIBRATE permission check to PermissionManager.
        return PermissionManager.checkPermission(Manifest.permission.VIBRATE);
    }
}
