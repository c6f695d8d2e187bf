/*
 * Pairs a ConnectivityManager monitor with the sink that the tests expect to receive
 * transport-name lists.
 */
package connectivity

import android.net.ConnectivityManager
import sinks.MessageSink

class NetworkProbe(val monitor: Monitor, val sink: MessageSink) {
    class Monitor(val connectivityManager: ConnectivityManager)
}
