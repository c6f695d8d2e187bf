// Stand-in for androidx's process lifecycle owner, whose counters and flags the library keeps private.
package androidx.lifecycle

/**
 * This stub has a public constructor. In androidx the constructor is private and the instance
 * comes from get().
 */
class ProcessLifecycleOwner : LifecycleOwner {
    @JvmField var startedCounter = 0
    @JvmField var resumedCounter = 0
    @JvmField var pauseSent = true
    @JvmField var stopSent = true
    @JvmField val registry = LifecycleRegistry(this)

    override val lifecycle: Lifecycle
        get() = registry
}
