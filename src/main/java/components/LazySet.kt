package components

/** Providers gathered until [values] is filled, then their values. */
class LazySet {
    /**
     * A HashSet, so a provider added twice is kept once.
     */
    val providers = HashSet<Any?>()
    var values: MutableSet<Any?>? = null
}
