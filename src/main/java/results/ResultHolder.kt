/*
 * Holds three loose references plus mutation batches, which are oldest first when they come from
 * mutationQueue.
 */
package results

import persistence.Mutator

class ResultHolder(val box: Any?, val factory: Any?, val queue: Any?, val batches: List<Mutator.Batch> = emptyList()) {
    fun allBatches() = batches
}
