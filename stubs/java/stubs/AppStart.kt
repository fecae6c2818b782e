// The app's start on these machines, which have no Android device: Robolectric is the host. It
// starts the SQL Server stand-in with stubs/sample.sql on 127.0.0.1:1433 (unless one already
// listens there), launches MainActivity, prints the texts that its first screen shows and writes
// the screen to target/main-activity.png. Surefire runs it only when named:
//   mvn -q test -Dtest=AppStart
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import com.lorvidor.mobile.ui.Screen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class AppStart {
    @Test
    fun start() {
        val standIn = runCatching { SqlServerStandIn(1433).load(File("db/schema.sql"), File("stubs/sample.sql")).start() }.getOrNull()
        val screen = Screen(null)
        screen.waitFor { !screen.shows("處理中…") }
        screen.views().filterIsInstance<android.widget.TextView>().forEach { println("${it.javaClass.simpleName}: ${it.text.ifEmpty { it.hint ?: "" }}") }
        val root = screen.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/main-activity.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/main-activity.png")
        standIn?.stop()
    }
}
