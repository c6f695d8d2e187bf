package retry

import dispatch.ExecutorHolder

/** The caller's work, rerun on [executor]. */
abstract class RetryTask(val executor: ExecutorHolder) : Runnable
