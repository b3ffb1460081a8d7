package cn.veltanix.nexcall.vivo

import android.app.admin.DeviceAdminReceiver

/**
 * 设备管理员 Receiver —— 调用 vivo 企业 API 时作为 admin ComponentName。
 */
class VivoDeviceAdminReceiver : DeviceAdminReceiver()
