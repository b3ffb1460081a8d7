package cn.veltanix.nexcall.vivo

/**
 * vivo IVR 异常，携带错误码。
 */
class VivoIvrException(val code: Int, message: String?) :
    RuntimeException("vivo IVR error code=$code message=${message ?: "no message"}")
