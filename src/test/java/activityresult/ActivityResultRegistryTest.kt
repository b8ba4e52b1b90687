/*
 * Checks how a request-code registry routes activity results. A result reaches only the callback
 * registered under the key its code was issued for, and it passes through the contract's
 * parseResult on the way. A result that arrives before any callback exists is held and handed to
 * the first callback registered. onLaunch is stubbed, so nothing is started, and the tests call
 * dispatchResult directly.
 */
package activityresult

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContract
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ActivityResultRegistryTest {
    private val registry = object : ActivityResultRegistry() {
        // Does nothing, so the tests mark keys as launched and dispatch results by hand.
        override fun onLaunch(requestCode: Int, contract: ActivityResultContract<*, *>?, input: Any?) {}
    }

    // Parses a result into "code:extra" so the test sees both what came back and that the contract ran.
    private val contract = object : ActivityResultContract<Unit, String>() {
        override fun createIntent(context: Context, input: Unit) = Intent()
        override fun parseResult(resultCode: Int, intent: Intent?) = "$resultCode:${intent?.getStringExtra("v")}"
    }

    @Test
    fun routesAResultToTheCallbackOfItsKey() {
        val a = mutableListOf<Any?>()
        val b = mutableListOf<Any?>()
        registry.register("a", contract, ActivityResultCallback<Any?> { a += it })
        registry.register("b", contract, ActivityResultCallback<Any?> { b += it })
        // Marks the key as launched, as a launch would; the assertions below show that dispatching
        // the result removes it.
        registry.launchedKeys.add("b")

        val code = registry.codesByKey["b"] as Int
        // The test requires codes issued to keys to be at least 65536, well away from a small code
        // such as the 1 dispatched at the end.
        assertTrue(code >= 65536)
        assertTrue(registry.dispatchResult(code, Activity.RESULT_OK, Intent().putExtra("v", "x")))

        // RESULT_OK is -1, so the contract parses the result as "-1:x".
        assertEquals(listOf("-1:x"), b)
        assertEquals(emptyList<Any?>(), a)
        assertFalse(registry.launchedKeys.contains("b"))
        assertFalse("a code it never issued", registry.dispatchResult(1, Activity.RESULT_OK, null))
    }

    @Test
    fun deliversAPendingResultOnceWhenTheCallbackRegisters() {
        registry.assignRequestCode("k")
        // The result is dispatched before any callback exists for k; RESULT_CANCELED is 0, which
        // gives "0:late" below.
        registry.dispatchResult(registry.codesByKey["k"] as Int, Activity.RESULT_CANCELED, Intent().putExtra("v", "late"))

        val got = mutableListOf<Any?>()
        registry.register("k", contract, ActivityResultCallback<Any?> { got += it })
        registry.register("k", contract, ActivityResultCallback<Any?> { got += it })

        // The second registration under the same key gets nothing, because the pending result is
        // delivered only once.
        assertEquals(listOf("0:late"), got)
    }
}
