/*
 * Holds shared constants for speech recognition: a log tag, result values, result types for live
 * versus file audio, string keys for the result id, description, file paths and task id, error
 * codes, and an action name.
 */
package com.vivo.enterprise.asr;

/**
 * Stub class for AsrContract
 */
public class AsrContract {
    public static final String TAG = "VIVO_ASR_";
    
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAIL = 1;
    
    public static final int RESULT_TYPE_REAL_AUDIO_STREAM = 0;
    public static final int RESULT_TYPE_FILE_AUDIO_STREAM = 1;
    
    public static final String KEY_RESULT_ID = "key_result_id";
    public static final String KEY_RESULT_DESCRIPTION = "key_result_description";
    public static final String KEY_RESULT_AUDIO_FILE_PATH = "key_result_audio_file_path";
    public static final String KEY_RESULT_TEXT_FILE_PATH = "key_result_text_file_path";
    public static final String KEY_TASK_ID = "key_task_id";
    
    /**
     * Error codes use 0 for success and negative values from -1 to -7 for failures. RESULT_FAIL is
     * a positive 1, so a result must be compared against the constant family it belongs to.
     */
    public static final int ASR_ERROR_CODE_SUCCESS = 0;
    public static final int ASR_ERROR_CODE_ASR_NOT_SUPPORT_MODEL = -1;
    public static final int ASR_ERROR_CODE_ASR_DISABLE = -2;
    public static final int ASR_ERROR_CODE_ASR_MEM_NO_ELIGIBLE = -3;
    public static final int ASR_ERROR_CODE_ASR_NOT_LATEST_VERSION = -4;
    public static final int ASR_ERROR_CODE_ASR_RESULT_ERROR = -5;
    public static final int ASR_ERROR_CODE_ASR_START_ENGINE_ERROR = -6;
    public static final int ASR_ERROR_CODE_ASR_VEBS_ERROR = -7;
    
    public static final String ACTION = "ACTION_AUDIO_FILE_TO_TEXT_FILE";
}
