/*
 * Exercises DispatchRunnable kind by kind under Robolectric. Each test builds a payload, calls
 * run(kind, payload) and checks the effect in an in-memory SqlDatabase, a SharedPreferences file
 * or caller callbacks. JUnit makes a new instance for each test, so each test gets a fresh
 * database, but the preferences file "test" and the static logger are shared. Tests that schedule
 * on a TaskQueue either cancel what is left pending or drain the queue before they assert.
 */
package app.task

import actions.SinkHolder
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.Window
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import backfill.BackfillHolder
import channels.ChannelRegistry
import channels.TaskHolder
import com.android.internal.view.menu.MenuBuilder
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import connectivity.NetworkProbe
import dispatch.ExecutorHolder
import flow.Buffer
import flow.WrapperHolder
import holders.TaskBox
import io.flutter.plugin.platform.r_2
import java.io.ByteArrayInputStream
import java.io.IOException
import java.lang.reflect.Proxy
import java.util.AbstractMap.SimpleEntry
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import menu.MenuSupport
import menu.PendingRunnableHolder
import messaging.IntentTaskHolder
import messaging.SubscriptionKey
import messaging.SubscriptionState
import metadata.PendingHolder
import metadata.PreferenceStore
import metadata.StringUtils
import migration.MigrationHolder
import notices.ExceptionCounters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import persistence.GarbageCollector
import persistence.GarbageParams
import persistence.IndexBackfiller
import persistence.SqlDatabase
import printing.PrintJobHolder
import results.CallbackWrapper
import results.ResultHolder
import retry.RetryTask
import session.SessionHolder
import sinks.SinkWriter
import status.StateFlags
import userdata.UserDataStore
import workers.Workers

@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("test", 0)
    /**
     * Runs each task inline on the calling thread, so Task continuations given this executor have
     * finished by the time run returns.
     */
    private val direct = Executor(Runnable::run)
    /**
     * A null path gives an in-memory database, and the SqlDatabase constructor creates every
     * table.
     */
    private val db = SqlDatabase(SQLiteDatabase.create(null))
    /**
     * Session id "s" makes PreferenceStore write keys such as "s.userId" and "s.keys".
     */
    private val store = UserDataStore(PreferenceStore(prefs), "s", Workers())

    /**
     * Runs the dispatch synchronously on the test thread.
     */
    private fun run(kind: Int, payload: Any?) = DispatchRunnable(payload, kind).run()

    private fun sql(sql: String, vararg args: Any?) = db.execute(sql, *args)

    /**
     * Joins each row's columns with "|", so uid '' and path 'a' read as "|a".
     */
    private fun rows(sql: String): List<String> = ArrayList<String>().also { list ->
        db.query(sql).forEachRow { list.add((0 until it.columnCount).joinToString("|") { i -> it.getString(i) }) }
    }

    /**
     * The queue has one thread and runs due tasks in order, so the latch opens only after all work
     * already due ahead of it has run. Delayed tasks that are not yet due are not waited for.
     */
    private fun drain(queue: TaskQueue) = CountDownLatch(1).also { queue.executor.execute(it::countDown) }.await()

    @Test
    fun kind0RethrowsOutOfMemoryAsItselfAndOtherCausesWrapped() {
        val oom = OutOfMemoryError()
        // Kind 0 throws an OutOfMemoryError whose cause is the payload error, not that error
        // itself.
        assertSame(oom, assertThrows(OutOfMemoryError::class.java) { run(0, oom) }.cause)
        val io = IOException()
        // Any other cause comes out wrapped in a RuntimeException.
        assertSame(io, assertThrows(RuntimeException::class.java) { run(0, io) }.cause)
    }

    @Test
    fun kind1RunsTheDelayedTaskOnceOnTheQueueThread() {
        val queue = TaskQueue()
        val ran = LinkedBlockingQueue<Thread>()
        // Enqueues from the queue's own thread; get waits until the holder is returned.
        val holder = CompletableFuture.supplyAsync({
            queue.enqueueAfterDelay(JobKind.INDEX_BACKFILL, 10) { ran.add(Thread.currentThread()) }
        }, queue.executor).get()
        // Polls for up to 5 s; the task must run, and on a thread other than the test's.
        assertNotSame(Thread.currentThread(), ran.poll(5, TimeUnit.SECONDS))
        // A finished run clears the holder's future.
        assertNull(holder.scheduledFuture)
        // From the test thread, the same dispatch fails with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { run(1, holder) }
        // Run again on the queue thread after completion, the dispatch must not run the task a
        // second time; drain gives it time to finish first.
        queue.executor.execute(DispatchRunnable(holder, 1))
        drain(queue)
        assertTrue(ran.isEmpty())
    }

    @Test
    fun kind2RerunsTheTaskOnItsExecutor() {
        val events = ArrayList<String>()
        // The executor records "queued" and then runs the task inline, so the event order shows
        // that the rerun went through the executor.
        val task = object : RetryTask(ExecutorHolder { events.add("queued"); it.run() }) {
            override fun run() { events.add("ran") }
        }
        run(2, task)
        assertEquals(listOf("queued", "ran"), events)
    }

    @Test
    fun kinds3And4And8And13And18And21And22CallTheCallerOnce() {
        // Each of these kinds calls the caller's single method once; kind 3 passes false, and
        // kinds 4 and 8 pass null.
        val calls = ArrayList<Any?>()
        run(3, cleanup.Cleaner { calls.add("clean $it") })
        run(4, operation.OperationHolder { calls.add("perform $it") })
        run(8, sinks.MessageSink { calls.add("send $it") })
        run(13, flow.Flusher { calls.add("flush") })
        run(18, menu.OptionsMenuHost { calls.add("invalidate") })
        run(22, SinkHolder(SinkWriter { calls.add("finish") }))
        val view = r_2()
        // Kind 21 adds nothing to calls; only view.flag is checked, and it must be false.
        run(21, view)
        assertEquals(listOf("clean false", "perform null", "send null", "flush", "invalidate", "finish"), calls)
        assertEquals(false, view.flag)
    }

    @Test
    fun kind5KeepsTheFetchedValueOrRecordsTheFailure() {
        // The fetch completes at once with "v", and the direct executors keep the whole chain
        // synchronous.
        val fetched = TaskHolder(TaskHolder.Source({ Tasks.forResult("v") }, direct), direct)
        run(5, fetched)
        assertEquals("v", fetched.source.fetched)
        assertNull(fetched.failure)
        val error = IOException()
        val failed = TaskHolder(TaskHolder.Source({ Tasks.forException(error) }, direct), direct)
        // On failure, the same exception instance must be recorded.
        run(5, failed)
        assertSame(error, failed.failure)
    }

    @Test
    fun kind6SavesTheQueueEachEntryFollowedBySeparator() {
        val registry = ChannelRegistry(prefs, "channels", ";")
        // An empty queue is still written, as an empty string rather than a missing entry.
        run(6, registry)
        assertEquals("", prefs.getString("channels", null))
        registry.queue.addAll(listOf("a", "b"))
        run(6, registry)
        // The separator follows every entry, including the last one.
        assertEquals("a;b;", prefs.getString("channels", null))
    }

    @Test
    fun kind7FinishesTheIntentWithNull() {
        val completion = com.google.android.gms.tasks.TaskCompletionSource<Void?>()
        // Kind 7 completes the source successfully with a null result.
        run(7, IntentTaskHolder(Intent("act"), completion))
        assertTrue(completion.task.isSuccessful)
    }

    @Test
    fun kind9SyncsOnlyOnceTheSubscriptionIsReady() {
        val messaging = FirebaseMessaging()
        val state = SubscriptionState(messaging, null, null)
        // While state.started is false, kind 9 must not sync.
        run(9, SimpleEntry(SubscriptionKey(state), "topic"))
        assertEquals(0, messaging.syncs)
        state.started = true
        // Once the state has started, the same payload syncs exactly once.
        run(9, SimpleEntry(SubscriptionKey(state), "topic"))
        assertEquals(1, messaging.syncs)
    }

    @Test
    fun kind10WaitsOnTheMainLooperAndReportsTheJob() {
        val reports = ArrayList<String>()
        val holder = PrintJobHolder { _, completed, error -> reports.add("$completed $error") }
        holder.job = "job"
        // Kind 10 waits on the main looper, so it runs on a worker thread while this thread keeps
        // idling the looper until the worker ends.
        val worker = Thread(DispatchRunnable(holder, 10)).apply { start() }
        while (worker.isAlive) {
            shadowOf(Looper.getMainLooper()).idle()
            worker.join(50)
        }
        // The adapter hears completed false with "Unable to print" exactly once, and job is
        // cleared.
        assertEquals(listOf("false Unable to print"), reports)
        assertNull(holder.job)
    }

    @Test
    fun kind11ShowsTheToast() {
        val toast = Toast.makeText(context, "errors", Toast.LENGTH_SHORT)
        run(11, ExceptionCounters(toast))
        assertSame(toast, ShadowToast.getLatestToast())
    }

    @Test
    fun kind12And14RefreshUnlessClosedOrFinished() {
        var refreshes = 0
        val flags = StateFlags()
        // The counters count refreshes and share flags with the test, which changes the flags
        // later.
        val buffer = Buffer(object : Buffer.Counters {
            override val flags = flags
            override fun refresh() { refreshes++ }
        }, Handler(Looper.getMainLooper()))
        buffer.pending = "pending"
        // Kind 12 refreshes at once and clears pending.
        run(12, buffer)
        assertEquals(1, refreshes)
        assertNull(buffer.pending)
        // Kind 14 only posts the refresh to the main-looper handler, so the count moves from 1 to
        // 2 only after the looper idles.
        run(14, WrapperHolder(WrapperHolder.Engine(buffer)))
        assertEquals(1, refreshes)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, refreshes)
        // closed alone, and then finished alone, each stops kind 12 from refreshing, so the count
        // stays at 2.
        flags.closed = true
        run(12, buffer)
        flags.closed = false
        flags.finished = true
        run(12, buffer)
        assertEquals(2, refreshes)
    }

    @Test
    fun kind15WritesOnlyAMarkedUserId() {
        store.userId.set("u1", false)
        // An unmarked id is not written.
        run(15, store)
        assertFalse(prefs.contains("s.userId"))
        store.userId.set("u1", true)
        // A marked id is written under "s.userId", and its mark is cleared.
        run(15, store)
        assertEquals("u1", prefs.getString("s.userId", null))
        assertFalse(store.userId.isMarked)
    }

    @Test
    fun kind16WritesMarkedKeysByScope() {
        val internal = PendingHolder(store, true, StringUtils(mapOf("a" to "1")))
        internal.pendingRef.set("pending")
        // Scope true writes the StringUtils map as JSON under "s.internalKeys" and clears both
        // pendingRef and the mark.
        run(16, internal)
        assertEquals("{\"a\":\"1\"}", prefs.getString("s.internalKeys", null))
        assertNull(internal.pendingRef.get())
        assertFalse(internal.markable.isMarked)
        // Scope false writes under "s.keys" instead.
        run(16, PendingHolder(store, false, StringUtils(mapOf("b" to "2"))))
        assertEquals("{\"b\":\"2\"}", prefs.getString("s.keys", null))
    }

    @Test
    fun kind17PausesAndStopsOnlyWhenNoActivityIsLeft() {
        val owner = ProcessLifecycleOwner()
        for (event in listOf(Lifecycle.Event.ON_START, Lifecycle.Event.ON_RESUME)) owner.registry.handleLifecycleEvent(event)
        // Clearing the sent flags first lets the test see that kind 17 sets them.
        owner.pauseSent = false
        owner.stopSent = false
        owner.resumedCounter = 1
        owner.startedCounter = 1
        // With one resumed and one started activity counted, kind 17 leaves the lifecycle RESUMED.
        run(17, owner)
        assertEquals(Lifecycle.State.RESUMED, owner.lifecycle.currentState)
        owner.resumedCounter = 0
        owner.startedCounter = 0
        // With both counters at 0, kind 17 sends pause and stop, so the state drops to CREATED and
        // both flags are set.
        run(17, owner)
        assertEquals(Lifecycle.State.CREATED, owner.lifecycle.currentState)
        assertTrue(owner.pauseSent && owner.stopSent)
    }

    @Test
    fun kind19RunsThePendingRunnableOnce() {
        var runs = 0
        val holder = PendingRunnableHolder()
        holder.pending = Runnable { runs++ }
        run(19, holder)
        // The second run finds pending null and does nothing, so the runnable runs once in total.
        run(19, holder)
        assertEquals(1, runs)
        assertNull(holder.pending)
    }

    @Test
    fun kind20RebuildsTheMenu() {
        val menu = MenuBuilder(context)
        menu.add("old")
        // A proxy callback checks that it is asked for the options panel and adds "new" to the
        // menu it receives.
        val callback = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Window.Callback::class.java)) { _, method, args ->
            assertEquals("onCreatePanelMenu", method.name)
            assertEquals(Window.FEATURE_OPTIONS_PANEL, args[0])
            (args[1] as Menu).add("new")
            true
        } as Window.Callback
        run(20, MenuSupport(menu, callback))
        // "old" is gone, which shows the menu was cleared before the callback filled it.
        assertEquals(listOf("new"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
    }

    @Test
    fun kind23ResetsTheLoggerAndAttachesAWriter() {
        val calls = ArrayList<String>()
        val writer = SinkWriter {}
        SessionHolder.logger = object : SessionHolder.Logger {
            override fun reset() { calls.add("reset") }
            override fun attach(writer: SinkWriter, sessionName: String) { calls.add("attach $sessionName") }
        }
        // Without a writer and a name, only reset is called.
        run(23, SessionHolder(null, null))
        // With both, reset is called before attach.
        run(23, SessionHolder(writer, "main"))
        // The logger is static, so it is cleared to keep it out of other tests.
        SessionHolder.logger = null
        assertEquals(listOf("reset", "reset", "attach main"), calls)
    }

    @Test
    fun kind24SendsTheNetworkStatus() {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        val sent = ArrayList<Any?>()
        // Wi-Fi capabilities send ["wifi"].
        run(24, NetworkProbe(NetworkProbe.Monitor(manager), sinks.MessageSink { sent.add(it) }))
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, null)
        // Null capabilities send ["none"], the same list that NetworkUtils.statusOf returns for
        // them.
        run(24, NetworkProbe(NetworkProbe.Monitor(manager), sinks.MessageSink { sent.add(it) }))
        assertEquals(listOf(listOf("wifi"), listOf("none")), sent)
    }

    @Test
    fun kind25DrainsTheStream() {
        val stream = ByteArrayInputStream(ByteArray(100))
        // Kind 25 reads all 100 bytes to the end of the stream.
        run(25, stream)
        assertEquals(0, stream.available())
    }

    @Test
    fun kind26ForwardsTheOutcomeToTheSource() {
        val error = IOException()
        for (outcome in listOf(Tasks.forResult<Any?>("done"), Tasks.forException<Any?>(error))) {
            var source: CallbackWrapper? = null
            val queue = TaskQueue()
            // The factory records the CallbackWrapper it receives and returns the prepared
            // outcome, which the source must then mirror.
            run(26, ResultHolder(TaskBox(CancellationTokenSource().token), TaskFactory { source = it; outcome }, queue))
            // Draining lets any work the run put on the queue finish before the checks.
            drain(queue)
            assertEquals(outcome.isSuccessful, source!!.task.isSuccessful)
            // Success passes the result on, and failure passes on the same exception instance.
            if (outcome.isSuccessful) assertEquals("done", source!!.task.result) else assertSame(error, source!!.task.exception)
        }
    }

    @Test
    fun kind27IndexesNewDocumentsAndReschedules() {
        sql("INSERT INTO remote_documents VALUES ('a', '{}'), ('b', '{}')")
        // 'a' is already indexed under uid '', so only 'b' is new.
        sql("INSERT INTO index_entries VALUES ('', 'a')")
        val holder = BackfillHolder(IndexBackfiller(db), TaskQueue())
        run(27, holder)
        // Backfill entries use the empty uid, hence "|a" and "|b".
        assertEquals(listOf("|a", "|b"), rows("SELECT uid, path FROM index_entries ORDER BY path"))
        val next = holder.scheduledTask!!.scheduledFuture!!
        // The next backfill is scheduled within one interval of 60,000 ms.
        assertTrue(next.getDelay(TimeUnit.MILLISECONDS) in 1..IndexBackfiller.interval)
        // Cancelled so that it cannot fire after the test ends.
        next.cancel(false)
    }

    @Test
    fun kind28CollectsOnlyAboveTheLimitAndReschedules() {
        sql("INSERT INTO remote_documents VALUES ('a', '{}'), ('b', '{}'), ('c', '{}')")
        sql("INSERT INTO mutation_queues VALUES ('u', 1, 'b', '{}')")
        // The SubscriptionState fields carry the params, the collector and the queue.
        val atLimit = SubscriptionState(GarbageParams(3), GarbageCollector(db), TaskQueue())
        // Three documents at a limit of 3 stay in place.
        run(28, atLimit)
        assertEquals(3, rows("SELECT path FROM remote_documents").size)
        val over = SubscriptionState(GarbageParams(2), GarbageCollector(db), TaskQueue())
        // At a limit of 2, 'a' and 'c' are deleted and 'b' stays, because a mutation names it.
        run(28, over)
        assertEquals(listOf("b"), rows("SELECT path FROM remote_documents"))
        assertTrue(over.isReady())
        // The run marks the state started and schedules the next collection; cancel returning true
        // shows that the collection was still pending.
        assertTrue(over.scheduledTask!!.scheduledFuture!!.cancel(false))
        atLimit.scheduledTask!!.scheduledFuture!!.cancel(false)
    }

    @Test
    fun otherKindsRebuildOverlaysOnlyWhenTheMigrationIsPending() {
        sql("INSERT INTO remote_documents VALUES ('d', '{\"x\":1,\"y\":1}')")
        // The rows are inserted out of batch order to show that batch_id, not insertion order,
        // sets the order of the batches.
        sql("INSERT INTO mutation_queues VALUES ('u1', 2, 'd', '{\"x\":3}'), ('u1', 1, 'd', '{\"x\":2,\"z\":2}'), ('u1', 1, 'e', '{\"w\":1}'), ('u2', 5, 'd', '{\"y\":9}')")
        // Kinds 99 and -1 both take the migration path here; without the BUILD_OVERLAYS row,
        // nothing is built.
        run(99, MigrationHolder(db))
        assertTrue(rows("SELECT * FROM document_overlays").isEmpty())
        sql("INSERT INTO data_migrations VALUES ('BUILD_OVERLAYS')")
        run(-1, MigrationHolder(db))
        // For each user, the batches are laid over the stored fields oldest first. u1's d starts
        // as {x:1,y:1}, batch 1 sets x to 2 and z to 2, and batch 2 sets x to 3, giving
        // {x:3,y:1,z:2}. e has no stored document and becomes {w:1}. u2's batch 5 makes d
        // {x:1,y:9}.
        assertEquals(
            listOf("u1|d|{\"x\":3,\"y\":1,\"z\":2}", "u1|e|{\"w\":1}", "u2|d|{\"x\":1,\"y\":9}"),
            rows("SELECT uid, path, overlay FROM document_overlays ORDER BY uid, path"),
        )
        // Each of the three overlays also adds one index entry.
        assertEquals(3, rows("SELECT * FROM index_entries").size)
        // The marker row is removed once the overlays are built.
        assertTrue(rows("SELECT * FROM data_migrations").isEmpty())
    }
}
