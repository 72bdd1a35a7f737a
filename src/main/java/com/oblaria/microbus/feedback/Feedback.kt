/*
 * Plays short vibration patterns and notification tones to confirm success, failure or a tap. Each
 * public call first looks up the device vibrator, vibrates if it has one, then success and failure
 * play a tone. Every tone gets its own ToneGenerator, which a background thread releases once the
 * tone should have ended. Exceptions from vibrating or tone playback are swallowed, so feedback
 * never interrupts the caller.
 */
package com.oblaria.microbus.feedback

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/** Small helper that gives vibration + sound feedback. */
object Feedback {

    private fun vibrator(context: Context): Vibrator? {
        // From Android 12 (S) on, the vibrator comes from VibratorManager; older releases use the
        // deprecated VIBRATOR_SERVICE, and a failed cast gives null.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            vm?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }

    /** Two short vibration pulses + a tone. */
    fun success(context: Context) {
        // With no vibrator only the vibration is skipped; the tone still plays.
        val vib = vibrator(context)?.takeIf { it.hasVibrator() }
        // Any exception from vibrate is dropped here, so the tone below still plays.
        runCatching {
            // Timings 0,60,80,60 ms with amplitudes 0,220,0,220 give two 60 ms pulses 80 ms apart,
            // and -1 means the pattern does not repeat.
            vib?.vibrate(
                VibrationEffect.createWaveform(
                    longArrayOf(0, 60, 80, 60),
                    intArrayOf(0, 220, 0, 220),
                    -1,
                )
            )
        }
        playTone(ToneGenerator.TONE_PROP_ACK, durationMs = 180)
    }

    /** Single long buzz + a tone. */
    fun failure(context: Context) {
        val vib = vibrator(context)?.takeIf { it.hasVibrator() }
        runCatching {
            vib?.vibrate(VibrationEffect.createOneShot(280, VibrationEffect.DEFAULT_AMPLITUDE))
        }
        playTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY, durationMs = 280)
    }

    /** Light tap. */
    fun tap(context: Context) {
        // A tap has no tone, so without a vibrator nothing happens.
        val vib = vibrator(context) ?: return
        if (!vib.hasVibrator()) return
        runCatching {
            vib.vibrate(VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }

    private fun playTone(toneType: Int, durationMs: Int) {
        runCatching {
            // Volume 80 is on ToneGenerator's 0 to 100 scale, on the notification stream.
            val tg = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
            tg.startTone(toneType, durationMs)
            // Release after the tone finishes, on a separate thread.
            Thread {
                try {
                    // The 80 ms margin keeps release from cutting the tone short, so failure's 280
                    // ms tone is released after 360 ms; if the thread is interrupted, the
                    // generator is released early.
                    Thread.sleep((durationMs + 80).toLong())
                } catch (_: InterruptedException) {
                }
                runCatching { tg.release() }
            }.start()
        }
    }
}
