/*
 * Holds a disk-write executor, which by default is a new single-thread one for each instance.
 */
package workers

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class Workers(val diskWrite: ExecutorService = Executors.newSingleThreadExecutor())
