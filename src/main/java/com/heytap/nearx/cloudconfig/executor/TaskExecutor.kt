/*
 * Holds one process-wide queue for update work. A single daemon thread runs it, so a task can rely
 * on every task queued before it having finished, and the thread never keeps the JVM alive.
 */
package com.heytap.nearx.cloudconfig.executor

import java.util.concurrent.Executors

class TaskExecutor {

    /**
     * Runs tasks on one background daemon thread, in the order they are given.
     */
    object TaskExecutorHolder {
        private val executor = Executors.newSingleThreadExecutor { task ->
            Thread(task, "config-task").apply { isDaemon = true }
        }

        fun execute(task: () -> Unit) {
            executor.execute(task)
        }
    }
}
