/*
 * An accessibility service that takes the volume keys while the screen is interactive and no call
 * is active. It feeds each press to a VolumeChord and carries out the returned actions: volume
 * steps go to the suggested stream with the volume panel shown, and a toggle switches the
 * brightness override, with a short vibration on success. Timed work the chord owes is run by a
 * flush runnable posted on the main looper at the chord's deadline. Screen-off, interruption,
 * losing eligibility and destruction all reset the chord and drop the pending flush.
 */
package org.selsalin

import android.accessibilityservice.AccessibilityService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.VibratorManager
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent

class VolumeShortcutService : AccessibilityService() {
    private val handler = Handler(Looper.getMainLooper())
    private val chord = VolumeChord()
    private var receiverRegistered = false
    /**
     * Reschedules itself after each run so repeats continue while a key is held; once the device
     * is no longer eligible it resets instead.
     */
    private val flush = Runnable {
        if (eligible()) {
            dispatch(chord.tick(SystemClock.uptimeMillis()))
            scheduleFlush()
        } else {
            cancelChord()
        }
    }
    private val screenOff = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = cancelChord()
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        // The flag stops a second connect from registering twice and lets onDestroy unregister
        // only what was registered.
        if (!receiverRegistered) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(screenOff, IntentFilter(Intent.ACTION_SCREEN_OFF), RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(screenOff, IntentFilter(Intent.ACTION_SCREEN_OFF))
            }
            receiverRegistered = true
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = cancelChord()

    private fun eligible(): Boolean {
        val audio = getSystemService(AudioManager::class.java)
        return getSystemService(PowerManager::class.java).isInteractive &&
            audio.mode != AudioManager.MODE_IN_CALL &&
            audio.mode != AudioManager.MODE_IN_COMMUNICATION
    }

    override fun onKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode != KeyEvent.KEYCODE_VOLUME_UP && event.keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            return false
        }
        // Returning false leaves the key to the system, so volume behaves normally in calls or
        // with the screen off.
        if (!eligible()) {
            cancelChord()
            return false
        }

        // A canceled event becomes CANCEL whatever its action. A DOWN with repeatCount above zero
        // is a system auto-repeat, which the chord ignores in favour of its own repeat timer.
        val type = when {
            event.isCanceled -> VolumeChord.Event.CANCEL
            event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 -> VolumeChord.Event.DOWN
            event.action == KeyEvent.ACTION_DOWN -> VolumeChord.Event.REPEAT
            event.action == KeyEvent.ACTION_UP -> VolumeChord.Event.UP
            else -> return false
        }
        val key = if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            VolumeChord.Key.UP
        } else {
            VolumeChord.Key.DOWN
        }

        // The old flush is removed first so only one is posted, since the event may move the
        // deadline.
        handler.removeCallbacks(flush)
        dispatch(chord.event(key, type, SystemClock.uptimeMillis()))
        scheduleFlush()
        // Consuming the key stops the system's own volume change, so every step comes from
        // dispatch.
        return true
    }

    private fun scheduleFlush() {
        chord.deadline?.let { handler.postAtTime(flush, it) }
    }

    private fun dispatch(actions: List<VolumeChord.Action>) {
        val audio = getSystemService(AudioManager::class.java)
        for (action in actions) {
            if (action == VolumeChord.Action.TOGGLE_BRIGHTNESS) {
                if (BrightnessOverride.toggle(this)) {
                    getSystemService(VibratorManager::class.java).defaultVibrator
                        .vibrate(VibrationEffect.createOneShot(70L, VibrationEffect.DEFAULT_AMPLITUDE))
                }
            } else {
                audio.adjustSuggestedStreamVolume(
                    if (action == VolumeChord.Action.VOLUME_UP) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER,
                    AudioManager.USE_DEFAULT_STREAM_TYPE,
                    AudioManager.FLAG_SHOW_UI,
                )
            }
        }
    }

    private fun cancelChord() {
        handler.removeCallbacks(flush)
        chord.reset()
    }

    override fun onDestroy() {
        cancelChord()
        if (receiverRegistered) unregisterReceiver(screenOff)
        super.onDestroy()
    }
}
