/*
 * The app's start under Robolectric, its Android host here: it connects VolumeShortcutService as
 * the system does, launches the launcher activity from the manifest, sends the volume keys given
 * in -Dkeys (up, down or both, comma separated), and prints the screen's texts and saves a picture
 * of it to target/screen.png. -DwriteSettings=true grants the write-settings permission, as the
 * user does on its system page. Run: mvn -q test -Dtest=Start [-Dkeys=both] [-DwriteSettings=true]
 */
package org.selsalin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StreamVolume::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        Host.allowWriteSettings(System.getProperty("writeSettings") == "true")
        val service = Host.connectService()
        val launch = Host.app.packageManager.getLaunchIntentForPackage(Host.app.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()

        System.getProperty("keys").orEmpty().split(',').filter { it.isNotBlank() }.forEach {
            when (it.trim()) {
                "up" -> Host.press(service, KeyEvent.KEYCODE_VOLUME_UP)
                "down" -> Host.press(service, KeyEvent.KEYCODE_VOLUME_DOWN)
                "both" -> Host.press(service, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN)
                else -> error("unknown key $it")
            }
            Host.idle(1000)
            println("after $it: volume ${Host.volume()}, brightness ${Host.brightness()}")
        }

        val content = activity.findViewById<View>(R.id.content)
        print(content)
        val picture = Bitmap.createBitmap(content.width, content.height, Bitmap.Config.ARGB_8888)
        Canvas(picture).apply { drawColor(activity.getColor(R.color.background)) }.also(content::draw)
        File("target/screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: target/screen.png")
    }

    private fun print(view: View) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is Button -> println("[${view.text}] ${if (view.isEnabled) "enabled" else "disabled"}")
            is TextView -> println(view.text)
            is ViewGroup -> (0 until view.childCount).forEach { print(view.getChildAt(it)) }
        }
    }
}
