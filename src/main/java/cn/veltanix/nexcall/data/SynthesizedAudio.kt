/*
 * Pairs a ByteArray of audio samples with their sample rate.
 */
package cn.veltanix.nexcall.data

class SynthesizedAudio(val pcm16: ByteArray, val sampleRate: Int)
