/*
 * Holds a last-run time that starts at 0 and is readable across threads.
 */
package app.task

class TimestampRunnable {
    @Volatile var lastRunTime: Long = 0
}
