package com.zenvalin.aprsclient

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import com.zenvalin.aprsclient.testing.AppHost
import com.zenvalin.aprsclient.testing.views
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): starts the app the way Android does, under Robolectric, against the
 * APRS-IS stand-in on 127.0.0.1, lets it run, prints what the screen shows and saves a PNG of it
 * to target/start/screen.png. Run with
 * `mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dtest.redirect=false`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppLauncher {

    @Test
    fun start() = AppHost().use { host ->
        host.saveSettings(host.settings.copy(connectOnStart = true))
        val activity = host.startActivity()
        host.waitFor("login", 20_000) { activity.statusTv.text == "IS Connected" }
        host.peer("W1AW").use { peer ->
            peer.send("W1AW>APRS,TCPIP*:!4140.00N/07240.00W-Hello from the APRS-IS stand-in")
            host.waitFor("packet from the network") { activity.vm.packets.value.any { it.fromCall == "W1AW" } }
        }
        host.idle(5_000)
        activity.switchTab(1)
        host.idle(1_000)

        val root = activity.window.decorView
        val texts = root.views<TextView>().filter { it.isShown && it.text.isNotBlank() }
            .map { it.text.toString().replace('\n', ' ') }
        val out = File("target/start").apply { mkdirs() }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val report = "Status: ${activity.statusTv.text}\nVisible texts:\n" + texts.joinToString("\n") { "  $it" }
        File(out, "screen.txt").writeText(report)
        println(report)
        println("Screen saved to ${File(out, "screen.png").absolutePath}")
    }
}
