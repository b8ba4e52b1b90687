/*
 * Holds one shared MainViewModel for the whole process and, at startup, installs a process-wide
 * uncaught-exception handler. That handler writes a text crash report into filesDir/crash_logs and
 * then passes the crash to the handler that was installed before it. Each report holds device and
 * build details, the stack trace and the tail of aprs_log.txt. The companion functions let other
 * code find the newest report or delete them all.
 */
package com.zenvalin.aprsclient

import android.app.Application
import android.os.Build

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AprsApp : Application() {

    /**
     * Null until getViewModel() creates an instance on first use or registerViewModel() stores
     * one; registerViewModel overwrites whatever was held.
     */
    private var _vm: MainViewModel? = null

    /** Returns the singleton ViewModel — creates it if not yet created. */
    fun getViewModel(): MainViewModel =
        _vm ?: MainViewModel(this).also { _vm = it }

    /**
     * Returns the ViewModel only if it has already been created.
     * Unlike getViewModel(), this never creates a new one.
     */
    fun getViewModelIfReady(): MainViewModel? = _vm

    /** Stores the instance so getViewModel() can return it later. */
    fun registerViewModel(vm: MainViewModel) { _vm = vm }

    override fun onCreate() {
        super.onCreate()
        AppLogger.initFileLog(this)
        // Application.onCreate runs before any activity, service or receiver starts, so the
        // handler covers crashes from every component of the process.
        installCrashHandler()
    }

    // ── Crash handler ────────────────────────────────────────────────────────

    private fun installCrashHandler() {
        // Captured before it is replaced so the crash can still reach the platform's handler
        // afterwards, which keeps the normal end-of-process handling.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // Any failure while writing the report is swallowed so it cannot stop the crash
                // from being passed on below.
                writeCrashLog(thread, throwable)
            } catch (e: Exception) { }
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }

    private fun writeCrashLog(thread: Thread, throwable: Throwable) {
        val logDir = File(filesDir, "crash_logs")
        logDir.mkdirs()
        // listFiles() returns null if the directory can't be listed, and pruning is then skipped.
        // With 6 existing logs, the 2 oldest are deleted, so at most 5 exist once this crash's
        // file is added.
        val files = logDir.listFiles()
        // Keep only the 4 newest crash logs before writing a new one
        files?.sortedByDescending { it.lastModified() }?.drop(4)?.forEach { it.delete() }

        // Locale.UK keeps the digits and separators the same whatever the device locale is, and
        // the fixed field order makes file names sort in time order.
        val timestamp = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.UK).format(Date())
        val crashFile = File(logDir, "crash_$timestamp.txt")

        val sw = StringWriter()
        throwable.printStackTrace(PrintWriter(sw))

        // If the lookup fails, pkgInfo stays null and the Version line shows "null (null)" instead
        // of aborting the report.
        val pkgInfo = try {
            packageManager.getPackageInfo(packageName, 0)
        } catch (e: Exception) { null }

        val sb = StringBuilder().apply {
            appendLine("Example APRS Client — Crash Report")
            appendLine("=================================")
            appendLine("Time:        $timestamp")
            appendLine("Version:     ${pkgInfo?.versionName} (${pkgInfo?.longVersionCode})")
            appendLine("Android:     ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            appendLine("Device:      ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("Thread:      ${thread.name}")
            appendLine("")
            appendLine("Stack Trace:")
            appendLine("------------")
            appendLine(sw.toString())
            try {
                val logFile = File(filesDir, "aprs_log.txt")
                if (logFile.exists()) {
                    appendLine("")
                    appendLine("Recent Log (last 200 lines):")
                    appendLine("----------------------------")
                    logFile.readLines().takeLast(200).forEach { appendLine(it) }
                }
            } catch (e: Exception) { }
        }
        // The whole text is built first and written in one call. An exception here goes to the
        // handler's catch, and the AppLogger.e line below is then skipped.
        crashFile.writeText(sb.toString())
        AppLogger.e("CrashHandler", "Crash written to ${crashFile.absolutePath}")
    }

    companion object {
        /**
         * Returns the most recently modified crash_*.txt file, or null when the directory is
         * missing, can't be listed or holds no matching file.
         */
        fun getLatestCrashLog(app: Application): File? {
            return File(app.filesDir, "crash_logs")
                .listFiles()
                ?.filter { it.name.startsWith("crash_") && it.name.endsWith(".txt") }
                ?.maxByOrNull { it.lastModified() }
        }

        fun clearCrashLogs(app: Application) {
            // Deletes every entry in crash_logs, not only crash_*.txt files.
            File(app.filesDir, "crash_logs").listFiles()?.forEach { file ->
                if (!file.delete()) {
                    // If delete fails, truncate to empty and try delete again
                    try {
                        file.writeText("")
                        file.delete()
                    } catch (e: Exception) { }
                }
            }
            // The directory is listed again after deleting, so the count shows the files that
            // survived both delete attempts; it is 0 when the directory is absent.
            AppLogger.i("CrashHandler", "Crash logs cleared (${File(app.filesDir, "crash_logs").listFiles()?.size ?: 0} remaining)")
        }
    }
}
