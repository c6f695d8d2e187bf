/*
 * Pairs an Intent with the completion source that signals when its handling has ended.
 */
package messaging

import android.content.Intent
import com.google.android.gms.tasks.TaskCompletionSource

class IntentTaskHolder(val intent: Intent, val completion: TaskCompletionSource<Void?>)
