/*
 * Holds process-wide executors: a fixed pool of processor count plus one threads for network work,
 * a single-thread executor for disk work, and one that posts runnables to the main looper.
 */
package app.catalog

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor

/**
 * 全局的的线程池
 */
object AppExecutors {
    /**
     * Relies on newFixedThreadPool returning a ThreadPoolExecutor; only the network pool is shut
     * down.
     */
    fun shutdown() {
        (networkIO as ThreadPoolExecutor).shutdown()
    }

    private val cpuCount = Runtime.getRuntime().availableProcessors()
    private val maxThreadNum = cpuCount + 1

    private val diskIO: Executor = Executors.newSingleThreadExecutor()

    /** 网络线程池 */
    val networkIO: Executor = Executors.newFixedThreadPool(maxThreadNum)

    /** 主线程调用，处理 UI */
    private val mainThread: Executor = MainThreadExecutor()

    private class MainThreadExecutor : Executor {
        private val handler = Handler(Looper.getMainLooper())

        override fun execute(command: Runnable) {
            handler.post(command)
        }
    }
}
