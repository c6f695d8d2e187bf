/*
 * Tests DispatchTask, whose integer kind picks what run() does with its target and argument, with
 * one test per kind under Robolectric's Android runtime. Each test builds a new task through
 * run(), passes real framework objects or small local implementations, and then checks the
 * target's state, a TaskCompletionSource's task, a latch or a list of recorded calls. Shared state
 * sits in the "test" SharedPreferences and in static holders (SessionRegistry.instances,
 * FirestoreManager.instances, the background service's i, RuntimeHolder.current). The session and
 * transport tests put those holders back afterwards; the intent test reads only the last entry.
 * Kind 99 shows the stream-copy path.
 */
package app.task

import android.app.job.JobParameters
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.os.StrictMode
import android.print.PrintJob
import android.print.PrintJobInfo
import android.print.IPrintManager
import android.print.PrintManager
import apps.AppHandle
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.FirebaseFirestore
import components.DeferredValue
import components.LazySet
import crashlytics.CrashReporter
import crashlytics.CrashlyticsTask
import executors.PendingResult
import executors.ThreadConfig
import firestore.FirestoreManager
import futures.TaskResolver
import inject.ValueHolder
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.lang.reflect.Proxy
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import layout.LayoutInfo
import metadata.PreferenceStore
import notices.ExceptionCounters
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import plugins.ResultCallback
import plugins.SessionRegistry
import priority.SendPriority
import printing.PrintJobHolder
import sender.TransportSender
import services.AppCheckManager
import services.StoredToken
import services.TokenStorage
import support.MessageChannel
import transport.RuntimeHolder
import transport.TransportHandle
import userdata.UserDataStore
import webview.WebViewChannelOwner
import window.WindowLayoutAdapter
import workers.Workers

@RunWith(RobolectricTestRunner::class)
class DispatchTaskTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("test", 0)
    /**
     * Storage reads this tests' preferences, so kinds 5 and 6 can be checked by reading prefs
     * directly.
     */
    private val manager = AppCheckManager(TokenStorage { prefs })
    /**
     * Preference keys the manager uses for the raw token string and for its type marker.
     */
    private val tokenKey = "com.google.firebase.appcheck.APP_CHECK_TOKEN"
    private val typeKey = "com.google.firebase.appcheck.TOKEN_TYPE"

    /**
     * Builds a new task for every call, so no state carries from one dispatch to the next except
     * what lives in the target or argument.
     */
    private fun run(kind: Int, target: Any, argument: Any) = DispatchTask(kind, target, argument).run()

    private fun source() = TaskCompletionSource<Any?>()

    /**
     * Settings of null make kind 25 record nothing; the reporter writes user data under the "s"
     * prefix, which kind 26 checks as "s.userId".
     */
    private fun crashTask(settings: Any?) =
        CrashlyticsTask(CrashReporter(UserDataStore(PreferenceStore(prefs), "s", Workers()), settings), ExceptionCounters(null))

    @Test
    fun kind0CompletesWithTheCallableOrFailsAndRethrows() {
        val done = source()
        run(0, done, Callable { "v" })
        assertEquals("v", done.task.result)
        val error = IOException()
        val failed = source()
        // A failing callable both fails the source with the same exception and rethrows it wrapped
        // in a RuntimeException, so callers see the failure twice.
        assertSame(error, assertThrows(RuntimeException::class.java) { run(0, failed, Callable { throw error }) }.cause)
        assertSame(error, failed.task.exception)
    }

    @Test
    fun kinds1To3And19RunTheRunnableInsideTheirSetup() {
        val seen = ArrayList<Any>()
        // A partial wake lock acquired before each run lets the test see kind 1 releasing it only
        // after the runnable has read isHeld as true.
        val lock = context.getSystemService(PowerManager::class.java)!!.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "t")
        lock.acquire()
        run(1, WakeLockTask(lock), Runnable { seen.add(lock.isHeld) })
        assertFalse(lock.isHeld)
        val stamped = TimestampRunnable()
        // Kind 2 stamps lastRunTime before the runnable runs, so the runnable already sees a
        // positive value.
        run(2, stamped, Runnable { seen.add(stamped.lastRunTime > 0) })
        val semaphore = Semaphore(0)
        // Kind 3 releases its permit after the runnable: 0 permits inside, 1 after.
        run(3, SemaphoreTask(semaphore), Runnable { seen.add(semaphore.availablePermits()) })
        assertEquals(1, semaphore.availablePermits())
        val policy = StrictMode.ThreadPolicy.Builder().detectAll().build()
        // Kind 19 applies both the thread priority and the StrictMode policy before the runnable;
        // policies are compared by their string form.
        run(19, ThreadConfig(Process.THREAD_PRIORITY_BACKGROUND, policy), Runnable {
            seen.add(Process.getThreadPriority(Process.myTid()))
            seen.add(StrictMode.getThreadPolicy().toString() == policy.toString())
        })
        assertEquals(listOf(true, true, 0, Process.THREAD_PRIORITY_BACKGROUND, true), seen)
        // The second half checks that a throwing runnable still releases the lock and the
        // semaphore, and that the exception passes through unchanged.
        val failing = Runnable { throw IllegalStateException("failed") }
        lock.acquire()
        assertThrows(IllegalStateException::class.java) { run(1, WakeLockTask(lock), failing) }
        assertFalse(lock.isHeld)
        assertThrows(IllegalStateException::class.java) { run(3, SemaphoreTask(semaphore), failing) }
        // Second release on the same semaphore: 1 + 1 = 2 permits.
        assertEquals(2, semaphore.availablePermits())
    }

    @Test
    fun kind4FinishesTheJob() {
        val service = Robolectric.setupService(JobInfoSchedulerService::class.java)
        // JobParameters is built through Robolectric without a public constructor; kind 4 must
        // finish the job without asking for a reschedule.
        run(4, service, Shadow.newInstanceOf(JobParameters::class.java))
        assertTrue(shadowOf(service).isJobFinished)
        assertFalse(shadowOf(service).isRescheduleNeeded)
    }

    @Test
    fun kind6StoresAndKind5RestoresTheToken() {
        run(6, manager, StoredToken("abc", 10, 20))
        // Storing tags the entry with the default type, which is what lets kind 5 rebuild all
        // three fields.
        assertEquals("DEFAULT_APP_CHECK_TOKEN", prefs.getString(typeKey, null))
        val restored = source()
        run(5, restored, manager)
        assertTrue(restored.task.isSuccessful)
        val token = manager.cachedToken!!
        assertEquals(listOf("abc", 10L, 20L), listOf(token.token, token.receivedAt, token.expiresIn))
        // With the unknown type only the raw string is kept: token "raw", expiresIn 0.
        prefs.edit().putString(typeKey, "UNKNOWN_APP_CHECK_TOKEN").putString(tokenKey, "raw").commit()
        run(5, source(), manager)
        assertEquals(listOf("raw", 0L), listOf(manager.cachedToken!!.token, manager.cachedToken!!.expiresIn))
    }

    @Test
    fun kind5KeepsTheCachedTokenWhenAKeyIsMissingOrTheTypeIsBad() {
        val cached = StoredToken("cached", 1, 1)
        manager.cachedToken = cached
        // Only the token key is written, with no type key, so the restore must leave the cached
        // token in place.
        prefs.edit().putString(tokenKey, "raw").commit()
        run(5, source(), manager)
        // An unreadable type also keeps the cached token and still completes the task
        // successfully.
        prefs.edit().putString(typeKey, "BAD").commit()
        val task = source()
        run(5, task, manager)
        assertTrue(task.task.isSuccessful)
        assertSame(cached, manager.cachedToken)
        // By the end both keys are gone, so a failed restore clears what it found in storage.
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun kind7ClosesTheSessionsAndClearsThemUnlessCloseFails() {
        var closed = 0
        // instances is shared by every SessionRegistry, so the test clears it at the end to keep
        // other tests from seeing the failing closeable.
        SessionRegistry.instances.add(Closeable { closed++ })
        val done = TaskCompletionSource<Void?>()
        run(7, done, SessionRegistry())
        assertEquals(1, closed)
        assertTrue(SessionRegistry.instances.isEmpty() && done.task.isSuccessful)
        SessionRegistry.instances.add(Closeable { throw IOException() })
        val failed = TaskCompletionSource<Void?>()
        run(7, failed, SessionRegistry())
        // When a close throws, the list is left as it was and the task fails with that
        // IOException.
        assertEquals(1, SessionRegistry.instances.size)
        assertTrue(failed.task.exception is IOException)
        SessionRegistry.instances.clear()
    }

    @Test
    fun kind8DeletesANamedAppOrFails() {
        // Registers an app under "app"; after kind 8 deletes it, a lookup throws and a second
        // delete fails the task with IllegalStateException.
        AppHandle("app")
        val done = TaskCompletionSource<Void?>()
        run(8, done, "app")
        assertTrue(done.task.isSuccessful)
        assertThrows(IllegalStateException::class.java) { AppHandle.getInstance("app") }
        val failed = TaskCompletionSource<Void?>()
        run(8, failed, "app")
        assertTrue(failed.task.exception is IllegalStateException)
    }

    @Test
    fun kinds9To16And27HandTheArgumentToTheCaller() {
        val seen = ArrayList<Any?>()
        val intent = Intent("act")
        run(9, support.IntentReceiver { seen.add(it) }, intent)
        val computed = source()
        run(10, computed, support.ResultSupplier { "computed" })
        val sink = object : channels.MessageSink {
            override fun sendEvent(event: Any?) { seen.add(event) }
            override fun endOfStream() { seen.add("end") }
        }
        // Kind 14 only sends the map; kind 13 sends its map and then ends the stream, which gives
        // the "end" entry after map b.
        run(14, sink, mapOf("a" to 1))
        run(13, sink, hashMapOf("b" to 2))
        val latch = CountDownLatch(1)
        // Kind 16 hands the intent and latch to the background service's shared instance, which
        // records the intent and counts the latch down.
        run(16, intent, latch)
        val layout = LayoutInfo()
        run(27, WindowLayoutAdapter { seen.add(it) }, layout)
        assertEquals(listOf(intent, mapOf("a" to 1), mapOf("b" to 2), "end", layout), seen)
        assertEquals("computed", computed.task.result)
        assertEquals(0, latch.count)
        // The shared instance keeps intents from earlier runs, so only the last one is checked.
        assertSame(intent, FlutterFirebaseMessagingBackgroundService.i.intents.last())
    }

    @Test
    fun kind11SetsTheLogLevel() {
        val results = ArrayList<Any?>()
        val callback = object : ResultCallback {
            // Records the logger level right after the callback succeeds: true sets 1, false sets
            // 2.
            override fun success(result: Any?) { results.add(android.support.v4.media.session.a_2.a) }
            override fun error(exception: Exception) { results.add(exception) }
        }
        run(11, true, callback)
        run(11, false, callback)
        assertEquals(listOf(1, 2), results)
    }

    @Test
    fun kind12TerminatesEveryInstanceAndResets() {
        val firestore = FirebaseFirestore()
        FirestoreManager.instances[firestore] = "db"
        val firestoreManager = FirestoreManager()
        firestoreManager.listeners["l"] = "listener"
        val done = TaskCompletionSource<Void?>()
        // Runs the dispatch on its own thread and joins it, so the assertions see everything it
        // did.
        Thread { run(12, done, firestoreManager) }.apply { start() }.join()
        assertTrue(firestore.terminated && done.task.isSuccessful)
        // Both the static instance map and this manager's listeners are emptied after every
        // instance is terminated.
        assertTrue(FirestoreManager.instances.isEmpty() && firestoreManager.listeners.isEmpty())
    }

    @Test
    fun kind15InstallsTheProfileFiveToSixSecondsLater() {
        val file = File(context.filesDir, "profile_installed")
        // Idling 4999 ms leaves no marker file; one more second, 5999 ms in all, lets the posted
        // install write the app's lastUpdateTime.
        run(15, Any(), context)
        shadowOf(Looper.getMainLooper()).idleFor(4999, TimeUnit.MILLISECONDS)
        assertFalse(file.exists())
        shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS)
        assertEquals(context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime.toString(), file.readText())
    }

    @Test
    fun kind17ProvidesOnce() {
        val handled = ArrayList<ValueHolder>()
        val deferred = DeferredValue { handled.add(it) }
        val value = ValueHolder { "v" }
        run(17, deferred, value)
        assertEquals(listOf(value), handled)
        assertSame(value, deferred.provider)
        // A second value for the same DeferredValue throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { run(17, deferred, ValueHolder { "w" }) }
    }

    @Test
    fun kind18AddsTheProviderThenItsValue() {
        val set = LazySet()
        val provider = ValueHolder { "v" }
        run(18, set, provider)
        // While values is null, kind 18 only records the provider; once values exists it stores
        // the provider's result instead.
        assertEquals(setOf(provider), set.providers)
        set.values = HashSet()
        run(18, set, provider)
        assertEquals(setOf("v"), set.values)
    }

    @Test
    fun kind20CompletesThePendingFutureOnce() {
        val future = PendingResult()
        run(20, TaskResolver(future), Callable { null })
        assertNull(future.get())
        // A second resolver on a future that is already complete leaves its null result unchanged.
        run(20, TaskResolver(future), Callable { "late" })
        assertNull(future.get())
        val failed = PendingResult()
        run(20, TaskResolver(failed), Callable { throw IOException() })
        // A throwing callable completes the future exceptionally, so get() wraps the IOException
        // in ExecutionException.
        assertTrue(assertThrows(ExecutionException::class.java) { failed.get() }.cause is IOException)
    }

    @Test
    fun kind21PostsTheJavaScriptChannelMessage() {
        val sent = ArrayList<Any?>()
        val codec = object : MessageChannel.Codec {
            override fun encode(message: Any?) = message
            override fun decode(message: Any?) = message
        }
        val owner = WebViewChannelOwner(WebViewChannelOwner.Api(WebViewChannelOwner.Registrar({ channel, message, reply ->
            sent.add(channel)
            sent.add(message)
            reply(null)
        }, codec)))
        run(21, owner, "hello")
        assertEquals(listOf("dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage", listOf(owner, "hello")), sent)
    }

    /** A job in [state]; its print manager has no newer state to give. */
    private fun printJob(state: Int): PrintJob {
        val info = PrintJobInfo()
        info.state = state
        val printManager = context.getSystemService(PrintManager::class.java)
        // Every call on the print manager's service returns null.
        ReflectionHelpers.setField(printManager, "mService", Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IPrintManager::class.java)) { _, _, _ -> null })
        // PrintJob's constructor isn't public, so it is called through reflection.
        return ReflectionHelpers.callConstructor(PrintJob::class.java, ClassParameter.from(PrintJobInfo::class.java, info),
            ClassParameter.from(PrintManager::class.java, printManager))
    }

    @Test
    fun kinds22And23ReportFinalPrintStates() {
        val reports = ArrayList<String>()
        val holder = PrintJobHolder { _, completed, error -> reports.add("$completed $error") }
        // Completed, canceled and failed each report once and clear polling[0]; queued reports
        // nothing and leaves polling true.
        for (state in listOf(PrintJobInfo.STATE_COMPLETED, PrintJobInfo.STATE_CANCELED, PrintJobInfo.STATE_FAILED, PrintJobInfo.STATE_QUEUED)) {
            val polling = booleanArrayOf(true)
            holder.printJob = printJob(state)
            run(22, holder, polling)
            reports.add("polling ${polling[0]}")
        }
        holder.printJob = null
        // With no job held, kind 23 reports the exception's message as the error with completed
        // false.
        run(23, holder, Exception("boom"))
        assertEquals(listOf("true null", "polling false", "false null", "polling false", "false Unable to print", "polling false",
            "polling true", "false boom"), reports)
    }

    @Test
    fun kind24TurnsACrashFlagOff() {
        val task = crashTask(null)
        run(24, task.core, "collection")
        // Kind 24 writes false for the named flag in the reporter core.
        assertEquals(false, task.core.flags["collection"])
    }

    @Test
    fun kind25RecordsTheExceptionWithItsCountsOnlyWithSettings() {
        val task = crashTask("settings")
        // These counts appear as strings in the report, next to the onDemand marker and the
        // settings.
        task.counter.recordedExceptions.set(3)
        task.counter.droppedExceptions.set(1)
        run(25, task, IOException("x"))
        val report = task.core.reports.single()
        assertEquals(listOf("3", "1", "true", "settings"), listOf(report["com.crashlytics.on-demand.recorded-exceptions"],
            report["com.crashlytics.on-demand.dropped-exceptions"], report["onDemand"], report["settings"]))
        val unset = crashTask(null)
        run(25, unset, IOException("x"))
        assertTrue(unset.core.reports.isEmpty())
    }

    @Test
    fun kind26QueuesAWriteOnlyForAChangedIdCutTo1024() {
        val disk = Executors.newSingleThreadExecutor()
        // Disk writes go to a single-thread executor, so an empty job submitted after it finishes
        // only once the queued write is done.
        val task = CrashlyticsTask(CrashReporter(UserDataStore(PreferenceStore(prefs), "s", Workers(disk)), null), ExceptionCounters(null))
        // The leading space is trimmed and the remaining 1100 characters are cut to 1024.
        val long = " " + "u".repeat(1100)
        run(26, task, long)
        disk.submit {}.get()
        assertEquals("u".repeat(1024), prefs.getString("s.userId", null))
        prefs.edit().clear().commit()
        // Same id again: no write is queued even though prefs were cleared, so the comparison is
        // against the in-memory value.
        run(26, task, long)
        disk.submit {}.get()
        assertFalse(prefs.contains("s.userId"))
    }

    @Test
    fun kind28ForcesAnUploadAtHighestAndAlwaysCountsDown() {
        val uploads = ArrayList<Any>()
        // Records each forced upload as its context followed by its attempt number.
        RuntimeHolder.current = RuntimeHolder { context, attempt -> uploads.add(context); uploads.add(attempt) }
        for (transport in listOf(TransportHandle(TransportHandle.Context("cct")), "other")) {
            val latch = CountDownLatch(1)
            run(28, TransportSender(transport), latch)
            // Every run counts the latch down, whatever the transport or holder state.
            assertEquals(0, latch.count)
        }
        RuntimeHolder.current = null
        val latch = CountDownLatch(1)
        run(28, TransportSender(TransportHandle(TransportHandle.Context("cct"))), latch)
        assertEquals(0, latch.count)
        // Only the first "cct" send uploads, raised to HIGHEST with attempt 1; the plain string
        // transport and the null holder add nothing.
        assertEquals(listOf(TransportHandle.Context("cct", SendPriority.HIGHEST), 1), uploads)
    }

    @Test
    fun otherKindsCopyTheStream() {
        val output = ByteArrayOutputStream()
        // Kind 99 has no dedicated case and copies the input stream to the output.
        run(99, ByteArrayInputStream("data".toByteArray()), output)
        assertEquals("data", output.toString())
    }
}
