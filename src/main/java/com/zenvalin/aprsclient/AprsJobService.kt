package com.zenvalin.aprsclient

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import com.zenvalin.aprsclient.service.AprsIsService

/**
 * Periodic watchdog job that restarts the foreground service.
 *
 * Runs on a 15-minute periodic schedule. Each firing checks whether the app *was*
 * connected before (persisted SharedPreferences flag) and, if so, re-starts the
 * foreground service.
 */
class AprsJobService : JobService() {

    companion object {
        private const val JOB_ID = 1001
        /**
         * JobScheduler clamps periodic intervals to a minimum of 15 minutes, so a shorter value
         * here would not make the job fire more often.
         */
        private const val INTERVAL_MS = 15 * 60 * 1000L   // 15 minutes

        /** Schedule the periodic watchdog. No-op if already scheduled. */
        fun schedule(ctx: Context) {
            val scheduler = ctx.getSystemService(JobScheduler::class.java) ?: return
            // When a job is already pending, it is left as it is, so repeated calls keep its
            // existing timing rather than restarting the period.
            if (scheduler.getPendingJob(JOB_ID) != null) return   // already scheduled
            scheduler.schedule(
                JobInfo.Builder(JOB_ID,
                    ComponentName(ctx, AprsJobService::class.java))
                    .setPeriodic(INTERVAL_MS)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)   // survive device reboots
                    .build()
            )
        }

        /** Cancel the watchdog. */
        fun cancel(ctx: Context) {
            ctx.getSystemService(JobScheduler::class.java)?.cancel(JOB_ID)
        }
    }

    override fun onStartJob(params: JobParameters): Boolean {
        // Only restart the service if we were connected before.
        val prefs = getSharedPreferences("aprs_state", MODE_PRIVATE)
        // A missing flag counts as not connected, so the service is never started before a
        // connection has set the flag.
        if (prefs.getBoolean("was_connected", false)) {
            AppLogger.d("AprsJobService", "Watchdog job firing — ensuring service is alive")
            // A service started this way must call startForeground() soon after, or the system
            // stops it.
            startForegroundService(Intent(this, AprsIsService::class.java))
        }
        // Re-schedule the next firing before finishing.
        schedule(this)
        jobFinished(params, false)
        // false means no work continues on another thread after this method returns.
        return false
    }

    override fun onStopJob(params: JobParameters) = true  // reschedule if stopped early
}
