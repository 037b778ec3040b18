/*
 * Shows a setup and status screen for the brightness shortcut. Its buttons open the system pages
 * for the write-settings permission, accessibility services and app details, and a restore button
 * calls BrightnessOverride.restore directly. refresh rebuilds every label from three facts:
 * whether settings may be written, whether VolumeShortcutService is an enabled accessibility
 * service, and whether the override flag is set. It runs on resume, after a restore tap, and on
 * any change to the preferences file BrightnessOverride writes. That change listener is registered
 * from onStart to onStop, so the screen follows toggles made by the service while it is visible.
 */
package org.selsalin

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.WindowInsets
import android.view.accessibility.AccessibilityManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

class MainActivity : Activity(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * The file name matches the one in BrightnessOverride; with any other name the listener would
     * never see the active flag change.
     */
    private val preferences by lazy { getSharedPreferences("brightness_override", MODE_PRIVATE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Pads the scroll view by the system bars and display cutout so content is not drawn under
        // them; the insets are returned unchanged.
        findViewById<View>(R.id.scroll).setOnApplyWindowInsetsListener { view, insets ->
            val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }

        findViewById<Button>(R.id.settings_permission).setOnClickListener {
            openSettings(
                Intent(
                    Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:$packageName"),
                ),
            )
        }
        findViewById<Button>(R.id.accessibility_permission).setOnClickListener {
            openSettings(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
        findViewById<Button>(R.id.app_info).setOnClickListener {
            openSettings(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName"),
                ),
            )
        }
        findViewById<Button>(R.id.restore).setOnClickListener {
            // Returns false when permission is missing, no override is recorded, or a write fails,
            // and each of these shows the failure toast.
            val changed = BrightnessOverride.restore(this)
            Toast.makeText(
                this,
                if (changed) R.string.restored else R.string.restore_failed,
                Toast.LENGTH_SHORT,
            ).show()
            refresh()
        }
    }

    override fun onStart() {
        super.onStart()
        preferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onStop() {
        preferences.unregisterOnSharedPreferenceChangeListener(this)
        super.onStop()
    }

    /**
     * Fires for any key in the file, so one full refresh covers the flag and the saved values
     * alike.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        refresh()
    }

    private fun refresh() {
        val canWriteSettings = Settings.System.canWrite(this)
        // Matches on both package and class name, since the enabled list also holds services of
        // other apps.
        val accessibilityEnabled = getSystemService(AccessibilityManager::class.java)
            .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            .any { service ->
                val serviceInfo = service.resolveInfo.serviceInfo
                serviceInfo.packageName == packageName &&
                    serviceInfo.name == VolumeShortcutService::class.java.name
            }
        val active = BrightnessOverride.isActive(this)

        findViewById<TextView>(R.id.status).setText(
            when {
                // Missing setup outranks the active state: if either permission is missing, the
                // status says so even while an override is recorded.
                !canWriteSettings || !accessibilityEnabled -> R.string.status_setup
                active -> R.string.status_sunlight
                else -> R.string.status_ready
            },
        )
        findViewById<TextView>(R.id.status_detail).setText(
            when {
                !canWriteSettings || !accessibilityEnabled -> R.string.status_setup_detail
                active -> R.string.status_sunlight_detail
                else -> R.string.status_ready_detail
            },
        )

        findViewById<Button>(R.id.settings_permission).apply {
            setText(if (canWriteSettings) R.string.settings_allowed else R.string.settings_allow)
            isEnabled = !canWriteSettings
        }
        findViewById<TextView>(R.id.settings_step).setText(
            if (canWriteSettings) R.string.settings_step_done else R.string.settings_step_pending,
        )
        // The restricted-settings step shows only on Android 13 and later, and its presence shifts
        // the accessibility step's number from 2 to 3, which is passed below as a format argument.
        val needsRestrictedSettingsStep = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        findViewById<View>(R.id.restricted_settings_step).visibility =
            if (needsRestrictedSettingsStep) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.restricted_settings_title).setText(
            if (accessibilityEnabled) {
                R.string.restricted_settings_available
            } else {
                R.string.restricted_settings_title
            },
        )
        findViewById<TextView>(R.id.restricted_settings_detail).setText(
            if (accessibilityEnabled) {
                R.string.restricted_settings_not_needed
            } else {
                R.string.restricted_settings_detail
            },
        )
        findViewById<TextView>(R.id.accessibility_step).setText(
            getString(
                if (accessibilityEnabled) {
                    R.string.accessibility_step_done
                } else {
                    R.string.accessibility_step_pending
                },
                if (needsRestrictedSettingsStep) 3 else 2,
            ),
        )
        findViewById<Button>(R.id.accessibility_permission).setText(
            if (accessibilityEnabled) {
                R.string.accessibility_manage
            } else {
                R.string.accessibility_enable
            },
        )

        // Restoring needs both a recorded override and write permission, the same checks restore
        // itself makes.
        findViewById<Button>(R.id.restore).isEnabled = active && canWriteSettings
    }

    private fun openSettings(intent: Intent) {
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            // Falls back to the main settings page when no activity handles the specific intent on
            // this device.
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }
}
