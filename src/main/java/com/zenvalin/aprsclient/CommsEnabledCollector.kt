package com.zenvalin.aprsclient

import kotlinx.coroutines.flow.FlowCollector

class CommsEnabledCollector(
    private val activity: MainActivity,
    private val commsAdapter: CommsAdapter,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False values are ignored, and a null rawLogLine collects nothing; collect suspends here,
        // holding this emit open.
        if (!value) return
        // Collects raw log lines for as long as the surrounding scope is active
        activity.vm.getRawLogLine()?.collect(CommsLineCollector(activity, commsAdapter))
    }
}
