/*
 * Carries a SinkWriter; the tests expect the kind-22 dispatch to call its finish.
 */
package actions

import sinks.SinkWriter

class SinkHolder(val writer: SinkWriter)
