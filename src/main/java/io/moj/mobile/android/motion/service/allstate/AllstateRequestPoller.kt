/*
 * Polls the Allstate services endpoint for one request id on a fixed schedule. Construction starts
 * polling at once. It creates a one-thread scheduled executor that runs the polling runnable every
 * period seconds. Each run gets the MojioClient from Koin and passes the response to a
 * data-persisting callback. updateServiceRequestId changes the id that later runs use. cancel
 * stops the schedule.
 */
package io.moj.mobile.android.motion.service.allstate

import android.content.Context

import io.moj.java.sdk.logging.Log
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.AllStateDataPersistingCallback
import io.moj.mobile.android.motion.data.model.allstate.AllstateActiveRequestResponse
import io.moj.mobile.android.motion.util.extension.getApp
import io.moj.mobile.module.utility.android.extension.TAG

import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import org.koin.android.ext.android.getKoin

class AllstateRequestPoller(
    val allstateRequestId: String,
    period: Long,
    private val context: Context
) {
    companion object {
        private val TAG = AllstateRequestPoller::class.java.simpleName
    }

    private var executor: ScheduledExecutorService? = null
    private var future: Future<*>? = null
    private var allstateRequestPollingRunnable: AllstateRequestPollingRunnable? = null

    init{
        schedule(allstateRequestId, period)
    }

    private fun schedule(allstateRequestId: String, period: Long) {
        executor = Executors.newScheduledThreadPool(1)
        allstateRequestPollingRunnable = AllstateRequestPollingRunnable(allstateRequestId, context)
        // The initial delay and the period are both the period value in seconds. For example, a
        // period of 30 first polls at 30s, then at 60s, 90s and so on until cancel is called.
        future = executor!!.scheduleAtFixedRate(allstateRequestPollingRunnable!!, period, period, TimeUnit.SECONDS)
    }

    fun cancel() {
        // cancel(true) interrupts a run that is in progress. shutdown then makes the executor
        // refuse new tasks. Both fields are set in init, so the non-null assertions hold here.
        future!!.cancel(true)
        executor!!.shutdown()
    }

    fun updateServiceRequestId(id: String) {
        allstateRequestPollingRunnable!!.setAllstateRequestId(id)
    }

    private class AllstateRequestPollingRunnable(
        private var allstateRequestId: String?,
        private val context: Context
    ) : Runnable {

        override fun run() {
            Log.d(this.TAG, "Polling allstate request with id: $allstateRequestId...")
            val client: MojioClient = context.getApp().getKoin().rootScope.get()
            client
                .allstateApi
                ?.getServices(allstateRequestId)!!
                .enqueue(AllStateDataPersistingCallback(context.getApp(), this.TAG).withDelete(
                    AllstateActiveRequestResponse::class.java
                ))
        }

        /**
         * The new id takes effect from the next scheduled run, because run reads this field each
         * time it executes.
         */
        internal fun setAllstateRequestId(allstateRequestId: String){
            this.allstateRequestId = allstateRequestId
        }
    }
}
