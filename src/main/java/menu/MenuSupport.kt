/*
 * Rebuilds a menu by clearing it and letting the window callback fill it again.
 */
package menu

import android.view.Menu
import android.view.Window

class MenuSupport(val menu: Menu, val callback: Window.Callback) {
    companion object {
        /** Rebuilds the options menu from scratch. */
        @JvmStatic
        fun update(support: MenuSupport) {
            // Clearing first leaves only the items the callback adds; the callback's boolean
            // result is ignored.
            support.menu.clear()
            support.callback.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, support.menu)
        }
    }
}
