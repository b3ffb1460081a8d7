/*
 * Enum with a single value, Login, and no other modes.
 */
package cn.veltanix.nexcall.ui.main

enum class AuthMode { Login }
