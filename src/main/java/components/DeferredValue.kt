package components

import inject.ValueHolder

/** A value provided later, once; [handler] hears of it. */
class DeferredValue(var handler: Handler?) {
    /**
     * Starts as [EMPTY], whose get returns null, until a real provider is set.
     */
    var provider: ValueHolder = EMPTY

    fun interface Handler {
        fun handle(provider: ValueHolder)
    }

    companion object {
        @JvmField val EMPTY = ValueHolder { null }
    }
}
