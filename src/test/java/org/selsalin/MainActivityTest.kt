/*
 * Drives MainActivity through Robolectric's activity controller. It checks the status text and
 * buttons against the write-settings app op, the connected accessibility service and
 * BrightnessOverride's state. After granting the permission and connecting the service, a test
 * pauses and resumes the controller before it reads the screen again. Clicks go through
 * performClick, and their results are read from the latest toast, the next started activity or the
 * views' texts.
 */
package org.selsalin

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs create, start and resume, so the views are filled before a test reads them.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun statusFollowsSetupAndTheOverride() {
        Host.allowWriteSettings(false)
        val controller = launch()
        val activity = controller.get()
        assertEquals(activity.getString(R.string.status_setup), activity.text(R.id.status))
        assertTrue(activity.findViewById<Button>(R.id.settings_permission).isEnabled)
        assertEquals(activity.getString(R.string.accessibility_enable), activity.text(R.id.accessibility_permission))

        Host.allowWriteSettings(true)
        Host.connectService()
        // The new status is read only after a pause and resume, the point where the activity is
        // expected to pick up the granted permission and the connected service.
        controller.pause().resume()
        assertEquals(activity.getString(R.string.status_ready), activity.text(R.id.status))
        assertEquals(activity.getString(R.string.settings_allowed), activity.text(R.id.settings_permission))
        assertFalse(activity.findViewById<Button>(R.id.restore).isEnabled)

        // The level 60 differs from the maximum, so the restore's effect shows in the brightness
        // assertion below.
        Settings.System.putInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 60)
        BrightnessOverride.toggle(activity)
        // No resume happens between the toggle and this check, so the status must follow the
        // override while the activity is showing.
        assertEquals(activity.getString(R.string.status_sunlight), activity.text(R.id.status))
        assertTrue(activity.findViewById<Button>(R.id.restore).performClick())
        assertEquals(activity.getString(R.string.restored), ShadowToast.getTextOfLatestToast())
        assertEquals(60, Host.brightness())
        assertEquals(activity.getString(R.string.status_ready), activity.text(R.id.status))
    }

    @Test
    fun restoreIsOffWithoutWriteSettingsAndFailsWhenRevoked() {
        // The override is turned on before launch with the permission as Robolectric starts it, so
        // restore is already offered when the screen first shows.
        BrightnessOverride.toggle(Host.app)
        val activity = launch().get()
        assertTrue(activity.findViewById<Button>(R.id.restore).isEnabled)
        Host.allowWriteSettings(false)
        // Revoking the permission makes this restore fail. The activity then reports the failure,
        // disables the button and drops back to the setup status.
        activity.findViewById<Button>(R.id.restore).performClick()
        assertEquals(activity.getString(R.string.restore_failed), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.findViewById<Button>(R.id.restore).isEnabled)
        assertEquals(activity.getString(R.string.status_setup), activity.text(R.id.status))
    }

    @Test
    fun stepButtonsOpenTheirPagesOrFallBackToSettings() {
        val app = shadowOf(Host.app)
        // With checkActivities on, a started intent must match a registered ResolveInfo. Only the
        // two actions below resolve, so a button whose own page is missing has to fall back to
        // ACTION_SETTINGS, as the write-settings button does.
        app.checkActivities(true)
        for (action in listOf(Settings.ACTION_SETTINGS, Settings.ACTION_ACCESSIBILITY_SETTINGS)) {
            shadowOf(Host.app.packageManager).addResolveInfoForIntent(
                Intent(action),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "settings"; name = action } },
            )
        }
        val activity = launch().get()
        activity.findViewById<Button>(R.id.accessibility_permission).performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, app.nextStartedActivity.action)
        activity.findViewById<Button>(R.id.settings_permission).performClick()
        assertEquals(Settings.ACTION_SETTINGS, app.nextStartedActivity.action)
    }

    @Test
    fun restrictedSettingsStepShowsFromAndroid13AndShiftsTheStepNumber() {
        val activity = launch().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.restricted_settings_step).visibility)
        assertEquals(activity.getString(R.string.accessibility_step_pending, 3), activity.text(R.id.accessibility_step))
        // S_V2 is the level just below Android 13, so the second launch must hide the
        // restricted-settings step.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S_V2)
        try {
            val older = launch().get()
            assertEquals(View.GONE, older.findViewById<View>(R.id.restricted_settings_step).visibility)
            // Without the restricted-settings step, the accessibility step becomes number 2
            // instead of 3.
            assertEquals(older.getString(R.string.accessibility_step_pending, 2), older.text(R.id.accessibility_step))
        } finally {
            // Restored in finally so that a failed assertion cannot leave later tests running at
            // the lowered level.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
    }
}
