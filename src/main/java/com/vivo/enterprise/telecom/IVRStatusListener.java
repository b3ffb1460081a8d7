/*
 * Receives IVR status: VoIP and call start and end, audio play start, stop with reason and
 * message, realtime-inject readiness, and errors.
 */
package com.vivo.enterprise.telecom;

public interface IVRStatusListener {
    public void onVoipStart();

    public void onVoipEnd();

    public void onCallStart();

    public void onCallEnd();

    public void onAudioPlayStart();

    public void onAudioPlayStop(int reason, String message);

    public void onReadyRealtimeInject();

    public void onError(int errorCode, String message);
}
