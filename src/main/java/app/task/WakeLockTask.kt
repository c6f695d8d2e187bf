/*
 * Holds one PowerManager wake lock and adds no behavior around it.
 */
package app.task

import android.os.PowerManager

class WakeLockTask(val wakeLock: PowerManager.WakeLock)
