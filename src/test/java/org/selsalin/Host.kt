/*
 * Test helpers that stand in for the parts of Android that join the app's classes: connecting the
 * accessibility service as the system does once the user turns it on, and sending it volume keys.
 * StreamVolume records the volume steps that AudioManager would hand to the system's media
 * sessions, which Robolectric leaves out, as steps of the music stream.
 */
package org.selsalin

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.accessibility.AccessibilityManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager
import java.time.Duration

@Implements(AudioManager::class)
class StreamVolume : ShadowAudioManager() {
    @Implementation
    fun adjustSuggestedStreamVolume(direction: Int, suggestedStreamType: Int, flags: Int) =
        adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, flags)
}

object Host {
    val app get() = RuntimeEnvironment.getApplication()

    /** Sets the app op that the system's write-settings page grants or revokes. */
    fun allowWriteSettings(allowed: Boolean) = shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS,
        Process.myUid(),
        app.packageName,
        if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED,
    )

    /** Reads the service and its config from the manifest, lists it as enabled and connects it. */
    fun connectService(): VolumeShortcutService {
        val resolveInfo = app.packageManager.queryIntentServices(
            Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(app.packageName),
            PackageManager.GET_META_DATA,
        ).single()
        shadowOf(app.getSystemService(AccessibilityManager::class.java))
            .setEnabledAccessibilityServiceList(listOf(AccessibilityServiceInfo(resolveInfo, app)))
        // Robolectric's streams start at 0, which its adjust takes for muted; a device's sits between.
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        return Robolectric.setupService(VolumeShortcutService::class.java).also {
            call(it, "onServiceConnected")
        }
    }

    /** Sends one key event the way the system's key filter does; true when the service took it. */
    fun key(service: VolumeShortcutService, code: Int, action: Int, repeat: Int = 0, canceled: Boolean = false): Boolean {
        val now = SystemClock.uptimeMillis()
        var event = KeyEvent(now, now, action, code, repeat)
        if (canceled) event = KeyEvent.changeFlags(event, KeyEvent.FLAG_CANCELED)
        return call(service, "onKeyEvent", event) as Boolean
    }

    /** Presses the keys in order, then releases them in order. */
    fun press(service: VolumeShortcutService, vararg codes: Int) {
        codes.forEach { key(service, it, KeyEvent.ACTION_DOWN) }
        codes.forEach { key(service, it, KeyEvent.ACTION_UP) }
    }

    fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun brightness() = Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, -1)

    fun volume() = app.getSystemService(AudioManager::class.java).getStreamVolume(AudioManager.STREAM_MUSIC)

    private fun call(service: VolumeShortcutService, name: String, vararg args: Any): Any? =
        VolumeShortcutService::class.java.declaredMethods.single { it.name == name }
            .apply { isAccessible = true }
            .invoke(service, *args)
}
