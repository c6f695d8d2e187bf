package persistence

class IndexBackfiller(val persistence: SqlDatabase) {
    /**
     * The interval, 60,000 ms, is one minute.
     */
    companion object {
        /** Time between two backfills, in ms. */
        @JvmField val interval = 60_000L
    }
}
