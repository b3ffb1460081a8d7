/*
 * Declares speech-recognition calls for an admin component: setup with a callback, teardown, a
 * support check, a local model download, a live session fed with raw audio byte chunks, and
 * conversion of an audio file to a text file.
 */
package com.vivo.enterprise.asr;

import android.content.ComponentName;

/**
 * Stub interface for ASRManager
 */
public interface ASRManager {
    void initASR(ComponentName admin, AsrCallback callback);
    void destroyASR(ComponentName admin);
    boolean isSupportASR(ComponentName admin);
    void checkAndDownloadLocalModel(ComponentName admin);
    int startASR(ComponentName admin);
    void stopASR(ComponentName admin);
    void inputAudioData(ComponentName admin, byte[] audioData);
    String audioFileToTextFile(ComponentName admin, String audioPath, String textPath, boolean urgent);
}
