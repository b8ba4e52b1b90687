/*
 * Small top-level helpers for the activity code: joining strings into toasts, builders and
 * formatted text, mapping small integer codes to names or numbers, and handing one array element
 * to a callback as an unsigned value. Two functions return lazy ServiceLoader iterators and
 * rethrow any setup failure as ServiceConfigurationError. The rest build layouts, colour a pair of
 * buttons, and read the activity's current settings through activity.vm. The functions share no
 * state; each works only on its arguments or the activity it is given.
 */
package com.zenvalin.aprsclient

import android.os.Parcelable
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import com.zenvalin.aprsclient.data.AprsSymbols
import java.util.ArrayList
import java.util.ServiceConfigurationError
import kotlin.collections.IntIterator
import kotlin.ranges.IntRange
import kotlin.sequences.Sequence
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.internal.MainDispatcherFactory

fun showToast(head: String, tail: String, activity: MainActivity, duration: Int) {
    val sb = StringBuilder(head)
    sb.append(tail)
    Toast.makeText(activity, sb.toString(), duration).show()
}

fun appendFour(builder: StringBuilder, first: String, second: String, third: String, fourth: String) {
    builder.append(first)
    builder.append(second)
    builder.append(third)
    builder.append(fourth)
}

/**
 * Yields a new instance of each MainDispatcherFactory listed as a service, made only as the
 * iterator reaches it.
 */
@OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)
fun loadMainDispatcherFactories(): Iterator<MainDispatcherFactory> {
    try {
        return java.util.ServiceLoader.load(MainDispatcherFactory::class.java, MainDispatcherFactory::class.java.classLoader).iterator()
    } catch (e: Throwable) {
        // Any failure while setting up the loader, errors included, is rethrown as
        // ServiceConfigurationError with the original kept as the cause.
        throw ServiceConfigurationError(e.message, e)
    }
}

/**
 * Code 2 gives "DROP_OLDEST"; a code outside 1 to 3 gives the four-letter text "null", not a null
 * reference.
 */
fun overflowName(code: Int): String = when (code) {
    1 -> "SUSPEND"
    2 -> "DROP_OLDEST"
    3 -> "DROP_LATEST"
    else -> "null"
}

/**
 * Each code from 1 to 5 maps to one less, so 4 gives 3L; any other code, 0 included, throws
 * NullPointerException.
 */
fun codeToLong(code: Int): Long = when (code) {
    1 -> 0L
    2 -> 1L
    3 -> 2L
    4 -> 3L
    5 -> 4L
    else -> throw NullPointerException()
}

fun countChars(s: CharSequence, kind: String, fn: (Char) -> Any?, transform: String): Int = s.count()

/**
 * toInt keeps the bits, so an offset above Int.MAX_VALUE turns negative: 4294967295u with bits 2
 * gives 1, and the sum wraps on overflow.
 */
fun addUInt(offset: UInt, bits: Int): Int = offset.toInt() + bits

/**
 * last is the inclusive end even for an empty range, so 5..3 with step 2 gives 5.
 */
fun rangeEndPlus(range: IntRange, step: Int): Int = range.last + step

fun createOrientedLayout(activity: MainActivity, orientation: Int): LinearLayout = LinearLayout(activity).apply {
    this.orientation = orientation
}

/**
 * The value is read at call time, so the caller gets a snapshot and sees no later changes.
 */
fun getSettingsValue(activity: MainActivity): com.zenvalin.aprsclient.data.AppSettings = activity.vm.settings.value

// The current settings, as getSettingsValue gives them.
val MainActivity.settings: com.zenvalin.aprsclient.data.AppSettings get() = getSettingsValue(this)

fun invokeCharAt(s: CharSequence, index: Int, fn: (Char) -> Any?): Any? = fn(s[index])

/**
 * Each element is read as unsigned, so byte -1 reaches fn as 255; an index outside the array
 * throws before fn runs, and the int, long and short versions below do the same.
 */
fun invokeByteAt(bytes: ByteArray, index: Int, fn: (UByte) -> Any?): Any? = fn(bytes[index].toUByte())

fun invokeIntAt(ints: IntArray, index: Int, fn: (UInt) -> Any?): Any? = fn(ints[index].toUInt())

fun invokeLongAt(longs: LongArray, index: Int, fn: (ULong) -> Any?): Any? = fn(longs[index].toULong())

fun invokeShortAt(shorts: ShortArray, index: Int, fn: (UShort) -> Any?): Any? = fn(shorts[index].toUShort())

fun concatWithInt(prefix: String, inserted: Int, suffix: String): String =
    prefix + inserted.toString() + suffix

fun concatFour(a: String, b: String, c: String, d: String): String = a + b + c + d

fun concatFive(a: String, b: String, c: String, d: String, e: String): String =
    a + b + c + d + e

/**
 * copyOf(arity) trims args to arity or pads them with nulls: three args with arity 2 pass only the
 * first two, and with arity 4 they pass two extra nulls.
 */
fun formatAndSuffix(
    args: Array<out Any?>,
    arity: Int,
    format: String,
    label: String,
    suffix: String
): String = String.format(format, *args.copyOf(arity)) + suffix

fun buildWithInt(prefix: String, inserted: Int, suffix: String): StringBuilder =
    StringBuilder(prefix).append(inserted.toString()).append(suffix)

fun buildThree(a: String, b: String, c: String): StringBuilder = StringBuilder(a).append(b).append(c)

/**
 * A list already stored under key is replaced by the new empty one, and in a LinkedHashMap the key
 * keeps its old place in iteration order.
 */
fun putNewList(map: LinkedHashMap<Any?, ArrayList<Any>>, key: Any?): ArrayList<Any> = ArrayList<Any>().also {
    map[key] = it
}

/**
 * Works like loadMainDispatcherFactories, but for CoroutineExceptionHandler services.
 */
fun loadExceptionHandlers(): Iterator<CoroutineExceptionHandler> {
    try {
        return java.util.ServiceLoader.load(CoroutineExceptionHandler::class.java, CoroutineExceptionHandler::class.java.classLoader).iterator()
    } catch (e: Throwable) {
        throw ServiceConfigurationError(e.message, e)
    }
}

fun iterateChecked(iterable: Iterable<*>, label: String, fn: (Any?) -> Any?, fnLabel: String): Iterator<*> =
    iterable.iterator()

fun iterateSequence(sequence: Sequence<*>, label: String, fn: (Any?) -> Any?, fnLabel: String): Iterator<*> =
    sequence.iterator()

fun putNewListInMap(map: MutableMap<Any?, Any?>, key: Any?): ArrayList<Any> = ArrayList<Any>().also {
    map[key] = it
}

fun symbolPair(emoji: String, description: String, color: Int, code: Char?): Pair<Char?, AprsSymbols.SymbolInfo> =
    code to AprsSymbols.SymbolInfo(emoji, description, color)

/**
 * Both ends are included, so 1 and 3 yield 1, 2, 3; a start above the end yields nothing.
 */
fun intRangeIterator(start: Int, end: Int): IntIterator = IntRange(start, end).iterator()

/**
 * Returns normally only for null; any parcelable passed in throws ClassCastException.
 */
fun requireNull(it: Parcelable?) {
    if (it != null) throw ClassCastException()
}

/**
 * The first button gets the accent background and text colours, the second the chip background and
 * onSurface text.
 */
fun applyAccentColors(first: Button, second: Button) {
    first.setBackgroundColor(c.accent)
    first.setTextColor(c.accentText)
    second.setBackgroundColor(c.chipBg)
    second.setTextColor(c.onSurface)
}
