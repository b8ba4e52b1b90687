/*
 * Checks that the insets handler grows its target view by the top system-bar inset. The height
 * becomes heightOffset plus the inset and the top padding becomes paddingOffset plus the inset,
 * while the other paddings stay as they were.
 */
package activityresult

import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WindowInsetsHandlerTest {
    @Test
    fun addsTheTopInsetToHeightAndTopPadding() {
        val view = View(RuntimeEnvironment.getApplication())
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
        view.setPadding(3, 0, 5, 7)
        val handler = WindowInsetsHandler()
        handler.target = view
        handler.heightOffset = 56
        handler.paddingOffset = 4
        ViewCompat.setOnApplyWindowInsetsListener(view, handler)

        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 0)).build()
        ViewCompat.dispatchApplyWindowInsets(view, insets)

        // Worked example: heightOffset 56 plus the 24 px top inset gives 80, and paddingOffset 4
        // plus 24 gives a top padding of 28.
        assertEquals(80, view.layoutParams.height)
        // Left, right and bottom padding (3, 5, 7) are kept exactly as set before the insets
        // arrived.
        assertEquals(listOf(3, 28, 5, 7), listOf(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom))
    }
}
