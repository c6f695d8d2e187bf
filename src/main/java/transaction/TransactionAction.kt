package transaction

import java.util.function.Supplier
import persistence.IndexBackfiller

/**
 * Returns the rows inserted; with a indexed and a and b stored, that is 1.
 */
class TransactionAction(val target: Any, val kind: Int) : Supplier<Any?> {
    /** kind 9: indexes every remote document that has no entry yet; returns how many. */
    override fun get(): Any? = (target as IndexBackfiller).persistence.execute(
        "INSERT INTO index_entries (uid, path) SELECT '', path FROM remote_documents " +
            "WHERE path NOT IN (SELECT path FROM index_entries WHERE uid = '')"
    )
}
