package persistence

/**
 * Only above [maxDocuments]; 3 stored with a limit of 3 deletes none.
 */
class GarbageParams(val maxDocuments: Int) {
    companion object {
        /** Time between two collections, in ms. */
        @JvmField val interval = 300_000L
    }
}
