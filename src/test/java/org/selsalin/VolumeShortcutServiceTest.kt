/*
 * Connects VolumeShortcutService through Host and sends it volume key events. Afterwards it checks
 * the music stream volume, the brightness setting and the vibrator. The StreamVolume shadow counts
 * the service's volume steps on the music stream. Host.idle advances the main looper so that
 * delayed steps and repeats run. Each test reads its starting volume first, because
 * Host.connectService sets the stream to 7 rather than leaving it at 0.
 */
package org.selsalin

import android.content.Intent
import android.media.AudioManager
import android.os.PowerManager
import android.os.VibratorManager
import android.provider.Settings
import android.view.KeyEvent.ACTION_DOWN
import android.view.KeyEvent.ACTION_UP
import android.view.KeyEvent.KEYCODE_VOLUME_DOWN
import android.view.KeyEvent.KEYCODE_VOLUME_UP
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StreamVolume::class])
class VolumeShortcutServiceTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a freshly connected service.
     */
    private val service = Host.connectService()

    @Test
    fun loneKeyStepsTheVolume() {
        val start = Host.volume()
        Host.press(service, KEYCODE_VOLUME_UP)
        assertEquals(start + 1, Host.volume())
        Host.press(service, KEYCODE_VOLUME_DOWN)
        // Idling lets any delayed step run, so the check also shows that the pair of presses left
        // no extra step behind.
        Host.idle(1000)
        assertEquals(start, Host.volume())
    }

    @Test
    fun bothKeysToggleTheBrightnessAndVibrate() {
        Settings.System.putInt(Host.app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 90)
        val start = Host.volume()
        Host.press(service, KEYCODE_VOLUME_UP, KEYCODE_VOLUME_DOWN)
        Host.idle(1000)
        assertEquals(255, Host.brightness())
        assertEquals(start, Host.volume())
        // 70 ms is the length of the vibration the chord must trigger.
        assertEquals(70L, shadowOf(Host.app.getSystemService(VibratorManager::class.java).defaultVibrator).milliseconds)
        // Pressing the keys in the opposite order also counts as the chord and brings back 90.
        Host.press(service, KEYCODE_VOLUME_DOWN, KEYCODE_VOLUME_UP)
        assertEquals(90, Host.brightness())
    }

    @Test
    fun heldKeyRepeatsUntilReleased() {
        val start = Host.volume()
        Host.key(service, KEYCODE_VOLUME_DOWN, ACTION_DOWN)
        // The second event carries repeat = 1, as the system's auto-repeat does. Together with 560
        // ms of idling, the test expects three steps in all.
        Host.key(service, KEYCODE_VOLUME_DOWN, ACTION_DOWN, repeat = 1)
        Host.idle(560)
        assertEquals(start - 3, Host.volume())
        Host.key(service, KEYCODE_VOLUME_DOWN, ACTION_UP)
        Host.idle(1000)
        // Another second of idling adds no steps, so the repeat must stop on ACTION_UP.
        assertEquals(start - 3, Host.volume())
    }

    @Test
    fun keysPassThroughWithTheScreenOffOrInACall() {
        val start = Host.volume()
        val power = shadowOf(Host.app.getSystemService(PowerManager::class.java))
        power.setIsInteractive(false)
        // False means the service did not consume the event, leaving it to the system.
        assertFalse(Host.key(service, KEYCODE_VOLUME_UP, ACTION_DOWN))
        power.setIsInteractive(true)
        // With the audio mode set to a call, volume keys must pass through as well.
        Host.app.getSystemService(AudioManager::class.java).mode = AudioManager.MODE_IN_CALL
        assertFalse(Host.key(service, KEYCODE_VOLUME_UP, ACTION_DOWN))
        Host.idle(1000)
        assertEquals(start, Host.volume())
    }

    @Test
    fun screenOffInterruptAndCancelDropThePendingPress() {
        val start = Host.volume()
        Host.key(service, KEYCODE_VOLUME_UP, ACTION_DOWN)
        // Screen off, onInterrupt and a canceled event each have to drop the pending down press.
        // After all three, the volume is unchanged.
        Host.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        Host.idle(1000)
        Host.key(service, KEYCODE_VOLUME_UP, ACTION_DOWN)
        service.onInterrupt()
        Host.idle(1000)
        Host.key(service, KEYCODE_VOLUME_UP, ACTION_DOWN)
        // The canceled event is still consumed, returning true, while the pending press is
        // dropped.
        assertTrue(Host.key(service, KEYCODE_VOLUME_UP, ACTION_DOWN, canceled = true))
        Host.idle(1000)
        assertEquals(start, Host.volume())
    }
}
