/*
 * Switches the system screen brightness to its top manual level and later puts back the earlier
 * level and mode, keeping those values and an active flag in a private preferences file. maximum
 * records the old state only while the flag is clear, so repeated calls never overwrite the saved
 * values with 255. restore writes them back and clears the flag only if both writes succeed.
 * toggle chooses between the two by the flag, and both return false when settings may not be
 * written.
 */
package org.selsalin

import android.content.ContentResolver
import android.content.Context
import android.provider.Settings

object BrightnessOverride {
    private const val PREFERENCES = "brightness_override"
    private const val KEY_ACTIVE = "active"
    private const val KEY_BRIGHTNESS = "brightness"
    private const val KEY_MODE = "mode"
    private const val DEFAULT_BRIGHTNESS = 128

    fun isActive(context: Context): Boolean =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getBoolean(KEY_ACTIVE, false)

    fun toggle(context: Context): Boolean =
        if (isActive(context)) restore(context) else maximum(context)

    fun maximum(context: Context): Boolean {
        if (!canWrite(context)) return false

        val resolver = context.contentResolver
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // When the flag is already set the screen is already at 255, so reading it again would
        // replace the remembered level; the snapshot is skipped.
        val alreadyActive = preferences.getBoolean(KEY_ACTIVE, false)

        if (!alreadyActive) {
            val brightness = getInt(
                resolver = resolver,
                name = Settings.System.SCREEN_BRIGHTNESS,
                defaultValue = DEFAULT_BRIGHTNESS,
            )
            val mode = getInt(
                resolver = resolver,
                name = Settings.System.SCREEN_BRIGHTNESS_MODE,
                defaultValue = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
            )

            // commit is synchronous, so the flag is set only once level and mode are stored; if
            // storing fails, the screen is left untouched.
            val saved = preferences.edit()
                .putInt(KEY_BRIGHTNESS, brightness)
                .putInt(KEY_MODE, mode)
                .putBoolean(KEY_ACTIVE, true)
                .commit()
            if (!saved) return false
        }

        // Mode goes to manual before the level is written; the && skips the brightness write when
        // the mode write fails.
        return try {
            Settings.System.putInt(
                resolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
            ) && Settings.System.putInt(
                resolver,
                Settings.System.SCREEN_BRIGHTNESS,
                255,
            )
        } catch (_: SecurityException) {
            false
        }
    }

    fun restore(context: Context): Boolean {
        if (!canWrite(context)) return false

        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        if (!preferences.getBoolean(KEY_ACTIVE, false)) return false

        return try {
            val resolver = context.contentResolver
            val restored = Settings.System.putInt(
                resolver,
                Settings.System.SCREEN_BRIGHTNESS,
                preferences.getInt(KEY_BRIGHTNESS, DEFAULT_BRIGHTNESS),
            ) && Settings.System.putInt(
                resolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                preferences.getInt(
                    KEY_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                ),
            )
            // The flag stays set when either write fails, so a later restore or toggle retries
            // with the same saved values.
            restored && preferences.edit().putBoolean(KEY_ACTIVE, false).commit()
        } catch (_: SecurityException) {
            false
        }
    }

    private fun canWrite(context: Context): Boolean = Settings.System.canWrite(context)

    private fun getInt(
        resolver: ContentResolver,
        name: String,
        defaultValue: Int,
    ): Int = Settings.System.getInt(resolver, name, defaultValue)
}
