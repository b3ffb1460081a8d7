/*
 * Receives AI IVR events: init success, errors, and start and end pairs for TTS, ASR, VoIP, call
 * and injection. It also receives ASR result text and call audio as a byte array with a length.
 */
package com.vivo.enterprise.telecom;

public interface IVRAiCallback {
    public void onInitSuccess();

    public void onError(int errorCode, String message);

    public void onTtsStart();

    public void onTtsEnd();

    public void onAsrStart();

    public void onAsrEnd();

    public void onAsrResult(String text);

    public void onVoipStart();

    public void onVoipEnd();

    public void onCallStart();

    public void onCallEnd();

    public void onCallAudioData(byte[] data, int length);

    public void onInjectStart();

    public void onInjectEnd(int code, String message);
}
