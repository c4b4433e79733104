/*
 * Puts the phone into communication mode for a call and restores the previous settings on stop.
 * start saves the audio mode, speaker phone and microphone mute, then takes transient audio focus
 * for the voice-call stream. It picks the wired headset if one is plugged in, else the speaker
 * phone. stop restores the saved values and releases focus. Both calls are guarded by the started
 * flag, so repeated calls do nothing.
 */
package com.garmeren.android.webrtc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Routes the sound of a call: while started, the phone is in communication mode and the sound goes
 * to the wired headset when one is plugged in, else to the speaker phone. The previous audio
 * settings come back on stop.
 */
public class AppRTCAudioManager {

    /**
     * EARPIECE can be listed as available, but start never selects it; BLUETOOTH and NONE are
     * never listed.
     */
    public enum AudioDevice {
        SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH, NONE
    }

    /**
     * Told once, from start, which device was picked and which ones were found.
     */
    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context context;
    private final AudioManager audioManager;
    private boolean started;
    /**
     * Saved by start, before any change, so stop can put them back.
     */
    private int savedAudioMode;
    private boolean savedIsSpeakerPhoneOn;
    private boolean savedIsMicrophoneMute;
    private AudioDevice selectedAudioDevice = AudioDevice.NONE;

    private AppRTCAudioManager(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    @SuppressWarnings("deprecation")
    public void start(AudioManagerEvents events) {
        // A second start would overwrite the saved values with the call settings, so it returns
        // early.
        if (started)
            return;
        started = true;
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();
        // A null listener means no focus-change events reach this class.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);

        Set<AudioDevice> available = new HashSet<AudioDevice>();
        available.add(AudioDevice.SPEAKER_PHONE);
        // The earpiece is listed only on devices with telephony.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
            available.add(AudioDevice.EARPIECE);
        if (audioManager.isWiredHeadsetOn())
            available.add(AudioDevice.WIRED_HEADSET);
        selectedAudioDevice = available.contains(AudioDevice.WIRED_HEADSET) ? AudioDevice.WIRED_HEADSET : AudioDevice.SPEAKER_PHONE;
        // Speaker on for SPEAKER_PHONE, off for the headset, so the sound follows the selected
        // device.
        audioManager.setSpeakerphoneOn(selectedAudioDevice == AudioDevice.SPEAKER_PHONE);
        if (events != null)
            events.onAudioDeviceChanged(selectedAudioDevice, available);
    }

    @SuppressWarnings("deprecation")
    public void stop() {
        // Without a prior start, the saved fields hold defaults, so nothing is restored.
        if (!started)
            return;
        started = false;
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMicrophoneMute(savedIsMicrophoneMute);
        // The mode is restored after speaker and mute, and focus is released last.
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(null);
        selectedAudioDevice = AudioDevice.NONE;
    }
}
