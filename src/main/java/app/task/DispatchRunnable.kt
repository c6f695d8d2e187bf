/*
 * Runs one of many small jobs chosen by the integer kind, casting the payload to the type that job
 * expects, so a mismatched payload fails with ClassCastException before any work happens. The
 * branches share no state with each other. Kinds 27 and 28 reschedule themselves by enqueuing a
 * fresh DispatchRunnable of the same kind, which forms a repeating loop on a task queue. Any kind
 * not matched, including negative values, falls into the else branch, which rebuilds document
 * overlays once and then deletes its migration row.
 */
package app.task

import actions.ReferenceAction
import actions.SinkHolder
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import backfill.BackfillHolder
import channels.ChannelRegistry
import channels.TaskHolder
import cleanup.Cleaner
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import connectivity.NetworkProbe
import flow.Buffer
import flow.Flusher
import flow.WrapperHolder
import holders.TaskBox
import io.flutter.plugin.platform.r_2
import java.io.InputStream
import java.util.HashSet
import menu.MenuSupport
import menu.OptionsMenuHost
import menu.PendingRunnableHolder
import messaging.IntentTaskHolder
import messaging.SubscriptionKey
import messaging.SubscriptionState
import metadata.PendingHolder
import metadata.StringUtils
import migration.MigrationHolder
import network.NetworkUtils
import notices.ExceptionCounters
import operation.Callback
import operation.OperationHolder
import org.apache.tika.parser.external.ExternalParser
import persistence.GarbageCollector
import persistence.GarbageParams
import persistence.IndexBackfiller
import persistence.MigrationCheck
import persistence.Mutator
import printing.PrintJobHolder
import results.CallbackWrapper
import results.ResultHolder
import retry.ActionCallback
import retry.RetryTask
import session.SessionHolder
import sinks.MessageSink
import transaction.TransactionAction
import userdata.UserDataStore
import users.QueryKey

/**
 * kind selects the branch in run() and payload is the object that branch casts and works on; extra
 * is ignored.
 */
class DispatchRunnable(
    @JvmField val kind: Int,
    @JvmField val payload: Any?,
    // accepted for the call sites but not stored
    @Suppress("UNUSED_PARAMETER") extra: Any?,
) : Runnable {

    /**
     * The arguments come in the other order, so calls such as DispatchRunnable(holder, 27) below
     * resolve here and pass null for extra.
     */
    constructor(payload: Any?, kind: Int) : this(kind, payload, null)

    override fun run() {
        when (kind) {
            0 -> {
                // The nullable cast lets a null payload through, which ends as a RuntimeException
                // with a null cause.
                val cause = payload as Throwable?
                if (cause is OutOfMemoryError) {
                    // An OutOfMemoryError is rethrown as a new OutOfMemoryError with the original
                    // attached as its cause, so callers still see an error type rather than an
                    // exception.
                    throw OutOfMemoryError("Firestore (25.1.3) ran out of memory. Check your queries to make sure they are not loading an excessive amount of data.").apply { initCause(cause) }
                } else {
                    throw RuntimeException("Internal error in Cloud Firestore (25.1.3).", cause)
                }
            }
            1 -> {
                val holder = payload as ScheduledTaskHolder
                // The thread check runs before the holder is touched.
                holder.queue.verifyIsCurrentThread()
                // When scheduledFuture is null the task is skipped; markDone comes before
                // task.run, so the holder is updated even if run throws.
                if (holder.scheduledFuture != null) {
                    holder.markDone()
                    holder.task.run()
                }
            }
            2 -> {
                val task = payload as RetryTask
                // The follow-up is queued on the task's executor with code 4 instead of running
                // inline on this thread.
                task.executor.enqueue(ReferenceAction(task, 4))
            }
            3 -> {
                val cleaner = payload as Cleaner
                cleaner.clean(false)
            }
            4 -> {
                val op = payload as OperationHolder
                op.perform(null)
            }
            5 -> {
                val holder = payload as TaskHolder
                // The failure listener is attached to the task returned by onSuccessTask, so it
                // fires for a failed fetch and for a failed success step alike, and it runs on the
                // holder's executor.
                holder.source.taskSource.fetch().onSuccessTask(holder.source.executor, ReferenceAction(holder.source, 7)).addOnFailureListener(holder.executor, ReferenceAction(holder, 8))
            }
            6 -> {
                val registry = payload as ChannelRegistry
                // Locking on the queue keeps it from changing mid-iteration; commit writes
                // synchronously while the lock is still held.
                synchronized(registry.queue) {
                    registry.preferences.edit().putString(registry.key, buildString {
                        // Every entry is followed by the separator, so a queue of a and b with
                        // separator "," is stored as "a,b,".
                        registry.queue.forEach { append(it); append(registry.separator) }
                    }).commit()
                }
            }
            7 -> {
                val holder = payload as IntentTaskHolder
                android.util.Log.w("FirebaseMessaging", "Service took too long to process intent: ${holder.intent.action} finishing.")
                // trySetResult does nothing if the completion was already set, so a late timeout
                // cannot fail here.
                holder.completion.trySetResult(null)
            }
            8 -> {
                val sink = payload as MessageSink
                sink.send(null)
            }
            9 -> {
                // Only the key of the map entry is used.
                val state = ((payload as Map.Entry<*, *>).key as SubscriptionKey).state
                if (state.isReady()) {
                    (state.target as FirebaseMessaging).l()
                }
            }
            10 -> {
                val holder = payload as PrintJobHolder
                // polls the main thread until the job reports that it is done
                try {
                    // An array is used so the task posted to the main thread can clear the flag
                    // and end the loop.
                    val isRunning = booleanArrayOf(true)
                    // With 3000 tries and 200 ms of sleep between them, the wait ends with a
                    // timeout after about 600 seconds.
                    var counter = 3000
                    while (isRunning[0]) {
                        val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())
                        // Each pass posts a new check; because this loop sleeps, running it on the
                        // main thread would keep those checks from ever running.
                        mainHandler.post(DispatchTask(22, holder, isRunning))
                        counter--
                        if (counter <= 0) throw Exception("Timeout waiting for the job to finish")
                        // The sleep is skipped once the flag is already cleared.
                        if (isRunning[0]) Thread.sleep(200)
                    }
                } catch (e: Exception) {
                    val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())
                    // The timeout and any other exception, such as an interrupted sleep, are
                    // reported through a kind 23 task on the main thread.
                    mainHandler.post(DispatchTask(23, holder, e))
                }
                // The job is cleared on success and on failure alike.
                holder.job = null
            }
            11 -> {
                val i = payload as ExceptionCounters
                i.toast?.show()
            }
            12 -> {
                val ref = payload as Buffer
                ref.counters?.let {
                    val flags = it.flags
                    // A refresh happens only while the flags are neither closed nor finished;
                    // pending is cleared even when counters is null.
                    if (!flags.closed && !flags.finished) it.refresh()
                }
                ref.pending = null
            }
            13 -> {
                val ref = payload as Flusher
                ref.flush()
            }
            14 -> {
                val engine = (payload as WrapperHolder).engine
                engine.buffer.post(Callback(engine, 16))
            }
            15 -> {
                val ref = payload as UserDataStore
                var markedValue: String? = null
                var didChangeFlag = false
                val marker = ref.userId
                synchronized(marker) {
                    // The value is taken and the mark cleared under the lock, so a second run
                    // writes nothing until the value is marked again.
                    if (marker.isMarked) {
                        markedValue = marker.reference
                        marker.set(markedValue, false)
                        didChangeFlag = true
                    }
                }
                if (didChangeFlag) {
                    // The write happens outside the lock to keep the locked section short; the
                    // value written may be null.
                    ref.store.writeValue(ref.sessionId, markedValue)
                }
            }
            16 -> {
                val ref = payload as PendingHolder
                val pendingRef = ref.pendingRef
                // Cleared first, before the snapshot is taken under the holder's lock.
                pendingRef.set(null)
                val touchedMap = synchronized(ref) {
                    val markable = ref.markable
                    if (markable.isMarked) {
                        // The map is built inside the lock, so it matches the state at the moment
                        // the mark was cleared.
                        val map = (markable.reference as StringUtils).toMap()
                        markable.set(markable.reference, false)
                        map
                    } else {
                        null
                    }
                }
                if (touchedMap != null) {
                    val owner = ref.owner
                    owner.store.writeValues(owner.sessionId, touchedMap, ref.scope)
                }
            }
            17 -> {
                val obj = payload as ProcessLifecycleOwner
                val registry = obj.registry
                // With resumed and started counters both at 0, one run sends ON_PAUSE and then
                // ON_STOP; with started at 1, it sends only ON_PAUSE.
                if (obj.resumedCounter == 0) {
                    obj.pauseSent = true
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                // ON_STOP requires that a pause was already sent, which keeps pause ahead of stop.
                if (obj.startedCounter == 0 && obj.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    obj.stopSent = true
                }
            }
            18 -> {
                (payload as OptionsMenuHost).invalidateOptionsMenu()
            }
            19 -> {
                val holder = payload as PendingRunnableHolder
                holder.pending?.let { runnable ->
                    runnable.run()
                    // pending is cleared only after run returns, so it stays set if run throws.
                    holder.pending = null
                }
            }
            20 -> {
                MenuSupport.update(payload as MenuSupport)
            }
            21 -> {
                val ref = payload as r_2
                ref.h(false)
            }
            22 -> {
                val sink = payload as SinkHolder
                sink.writer.finish()
            }
            23 -> {
                val session = payload as SessionHolder
                SessionHolder.logger?.reset()
                session.writer?.let { writer ->
                    SessionHolder.logger?.attach(writer, session.sessionName!!)
                }
            }
            24 -> {
                val probe = payload as NetworkProbe
                val connectivityManager = probe.monitor.connectivityManager
                // With no active network, getNetworkCapabilities returns null and that null is
                // what statusOf receives.
                probe.sink.send(NetworkUtils.statusOf(connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)))
            }
            25 -> {
                val stream = payload as InputStream?
                ExternalParser.a(stream)
            }
            26 -> {
                val holder = payload as ResultHolder
                val box = holder.box as TaskBox
                // The box token is wrapped and handed to the factory, and the completion callback,
                // code 16, receives both the holder and this wrapper.
                val source = CallbackWrapper(box.token)
                ((holder.factory as TaskFactory).apply(source) as Task<Any?>).addOnCompleteListener((holder.queue as TaskQueue).executor, ActionCallback(16, holder, source))
            }
            27 -> {
                val holder = payload as BackfillHolder
                val indexBackfiller = holder.backfiller
                // The transaction result is cast to Int and taken as the number of documents
                // written.
                val count = indexBackfiller.persistence.runTransaction("Backfill Indexes", TransactionAction(indexBackfiller, 9)) as Int
                android.support.v4.media.session.a_2.h(1, "IndexBackfiller", "Documents written: %s", count)
                // The returned handle replaces scheduledTask, so each run leaves exactly one next
                // run pending.
                holder.scheduledTask = holder.queue.enqueueAfterDelay(JobKind.INDEX_BACKFILL, IndexBackfiller.interval, DispatchRunnable(holder, 27))
            }
            28 -> {
                val state = payload as SubscriptionState
                val gc = state.worker as GarbageCollector
                val params = state.target as GarbageParams
                gc.persistence.runTransaction("Collect garbage", ActionCallback(19, gc, params))
                // started is set only after the first collection transaction returns.
                state.started = true
                state.scheduledTask = (state.queue as TaskQueue).enqueueAfterDelay(JobKind.GARBAGE_COLLECTION, GarbageParams.interval, DispatchRunnable(state, 28))
            }
            else -> {
                // The row callback can set state[0]; overlays are rebuilt only when it is true.
                val state = arrayOf(false)
                val db = (payload as MigrationHolder).database
                db.query("SELECT migration_name FROM data_migrations").forEachRow(MigrationCheck(state, 1))
                if (state[0]) {
                    val userIds = HashSet<String>()
                    val cursor = db.query("SELECT DISTINCT uid FROM mutation_queues").cursor()
                    try {
                        while (cursor.moveToNext()) {
                            userIds.add(cursor.getString(0))
                        }
                    } catch (th: Throwable) {
                        if (cursor != null) {
                            try {
                                cursor.close()
                            } catch (closeError: Throwable) {
                                th.addSuppressed(closeError)
                            }
                        }
                        throw th
                    }
                    // This close covers the normal path, where the loop finished without throwing.
                    cursor.close()
                    val userIterator = userIds.iterator()
                    while (userIterator.hasNext()) {
                        val user = QueryKey(userIterator.next())
                        val queue = db.mutationQueue(user, db.indexManager(user))
                        // A HashSet merges keys that appear in several batches, so each document
                        // is loaded once per user.
                        val mutationDocuments = queue.allBatches().flatMapTo(HashSet()) { batch -> batch.keys() }
                        Mutator(db.documentCache, queue, db.overlayCache(user), db.indexManager(user)).recalculateOverlays(db.documentCache.getAll(mutationDocuments))
                    }
                    // The row is deleted only after every user's overlays are rebuilt, so a
                    // failure partway leaves it in place.
                    db.execute("DELETE FROM data_migrations WHERE migration_name = ?", "BUILD_OVERLAYS")
                }
            }
        }
    }
}
