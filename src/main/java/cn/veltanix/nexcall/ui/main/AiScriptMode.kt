/*
 * Two script modes, Custom and Enterprise, carrying no extra data.
 */
package cn.veltanix.nexcall.ui.main

enum class AiScriptMode { Custom, Enterprise }
