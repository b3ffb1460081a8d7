/*
 * Names five states: Idle, Recording, Training, Trained and Error.
 */
package cn.veltanix.nexcall.ui.main

internal enum class CloneState { Idle, Recording, Training, Trained, Error }
