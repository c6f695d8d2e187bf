package menu

/** The caller's screen, for example an Activity. */
fun interface OptionsMenuHost {
    /**
     * Kind 18 calls this once.
     */
    fun invalidateOptionsMenu()
}
