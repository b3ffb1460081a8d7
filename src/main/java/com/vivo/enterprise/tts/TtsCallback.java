package com.vivo.enterprise.tts;

/**
 * TTS callback interface for speak status.
 **/
public interface TtsCallback {
    /**
     * No method takes arguments, so events carry no error detail or content.
     */
    void onStart();

    void onSuccess();

    void onError();

    void onStop();

    void onDone();
}
