package com.zenvalin.aprsclient.testing

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.zenvalin.aprsclient.AprsApp
import com.zenvalin.aprsclient.MainViewModel
import com.zenvalin.aprsclient.data.AppSettings
import com.zenvalin.aprsclient.data.ConnectionState
import com.zenvalin.aprsclient.data.SettingsRepository
import com.zenvalin.aprsclient.service.AprsIsService
import java.io.Closeable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Plays Android's part for AprsIsService under Robolectric, where startService only records the
 * intent and bindService needs a registered binder: it saves the given settings, creates the
 * service (as a first start or BIND_AUTO_CREATE would), registers its binder, and hands each
 * started intent to onStartCommand. The service's coroutines run on a virtual clock ([clock],
 * moved by [advance]) so that its long waits (keepalive, message retries) take no real time;
 * socket I/O still runs on real threads.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class AppHost(var settings: AppSettings) : Closeable {
    val app: Application = RuntimeEnvironment.getApplication()
    val clock = TestCoroutineScheduler()
    private var controller: ServiceController<AprsIsService>? = null
    val service: AprsIsService get() = checkNotNull(controller) { "service not created" }.get()
    private var startId = 0

    init {
        save(settings)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Saves the settings as the Settings screen does (SettingsRepository). */
    fun save(settings: AppSettings) {
        this.settings = settings
        runBlocking { SettingsRepository(app).saveSettings(settings) }
    }

    /**
     * Creates the service, binds the view model to it and connects through it, as the app does
     * from its Connect button; returns once logged in.
     */
    fun connect(vm: MainViewModel = (app as AprsApp).getViewModel()): MainViewModel {
        if (controller == null) createService()
        vm.bindService()
        // The view model sends its settings as the connect extras: wait until they are the saved ones
        await("saved settings in the view model") { vm.isBound.value && vm.settings.value == settings }
        vm.connect()
        await("login") { vm.connectionState.value is ConnectionState.LoggedIn }
        return vm
    }

    fun createService(): AprsIsService {
        val c = Robolectric.buildService(AprsIsService::class.java)
        AprsIsService::class.java.getDeclaredField("serviceScope").apply { isAccessible = true }
            .set(c.get(), CoroutineScope(SupervisorJob() + UnconfinedTestDispatcher(clock)))
        controller = c.create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, AprsIsService::class.java), service.onBind(Intent()))
        return service
    }

    /** Hands the intents started since the last call to the service; returns all of them. */
    fun deliver(): List<Intent> {
        val started = generateSequence { shadowOf(app).nextStartedService }.toList()
        for (i in started) if (i.component?.className == AprsIsService::class.java.name) {
            if (controller == null) createService()
            service.onStartCommand(i, 0, ++startId)
        }
        return started
    }

    /** Runs the main looper and delivers started intents until [cond] holds. */
    fun await(what: String, timeoutMs: Long = 5000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            deliver()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /**
     * Moves the service's virtual clock on. Keep a test's total under 10 minutes: the service's
     * 10-minute save also fetches the ISS TLE from the internet.
     */
    fun advance(ms: Long) { clock.advanceTimeBy(ms); clock.runCurrent() }

    override fun close() {
        controller?.destroy()
        controller = null
    }
}
