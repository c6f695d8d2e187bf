/*
 * Carries one CancellationToken and nothing else.
 */
package holders

import com.google.android.gms.tasks.CancellationToken

class TaskBox(val token: CancellationToken)
