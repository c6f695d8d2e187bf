package persistence

import org.json.JSONObject
import results.ResultHolder

class Mutator(
    val documentCache: SqlDatabase.DocumentCache,
    val queue: ResultHolder,
    val overlays: SqlDatabase.OverlayCache,
    val indexManager: SqlDatabase.IndexManager,
) {
    /** Saves, for each path, its stored fields with every batch's fields laid over in batch order. */
    fun recalculateOverlays(documents: Map<String, String?>) {
        for ((path, contents) in documents) {
            // A missing document starts empty, so only batch fields form its overlay.
            val overlay = JSONObject(contents ?: "{}")
            for (batch in queue.allBatches()) {
                val fields = JSONObject(batch.values[path] ?: continue)
                // Later batches win: x=1 stored, then batch 1 x=2, batch 2 x=3 gives x=3.
                for (name in fields.keys()) overlay.put(name, fields.get(name))
            }
            overlays.save(path, overlay.toString())
            // INSERT OR IGNORE makes a repeated add for the same path harmless.
            indexManager.add(path)
        }
    }

    /** One batch: the fields that it writes, as JSON, by document path. */
    class Batch(val values: Map<String, String>) {
        fun keys() = values.keys
    }
}
