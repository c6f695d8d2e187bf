/*
 * Concrete FutureBase, so a value can be stored, completed and awaited.
 */
package executors

import concurrent.FutureBase

class PendingResult : FutureBase()
