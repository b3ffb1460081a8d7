/*
 * Declares four ways to put audio into a call for an admin, each with its own isSupport query.
 * These are playing a file, auto-play configured in advance, realtime injection of raw bytes, and
 * AI injection of text. Auto-play is set up through enable, scene policy, loop, file path with
 * AudioFormat, and mic mute, each with its getter. Events come back through the IVRStatusListener,
 * IVRAiCallback and DTMFCallback registered by their setters.
 */
package com.vivo.enterprise.telecom;

import android.content.ComponentName;
import android.media.AudioFormat;

public interface IVRManager {
    public boolean isSupportCallIVRPlay(ComponentName admin);

    /**
     * Plays one file into the call; the AudioFormat describes the file, and stopCallIVRInject is
     * the call declared for stopping.
     */
    public boolean startPlayCallIVRAudioFile(ComponentName admin, String filePath, boolean loop, boolean muteMic, AudioFormat format);

    public boolean setCallIVRStatusListener(ComponentName admin, IVRStatusListener listener);

    public boolean stopCallIVRInject(ComponentName admin);

    public boolean isSupportCallIVRAutoPlay(ComponentName admin);

    public boolean setCallIVRAutoPlayEnable(ComponentName admin, boolean enable);

    public boolean isCallIVRAutoPlayEnable(ComponentName admin);

    public boolean setCallIVRAutoPlayScenePolicy(ComponentName admin, int policy);

    public int getCallIVRAutoPlayScenePolicy(ComponentName admin);

    public boolean setCallIVRAutoPlayLoop(ComponentName admin, boolean loop);

    public boolean isCallIVRAutoPlayLoop(ComponentName admin);

    /**
     * The path and its AudioFormat are set in one call, so the format always belongs to the file
     * given.
     */
    public boolean setCallIVRAutoPlayAudioFilePath(ComponentName admin, String filePath, AudioFormat format);

    public String getCallIVRAutoPlayAudioFilePath(ComponentName admin);

    public boolean setCallMicMuteWhenIVRAutoPlay(ComponentName admin, boolean mute);

    public boolean isCallMicMuteWhenIVRAutoPlay(ComponentName admin);

    public boolean isSupportCallIVRRealtimeInject(ComponentName admin);

    /**
     * The byte array carries no format of its own; its layout is set beforehand with
     * setCallIVRRealtimeInjectAudioFormat.
     */
    public boolean injectAudioDataToCall(ComponentName admin, byte[] data);

    public boolean setCallIVRRealtimeInjectAudioFormat(ComponentName admin, AudioFormat format);

    public boolean isSupportCallIVRAiInject(ComponentName admin);

    public boolean setCallIVRAiEnable(ComponentName admin, boolean enable);

    public boolean isCallIVRAiEnable(ComponentName admin);

    public boolean setCallIVRAiCallback(ComponentName admin, IVRAiCallback callback);

    /**
     * Sends text rather than audio, for the AI path enabled by setCallIVRAiEnable.
     */
    public boolean injectTextToCall(ComponentName admin, String text, int mode);

    public boolean setCallDTMFCallback(ComponentName admin, DTMFCallback callback);
}
