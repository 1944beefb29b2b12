/*
 * Runs tasks on two threads. post queues tasks on one background worker, so they run one at a time
 * in order. main posts tasks to the Android main looper.
 */
package com.cleversolutions.basement

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import com.cleversolutions.ads.CAS
import java.util.concurrent.Executors

object CASHandler {
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Created on first use, once the main looper exists.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun post(task: Runnable) {
        worker.execute(task)
    }

    fun main(task: Runnable) {
        mainHandler.post(task)
    }

    fun isNetworkConnected(): Boolean {
        // Needs CAS.application to be set first, otherwise the lateinit read throws.
        val manager = CAS.application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
