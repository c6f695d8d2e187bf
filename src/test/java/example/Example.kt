/*
 * Uses DispatchTask and DispatchRunnable directly, as calling code would. First it stores an App
 * Check token with kind 6 and reads it back with kind 5. Then it fills an in-memory SQLite
 * database, runs kind 99 with a MigrationHolder, and prints each overlay row it finds.
 */
package example

import android.database.sqlite.SQLiteDatabase
import org.robolectric.RuntimeEnvironment
import app.task.DispatchRunnable
import app.task.DispatchTask
import com.google.android.gms.tasks.TaskCompletionSource
import migration.MigrationHolder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import persistence.SqlDatabase
import services.AppCheckManager
import services.StoredToken
import services.TokenStorage

/** Runs three jobs the way a caller does and prints what came back. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("example", 0)
        val manager = AppCheckManager(TokenStorage { prefs })
        DispatchTask(6, manager, StoredToken("abc", 1000, 3600)).run()
        // Restoring with kind 5 should print token "abc" with expiresIn 3600.
        DispatchTask(5, TaskCompletionSource<Void?>(), manager).run()
        println("restored token: ${manager.cachedToken?.token}, expires in ${manager.cachedToken?.expiresIn}")

        val db = SqlDatabase(SQLiteDatabase.create(null))
        // Marks the overlay migration as pending, next to one stored document and one queued
        // mutation for it.
        db.execute("INSERT INTO data_migrations VALUES (?)", "BUILD_OVERLAYS")
        db.execute("INSERT INTO remote_documents VALUES (?, ?)", "rooms/1", """{"name":"hall","size":3}""")
        db.execute("INSERT INTO mutation_queues VALUES (?, ?, ?, ?)", "alice", 1, "rooms/1", """{"size":5}""")
        // A null argument is passed, since this kind's work comes from the holder's database.
        DispatchRunnable(99, MigrationHolder(db), null).run()
        db.query("SELECT uid, path, overlay FROM document_overlays").forEachRow {
            println("overlay for ${it.getString(0)} at ${it.getString(1)}: ${it.getString(2)}")
        }
    }
}
