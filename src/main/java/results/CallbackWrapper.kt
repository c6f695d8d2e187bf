/*
 * A TaskCompletionSource for any value; its task is cancelled through the given token.
 */
package results

import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.TaskCompletionSource

class CallbackWrapper(token: CancellationToken) : TaskCompletionSource<Any?>(token)
