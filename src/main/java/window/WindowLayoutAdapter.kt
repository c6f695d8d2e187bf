/*
 * Holds the consumer that receives LayoutInfo values.
 */
package window

import java.util.function.Consumer
import layout.LayoutInfo

class WindowLayoutAdapter(val callback: Consumer<LayoutInfo>)
