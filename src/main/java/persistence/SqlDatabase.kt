/*
 * Stores remote documents, per-user mutation batches, overlays, index entries and migration
 * markers in SQLite. Writes go through execute and reads through query. The inner caches bind a
 * user id, so each of their writes lands under that uid, and mutationQueue reads a user's rows
 * back as ordered batches.
 */
package persistence

import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import java.util.function.Consumer
import java.util.function.Supplier
import results.ResultHolder
import users.QueryKey

/** The local document store on [db]; creates its schema when missing. */
class SqlDatabase(val db: SQLiteDatabase) {
    init {
        // IF NOT EXISTS lets the constructor run again on a database that already has the schema
        // without failing.
        db.execSQL("CREATE TABLE IF NOT EXISTS data_migrations (migration_name TEXT PRIMARY KEY)")
        db.execSQL("CREATE TABLE IF NOT EXISTS mutation_queues (uid TEXT, batch_id INTEGER, path TEXT, value TEXT)")
        db.execSQL("CREATE TABLE IF NOT EXISTS remote_documents (path TEXT PRIMARY KEY, contents TEXT)")
        db.execSQL("CREATE TABLE IF NOT EXISTS document_overlays (uid TEXT, path TEXT, overlay TEXT, PRIMARY KEY (uid, path))")
        db.execSQL("CREATE TABLE IF NOT EXISTS index_entries (uid TEXT, path TEXT, PRIMARY KEY (uid, path))")
    }

    val documentCache = DocumentCache()

    fun query(sql: String, vararg args: String) = Query(sql, args)

    /** Runs [sql] with [args] bound in order; returns the number of rows changed. */
    fun execute(sql: String, vararg args: Any?): Int = db.compileStatement(sql).use { statement ->
        args.forEachIndexed { i, arg -> DatabaseUtils.bindObjectToProgram(statement, i + 1, arg) }
        // Bind positions are i + 1 because SQLite counts from 1. The call returns the changed-row
        // count, e.g. 2 for a DELETE of two rows. use closes the statement even when binding or
        // running throws.
        statement.executeUpdateDelete()
    }

    /** Commits only when [action] returns. */
    fun runTransaction(name: String, action: Supplier<*>): Any? {
        db.beginTransaction()
        try {
            // If action throws, setTransactionSuccessful is skipped, and endTransaction in finally
            // rolls every change back.
            val result = action.get()
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }

    /** The user's batches, oldest first. */
    fun mutationQueue(user: QueryKey, indexManager: IndexManager): ResultHolder {
        val batches = LinkedHashMap<Long, MutableMap<String, String>>()
        // ORDER BY batch_id and the insertion-ordered LinkedHashMap keep batches oldest first. Two
        // rows for the same batch and path overwrite each other, and the last one read wins.
        query("SELECT batch_id, path, value FROM mutation_queues WHERE uid = ? ORDER BY batch_id", user.uid).forEachRow {
            batches.getOrPut(it.getLong(0)) { LinkedHashMap() }[it.getString(1)] = it.getString(2)
        }
        // Only the batch list is filled; the other three ResultHolder fields are null.
        return ResultHolder(null, null, null, batches.values.map { Mutator.Batch(it) })
    }

    fun indexManager(user: QueryKey) = IndexManager(user.uid)

    fun overlayCache(user: QueryKey) = OverlayCache(user.uid)

    inner class Query(private val sql: String, private val args: Array<out String>) {
        // The caller must close this cursor; forEachRow and getAll do so with use.
        fun cursor(): Cursor = db.rawQuery(sql, args)

        fun forEachRow(action: Consumer<Cursor>) {
            cursor().use { while (it.moveToNext()) action.accept(it) }
        }
    }

    inner class DocumentCache {
        /** The stored contents of each path, null for a missing one. */
        fun getAll(paths: Set<String>): Map<String, String?> = paths.associateWith { path ->
            query("SELECT contents FROM remote_documents WHERE path = ?", path).cursor().use { if (it.moveToFirst()) it.getString(0) else null }
        }
    }

    inner class IndexManager(private val uid: String) {
        fun add(path: String) {
            // The (uid, path) primary key makes OR IGNORE keep a single row when a path is added
            // twice.
            execute("INSERT OR IGNORE INTO index_entries (uid, path) VALUES (?, ?)", uid, path)
        }
    }

    inner class OverlayCache(private val uid: String) {
        fun save(path: String, overlay: String) {
            // OR REPLACE overwrites any earlier overlay for the same uid and path.
            execute("INSERT OR REPLACE INTO document_overlays (uid, path, overlay) VALUES (?, ?, ?)", uid, path, overlay)
        }
    }
}
