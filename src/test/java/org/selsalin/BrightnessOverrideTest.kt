/*
 * Checks that BrightnessOverride raises the screen to full brightness in manual mode, then puts
 * back the saved level and mode. Robolectric's settings store stands in for the screen. Each test
 * starts from level 80 in automatic mode, so a restore can be told apart from the maximum of 255.
 * Host toggles the write-settings app op to check that calls return false and leave the settings
 * alone when the permission is missing.
 */
package org.selsalin

import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrightnessOverrideTest {
    private val app get() = Host.app

    @Before
    fun saved() {
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 80)
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
    }

    /**
     * Pairs the level with the mode so that one assertEquals checks both.
     */
    private fun screen() = Host.brightness() to Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE)

    @Test
    fun toggleSetsMaximumThenRestoresLevelAndMode() {
        assertTrue(BrightnessOverride.toggle(app))
        assertEquals(255 to Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, screen())
        assertTrue(BrightnessOverride.isActive(app))
        assertTrue(BrightnessOverride.toggle(app))
        assertEquals(80 to Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, screen())
        assertFalse(BrightnessOverride.isActive(app))
    }

    @Test
    fun repeatedMaximumKeepsTheFirstSavedLevel() {
        assertTrue(BrightnessOverride.maximum(app))
        // The second maximum must not overwrite the saved 80 with 255, or the restore below would
        // give back 255.
        assertTrue(BrightnessOverride.maximum(app))
        assertTrue(BrightnessOverride.restore(app))
        assertEquals(80 to Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, screen())
        assertFalse("nothing left to restore", BrightnessOverride.restore(app))
    }

    @Test
    fun withoutWriteSettingsNothingChanges() {
        Host.allowWriteSettings(false)
        assertFalse(BrightnessOverride.toggle(app))
        assertFalse(BrightnessOverride.isActive(app))
        Host.allowWriteSettings(true)
        // The permission is granted only for this call, so a level is saved before the permission
        // is revoked again.
        BrightnessOverride.maximum(app)
        Host.allowWriteSettings(false)
        assertFalse(BrightnessOverride.toggle(app))
        assertTrue("the saved level stays for a later restore", BrightnessOverride.isActive(app))
        // The failed toggle neither restored nor changed the screen, so it stays at the maximum.
        assertEquals(255 to Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, screen())
    }
}
