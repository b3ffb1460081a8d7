/*
 * Declares a text-to-speech contract whose sixteen operations each take the administrator
 * ComponentName as their first argument. It covers engine setup and shutdown, speaker model
 * checks, paired int setters and getters for speaker, rate, pitch and volume, and speaking control
 * with boolean results.
 */
package com.vivo.enterprise.tts;

import android.content.ComponentName;

/**
 * TTS manager interface.
 **/
public interface TTSManager {
    /**
     * The TtsCallback passed here is the only callback the interface accepts, since no other
     * method takes one.
     */
    void initSpeakEngine(ComponentName admin, TtsCallback callback);

    void shutdownSpeak(ComponentName admin);

    boolean isSupportTTS(ComponentName admin);

    void checkAndDownloadSpeakerModel(ComponentName admin);

    void setSpeaker(ComponentName admin, int type);

    int getSpeaker(ComponentName admin);

    void setSpeakRate(ComponentName admin, int rate);

    int getSpeakRate(ComponentName admin);

    void setSpeakPitch(ComponentName admin, int rate);

    int getSpeakPitch(ComponentName admin);

    void setSpeakVolume(ComponentName admin, int policy);

    int getSpeakVolume(ComponentName admin);

    void restartSpeak(ComponentName admin);

    void stopSpeak(ComponentName admin);

    boolean speak(ComponentName admin, String content);

    boolean isSpeaking(ComponentName admin);
}
