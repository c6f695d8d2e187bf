/*
 * Kind 0 writes the package's last update time, in ms as decimal text, to a file and replaces any
 * earlier content. Every other kind does nothing.
 */
package profile

import android.content.Context
import java.io.File

class ProfileInstallAction(val context: Context, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            // notes the app's last update time in filesDir/profile_installed
            0 -> File(context.filesDir, "profile_installed").writeText(
                context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime.toString()
            )
        }
    }
}
