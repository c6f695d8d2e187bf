/*
 * Holds three loose references, a started flag that isReady reports, and the next scheduled task.
 */
package messaging

import app.task.ScheduledTaskHolder

class SubscriptionState(val target: Any?, val worker: Any?, val queue: Any?) {
    var started = false
    var scheduledTask: ScheduledTaskHolder? = null

    fun isReady() = started
}
