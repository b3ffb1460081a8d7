/*
 * Collects shared constants in a class with no methods or state: intent action strings, Bundle key
 * strings, and integer codes for permission, number masking, VoIP recording, IVR playback and
 * speakers, audio formats, restrictions and telecom flags. Nothing here checks values, so any
 * range noted below describes how the constants are laid out, not a rule the code enforces.
 */
package com.vivo.enterprise.utils;

public class Utils {
    public static final String TAG = "VivoEnterpriseSDK";

    // action
    public static final String ACTION_VIVO_EMM_VOLUMEUP_LONGPRESS = "vivo.app.action.VIVO_EMM_VOLUMEUP_LONGPRESS";
    /**
     * These actions have different prefixes, so a receiver has to match each full string rather
     * than a common prefix.
     */
    public static final String ACTION_VIVO_EMM_JOVIKEY_LONGPRESS = "vivo.intent.action.JOVI_KEY_LONG_PRESS";
    public static final String ACTION_VIVO_EMM_VOIP_RECORD_FINISHED = "com.vivo.action.EMM_VOIP_RECORD_FINISHED";

    // key
    public static final String VIVO_BUNDLE_KEY_VOIP_RECORD_MODE = "voip_record_mode";
    /**
     * Recording keys cover mode, state and package, plus a single file entry next to separate
     * uplink and downlink file entries.
     */
    public static final String VIVO_BUNDLE_KEY_VOIP_RECORD_STATE = "voip_record_state";
    public static final String VIVO_BUNDLE_KEY_VOIP_RECORD_FILE = "voip_record_file";
    public static final String VIVO_BUNDLE_KEY_VOIP_RECORD_UPLINK_FILE = "voip_record_uplink_file";
    public static final String VIVO_BUNDLE_KEY_VOIP_RECORD_DOWNLINK_FILE = "voip_record_downlink_file";
    public static final String VIVO_BUNDLE_KEY_VOIP_RECORD_PACKAGE = "voip_record_package";

    /**
     * The watermark policy key is the bare string "policy", with no prefix, so it can clash with
     * any other "policy" entry placed in the same Bundle.
     */
    public static final String VIVO_BUNDLE_KEY_PHOTO_WATERMARK_POLICY = "policy";
    public static final String VIVO_BUNDLE_KEY_PHOTO_WATERMARK_SHOW_DATETIME = "show_datetime";
    public static final String VIVO_BUNDLE_KEY_PHOTO_WATERMARK_SHOW_LOCATION = "show_location";
    public static final String VIVO_BUNDLE_KEY_PHOTO_WATERMARK_SHOW_DEVICE_NAME = "show_device_name";
    public static final String VIVO_BUNDLE_KEY_PHOTO_WATERMARK_CUSTTEXT1 = "cust_text1";
    public static final String VIVO_BUNDLE_KEY_PHOTO_WATERMARK_CUSTTEXT2 = "cust_text2";

    /**
     * Permission policies run from 0 to 2 with no gaps.
     */
    public static final int PERMISSION_POLICY_PROMPT = 0;
    public static final int PERMISSION_POLICY_AUTO_GRANT = 1;
    public static final int PERMISSION_POLICY_AUTO_DENY = 2;

    /**
     * Mask codes pack two digit counts as front * 10 + back, with front from 0 to 3 and back from
     * 0 to 4. For example, FRONT_2_BACK_3 is 2 * 10 + 3 = 23, and it splits back as 23 / 10 = 2
     * and 23 % 10 = 3. OFF is -1, which lies outside the 0 to 34 span of real masks.
     */
    public static final int NUMBER_MASK_OFF = -1;
    public static final int NUMBER_MASK_TYPE_FRONT_0_BACK_0 = 0;
    public static final int NUMBER_MASK_TYPE_FRONT_0_BACK_1 = 1;
    public static final int NUMBER_MASK_TYPE_FRONT_0_BACK_2 = 2;
    public static final int NUMBER_MASK_TYPE_FRONT_0_BACK_3 = 3;
    public static final int NUMBER_MASK_TYPE_FRONT_0_BACK_4 = 4;
    public static final int NUMBER_MASK_TYPE_FRONT_1_BACK_0 = 10;
    public static final int NUMBER_MASK_TYPE_FRONT_1_BACK_1 = 11;
    public static final int NUMBER_MASK_TYPE_FRONT_1_BACK_2 = 12;
    public static final int NUMBER_MASK_TYPE_FRONT_1_BACK_3 = 13;
    public static final int NUMBER_MASK_TYPE_FRONT_1_BACK_4 = 14;
    public static final int NUMBER_MASK_TYPE_FRONT_2_BACK_0 = 20;
    public static final int NUMBER_MASK_TYPE_FRONT_2_BACK_1 = 21;
    public static final int NUMBER_MASK_TYPE_FRONT_2_BACK_2 = 22;
    public static final int NUMBER_MASK_TYPE_FRONT_2_BACK_3 = 23;
    public static final int NUMBER_MASK_TYPE_FRONT_2_BACK_4 = 24;
    public static final int NUMBER_MASK_TYPE_FRONT_3_BACK_0 = 30;
    public static final int NUMBER_MASK_TYPE_FRONT_3_BACK_1 = 31;
    public static final int NUMBER_MASK_TYPE_FRONT_3_BACK_2 = 32;
    public static final int NUMBER_MASK_TYPE_FRONT_3_BACK_3 = 33;
    public static final int NUMBER_MASK_TYPE_FRONT_3_BACK_4 = 34;

    /**
     * Record modes are 0 for the default and 1 for split.
     */
    public static final int VOIP_RECORD_MODE_DEFAULT = 0;
    public static final int VOIP_RECORD_MODE_SPLIT = 1;

    /**
     * Auto-play cases run from 0 to 2, and speaker types below run from 0 to 14 with no gaps, 0
     * being the default speaker.
     */
    public static final int IVR_AUTO_PLAY_CASE_CALL = 0;
    public static final int IVR_AUTO_PLAY_CASE_INCOMING_CALL = 1;
    public static final int IVR_AUTO_PLAY_CASE_OUTGOING_CALL = 2;
    public static final int IVR_TTS_SPEAKER_TYPE_DEFAULT = 0;
    public static final int IVR_TTS_SPEAKER_TYPE_XIAOMENG = 1;
    public static final int IVR_TTS_SPEAKER_TYPE_YIGE = 2;
    public static final int IVR_TTS_SPEAKER_TYPE_YIWEN = 3;
    public static final int IVR_TTS_SPEAKER_TYPE_YUNYE = 4;
    public static final int IVR_TTS_SPEAKER_TYPE_DIYIN_MALE = 5;
    public static final int IVR_TTS_SPEAKER_TYPE_JIAZIYIN = 6;
    public static final int IVR_TTS_SPEAKER_TYPE_JIESHUO_FEMALE = 7;
    public static final int IVR_TTS_SPEAKER_TYPE_MEIYAYIN = 8;
    public static final int IVR_TTS_SPEAKER_TYPE_WANQING = 9;
    public static final int IVR_TTS_SPEAKER_TYPE_XINWEN_MALE = 10;
    public static final int IVR_TTS_SPEAKER_TYPE_YANGGUANG_MALE = 11;
    public static final int IVR_TTS_SPEAKER_TYPE_XIAOMING = 12;
    public static final int IVR_TTS_SPEAKER_TYPE_YIGE_NEWS = 13;
    public static final int IVR_TTS_SPEAKER_TYPE_XIAOYUN = 14;

    /**
     * Audio formats start at 1, so 0 matches no format constant here.
     */
    public static final int AUDIO_FORMAT_M4A = 1;
    public static final int AUDIO_FORMAT_WAV = 2;
    public static final int AUDIO_FORMAT_AAC = 3;
    public static final int AUDIO_FORMAT_MP3 = 4;

    /**
     * The general restriction policies run from 0 to 6, and the later codes run from 10 to 18,
     * leaving 7 to 9 unused.
     */
    public static final int RESTRICTION_POLICY_DEFAULT = 0;
    public static final int RESTRICTION_POLICY_FORBIDDEN = 1;
    public static final int RESTRICTION_POLICY_FORCE_TURN_ON = 2;
    public static final int RESTRICTION_POLICY_BLACKLIST = 3;
    public static final int RESTRICTION_POLICY_WHITELIST = 4;
    public static final int RESTRICTION_POLICY_ON = 5;
    public static final int RESTRICTION_POLICY_OFF = 6;
    /**
     * BEIDOU has the same value 1 as RESTRICTION_POLICY_FORBIDDEN, so the two cannot be told apart
     * by value alone.
     */
    public static final int RESTRICTION_POLICY_LOCATION_MODE_BEIDOU = 1;
    public static final int RESTRICTION_POLICY_USB_TRANSFER_MTP = 10;
    public static final int RESTRICTION_POLICY_USB_TRANSFER_PTP = 11;
    public static final int RESTRICTION_POLICY_NAVBAR_KEY = 12;
    public static final int RESTRICTION_POLICY_NAVBAR_CLASSIC = 13;
    public static final int RESTRICTION_POLICY_NAVBAR_FULL_SCREEN = 14;
    public static final int RESTRICTION_POLICY_WHITELIST_TWO = 15;
    public static final int RESTRICTION_POLICY_HIDE_ALERT_WINDOW_NOTIFICATION = 16;
    public static final int RESTRICTION_POLICY_HIDE_FOREGROUND_SERVICE_NOTIFICATION = 17;
    public static final int RESTRICTION_POLICY_HIDE_WINDOW_AND_SERVICE_NOTIFICATION = 18;

    /**
     * Telecom flags are bit masks. The SIM bits are 0x01 and 0x02 and the direction bits are 0x10
     * and 0x20, so the two groups never overlap and can be combined with |, as in SIM1 | IN =
     * 0x21.
     */
    public static final int POLICY_TELECOM_FLAG_SIM1 = 0x00000001;
    public static final int POLICY_TELECOM_FLAG_SIM2 = 0x00000002;
    /**
     * SIM_ALL works out to 0x01 | 0x02 = 0x03, covering both SIM bits.
     */
    public static final int POLICY_TELECOM_FLAG_SIM_ALL = POLICY_TELECOM_FLAG_SIM1 | POLICY_TELECOM_FLAG_SIM2;
    public static final int POLICY_TELECOM_FLAG_IN = 0x00000020;
    public static final int POLICY_TELECOM_FLAG_OUT = 0x00000010;
    /**
     * IN_OUT works out to 0x20 | 0x10 = 0x30; IN holds the higher bit even though it is declared
     * before OUT.
     */
    public static final int POLICY_TELECOM_FLAG_IN_OUT = POLICY_TELECOM_FLAG_IN | POLICY_TELECOM_FLAG_OUT;
}
