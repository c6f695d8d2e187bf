/*
 * Wraps one Semaphore and adds no behavior of its own.
 */
package app.task

import java.util.concurrent.Semaphore

class SemaphoreTask(val semaphore: Semaphore)
