/*
 * A Runnable that carries an integer kind plus two untyped objects, and runs one of many unrelated
 * actions picked by that kind when an executor calls run. Each branch casts target and argument to
 * the types it expects, so the creator must pair each kind with objects of exactly those types, or
 * run throws ClassCastException. Many branches finish a TaskCompletionSource held in target or
 * argument: they set a result on success and pass the exception on failure, so a caller waiting on
 * that task learns the outcome. No state survives between runs; all effects go to the passed
 * objects or to static holders.
 */
package app.task

import android.app.job.JobParameters
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.StrictMode
import android.print.PrintJobInfo
import android.util.Log

import androidx.datastore.preferences.protobuf.j0_2

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService

import java.io.InputStream
import java.io.OutputStream
import java.util.HashMap
import java.util.Random
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch

import org.apache.tika.embedder.ExternalEmbedder
import org.json.JSONException
import org.json.JSONObject

import apps.AppHandle
import channels.MessageSink
import components.DeferredValue
import components.LazySet
import concurrent.FutureBase
import crashlytics.CrashReporter
import crashlytics.CrashlyticsTask
import enums.EnumOrdinals
import executors.ThreadConfig
import firestore.FirestoreManager
import futures.TaskResolver
import inject.ValueHolder
import layout.LayoutInfo
import listutil.CollectionUtils
import logging.LogTags
import plugins.ResultCallback
import plugins.SessionRegistry
import priority.SendPriority
import printing.PrintJobHolder
import profile.AsyncHandlerFactory
import profile.ProfileInstallAction
import sender.TransportSender
import services.AppCheckManager
import services.StoredToken
import services.TokenStorage
import support.IntentReceiver
import support.MessageChannel
import support.ResultSupplier
import transport.RuntimeHolder
import transport.TransportHandle
import util.TextSanitizer
import webview.ReplyHandler
import webview.ReplyState
import webview.WebViewChannelOwner
import window.WindowLayoutAdapter

/** A single runnable that runs one of several actions, chosen by [kind]. */
class DispatchTask(val kind: Int, val target: Any, val argument: Any) : Runnable {

    /** A variant with the objects in reverse order; the boolean flag is ignored. */
    constructor(argument: Any, target: Any, kind: Int, marker: Boolean) : this(kind, target, argument)

    /**
     * Each kind reads target and argument in its own way. Kinds 1, 2, 3 and 19 wrap another
     * Runnable, while 22 and 23 report on print jobs.
     */
    override fun run() {
        when (kind) {
            // Saves the token to SharedPreferences under the token key, paired with a type marker
            // that kind 5 reads back later.
            6 -> {
                val mgr = target as AppCheckManager
                val token = argument as StoredToken
                val prefs = mgr.storage.prefs
                val editor: SharedPreferences.Editor
                val tokenType: String
                // The token is serialized as JSON with three fields: token, receivedAt and
                // expiresIn. If JSONException is thrown, serialized stays null, and that null is
                // what gets written under the token key.
                if (token is StoredToken) {
                    val defaultEditor = (prefs.get() as SharedPreferences).edit()
                    var serialized: String? = null
                    try {
                        val json = JSONObject()
                        json.put("token", token.token)
                        json.put("receivedAt", token.receivedAt)
                        json.put("expiresIn", token.expiresIn)
                        serialized = json.toString()
                    } catch (exception: JSONException) {
                        Log.e(TokenStorage.LOG.tag, "Could not serialize token: " + exception.message)
                    }
                    editor = defaultEditor.putString("com.google.firebase.appcheck.APP_CHECK_TOKEN", serialized)
                    tokenType = "DEFAULT_APP_CHECK_TOKEN"
                } else {
                    editor = (prefs.get() as SharedPreferences).edit()
                        .putString("com.google.firebase.appcheck.APP_CHECK_TOKEN", token.token)
                    tokenType = "UNKNOWN_APP_CHECK_TOKEN"
                }
                // The type marker is written in the same editor as the token. Because apply is
                // asynchronous, both keys are committed together and not one at a time.
                editor.putString("com.google.firebase.appcheck.TOKEN_TYPE", tokenType).apply()
            }
            7 -> {
                // Closes the registry and empties the static instance map before the task
                // succeeds. Any exception from either step fails the task instead.
                val tcs = target as TaskCompletionSource<Void?>
                val registry = argument as SessionRegistry
                try {
                    registry.close()
                    SessionRegistry.instances.clear()
                    tcs.setResult(null)
                } catch (exception: Exception) {
                    tcs.setException(exception)
                }
            }
            8 -> {
                val name = argument as String
                val tcs = target as TaskCompletionSource<Void?>
                try {
                    val handle = AppHandle.getInstance(name)
                    // An IllegalStateException from delete is swallowed, so the task still
                    // succeeds. A failure in getInstance skips that catch and fails the task.
                    try {
                        handle.delete()
                    } catch (_: IllegalStateException) {
                        // ignored
                    }
                    tcs.setResult(null)
                } catch (exception: Exception) {
                    tcs.setException(exception)
                }
            }
            1 -> {
                val wlr = target as WakeLockTask
                val r = argument as Runnable
                // The wake lock is released once the runnable ends, even if it throws.
                try {
                    r.run()
                } finally {
                    wlr.wakeLock.release()
                }
            }
            2 -> {
                val tsr = target as TimestampRunnable
                // The time is stored before the wrapped runnable starts, so lastRunTime marks the
                // start of the last run, not its end. It is updated even if the runnable then
                // throws.
                tsr.lastRunTime = System.currentTimeMillis()
                val r = argument as Runnable
                r.run()
            }
            3 -> {
                val sr = target as SemaphoreTask
                val r = argument as Runnable
                // The semaphore permit is returned once the runnable ends, even if it throws.
                try {
                    r.run()
                } finally {
                    sr.semaphore.release()
                }
            }
            4 -> {
                val service = target as JobInfoSchedulerService
                val jobParameters = argument as JobParameters
                // Passing false to jobFinished tells JobScheduler the job needs no rescheduling.
                service.jobFinished(jobParameters, false)
            }
            // Loads the stored token back, the reverse of kind 6. The task always gets a null
            // result, whether or not a token is found, so callers only learn that loading has
            // ended.
            5 -> {
                val mgr = argument as AppCheckManager
                val tcs = target as TaskCompletionSource<Void?>
                val tag = TokenStorage.LOG.tag
                val prefs = mgr.storage.prefs
                var tokenToReturn: StoredToken? = null
                val setTokenType = (prefs.get() as SharedPreferences)
                    .getString("com.google.firebase.appcheck.TOKEN_TYPE", null)
                val prefsToken = (prefs.get() as SharedPreferences)
                    .getString("com.google.firebase.appcheck.APP_CHECK_TOKEN", null)
                // If either key is missing, nothing is parsed and cachedToken keeps its old value.
                if (setTokenType != null && prefsToken != null) {
                    try {
                        // The stored type string is mapped to an ordinal. Ordinal 0 restores a
                        // default token and ordinal 1 a limited-use token.
                        tokenToReturn = when (EnumOrdinals.indexOf(Helpers.parseTokenType(setTokenType))) {
                            0 -> StoredToken.restoreDefault(prefsToken)
                            1 -> StoredToken.restoreLimitedUse(prefsToken)
                            else -> {
                                Log.e(tag, "Reached unreachable section in #retrieveAppCheckToken()", null)
                                null
                            }
                        }
                    } catch (exception: IllegalArgumentException) {
                        // An unparsable type erases both keys, so the next load finds nothing and
                        // does not fail again on the same data.
                        Log.e(tag, "Failed to parse TokenType of stored token " +
                                " with type [" + setTokenType + "]" +
                                " with exception: " + exception.message, null)
                        (prefs.get() as SharedPreferences).edit()
                            .remove("com.google.firebase.appcheck.APP_CHECK_TOKEN")
                            .remove("com.google.firebase.appcheck.TOKEN_TYPE")
                            .apply()
                    }
                }
                if (tokenToReturn != null) {
                    mgr.cachedToken = tokenToReturn
                }
                tcs.setResult(null)
            }
            9 -> {
                val receiver = target as IntentReceiver
                val intent = argument as Intent
                receiver.handleIntent(intent)
            }
            // Runs the supplier on this thread and passes its value or its exception into the
            // task.
            10 -> {
                val tcs = target as TaskCompletionSource<Any?>
                val supplier = argument as ResultSupplier
                try {
                    val result = supplier.compute()
                    tcs.setResult(result)
                } catch (exception: Exception) {
                    tcs.setException(exception)
                }
            }
            // On failure the exception goes to the task and is also rethrown wrapped in
            // RuntimeException, so it leaves run on the executing thread too.
            0 -> {
                val tcs = target as TaskCompletionSource<Any?>
                val callable = argument as Callable<*>
                try {
                    val result = callable.call()
                    tcs.setResult(result)
                } catch (exception: Exception) {
                    tcs.setException(exception)
                    throw RuntimeException(exception)
                }
            }
            19 -> {
                // The priority and the optional StrictMode policy are set on the current thread
                // before the runnable runs. Nothing resets them afterwards, so they stay on the
                // pooled thread.
                val ti = target as ThreadConfig
                Process.setThreadPriority(ti.priority)
                val policy = ti.threadPolicy
                if (policy != null) {
                    StrictMode.setThreadPolicy(policy)
                }
                val r = argument as Runnable
                r.run()
            }
            20 -> {
                val task = argument as Callable<*>
                val resolver = target as TaskResolver
                try {
                    val result = task.call()
                    val future = resolver.future
                    // A null result is stored as the shared null marker.
                    val value = result ?: FutureBase.NULL_VALUE
                    // The value is stored only if the future still holds null. If some other path
                    // already completed it, this result is dropped and complete is not called
                    // again.
                    if (FutureBase.ATOMIC_HELPER.casValue(future, null, value)) {
                        FutureBase.complete(future)
                    }
                } catch (e: Exception) {
                    // An exception from the callable is handed to the resolver instead of escaping
                    // run.
                    resolver.fail(e)
                }
            }
            // The background service call receives the intent together with the latch.
            16 -> {
                val intent = target as Intent
                val latch = argument as CountDownLatch
                FlutterFirebaseMessagingBackgroundService.i.A(intent, latch)
            }
            // Forwards one event map to the sink and leaves the stream open, unlike kind 13.
            14 -> {
                val messageSink = target as MessageSink
                val arguments = argument as Map<String, Any>
                messageSink.sendEvent(arguments)
            }
            // logEnabled true writes 1 into the static field and false writes 2. After that the
            // callback gets a null success; an exception goes to the helper along with the
            // callback.
            11 -> {
                val logEnabled = target as Boolean
                val callback = argument as ResultCallback
                try {
                    android.support.v4.media.session.a_2.a = if (logEnabled) 1 else 2
                    callback.success(null)
                } catch (e: Exception) {
                    j0_2.u(callback, e)
                }
            }
            // Supplies the deferred value once. A provider other than EMPTY means a value was
            // already supplied, and that call fails.
            17 -> {
                val deferred = target as DeferredValue
                val v = argument as ValueHolder
                if (deferred.provider != DeferredValue.EMPTY) {
                    throw IllegalStateException("provide() can be called only once.")
                }
                // The pending handler is read and cleared in the same lock that installs the
                // provider. The handler is then called outside the lock, so its code does not run
                // while holding the monitor.
                val handler = synchronized(deferred) {
                    val temp = deferred.handler
                    deferred.handler = null
                    deferred.provider = v
                    temp
                }
                handler!!.handle(v)
            }
            18 -> {
                // The lock on lazySet keeps the null check on values and the add to the chosen set
                // from interleaving with initialization.
                val lazySet = target as LazySet
                val v = argument as ValueHolder
                // Before initialization the provider itself is stored; afterwards its value.
                var element: Any? = v
                synchronized(lazySet) {
                    val current: MutableSet<Any?>
                    if (lazySet.values == null) {
                        current = lazySet.providers
                    } else {
                        current = lazySet.values as MutableSet<Any?>
                        element = v.get()
                    }
                    current.add(element)
                }
            }
            // Waits for each Firestore instance task in the static map, then releases that
            // instance, all while holding the map lock. After that the manager is reset and the
            // task succeeds; any exception fails it.
            12 -> {
                val cr = argument as FirestoreManager
                val tcs = target as TaskCompletionSource<Void?>
                try {
                    val map = FirestoreManager.instances
                    synchronized(map) {
                        for ((firestore, _) in map) {
                            Tasks.await(firestore.j())
                            FirestoreManager.release(firestore)
                        }
                    }
                    cr.reset()
                    tcs.setResult(null)
                } catch (e: Exception) {
                    tcs.setException(e)
                }
            }
            // Posts a profile install action to the main looper after a random delay. On Android P
            // and later the handler comes from AsyncHandlerFactory; before P a plain Handler is
            // used.
            15 -> {
                val context = argument as Context
                val handler = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    AsyncHandlerFactory.create(Looper.getMainLooper())
                } else {
                    Handler(Looper.getMainLooper())
                }
                val baseDelay = 5000
                val maxDelay = 1000
                val random = Random()
                // nextInt(1000) returns 0 to 999, so the delay lies between 5000 and 5999 ms; a
                // jitter of 250, for example, gives 5250 ms.
                val randomJitter = random.nextInt(Math.max(maxDelay, 1))
                handler.postDelayed(ProfileInstallAction(context, 0), (baseDelay + randomJitter).toLong())
            }
            22 -> {
                // A null print job counts as STATE_FAILED.
                val holder = target as PrintJobHolder
                val job = holder.printJob
                val status = if (job == null) PrintJobInfo.STATE_FAILED else job.info.state
                val doPeriodicTasks = argument as BooleanArray
                val adapter = holder.adapter
                // Completed, canceled and failed jobs each report to the adapter and clear
                // doPeriodicTasks[0], which lets the caller stop polling. Any other state, such as
                // queued or started, changes nothing, so the flag stays true and polling
                // continues.
                if (status == PrintJobInfo.STATE_COMPLETED) {
                    adapter.onFinished(holder, true, null)
                    doPeriodicTasks[0] = false
                } else if (status == PrintJobInfo.STATE_CANCELED) {
                    adapter.onFinished(holder, false, null)
                    doPeriodicTasks[0] = false
                } else if (status == PrintJobInfo.STATE_FAILED) {
                    adapter.onFinished(holder, false, "Unable to print")
                    doPeriodicTasks[0] = false
                }
            }
            23 -> {
                // The job counts as completed only when it exists and reports completion. Any
                // other case is passed on as not completed, along with the exception's message.
                val printJobHolder = target as PrintJobHolder
                val printJob = printJobHolder.printJob
                val completed = printJob != null && printJob.isCompleted
                val errorMessage = (argument as Exception).message
                printJobHolder.adapter.onFinished(printJobHolder, completed, errorMessage)
            }
            // Sets the flag named by argument to false.
            24 -> {
                (target as CrashReporter).setFlag(argument as String, false)
            }
            // Posts the message from a WebView JavaScript channel to the Flutter side over the
            // named pigeon channel. The list sent holds the channel owner, then the message text.
            21 -> {
                val me = ReplyState(0)
                val channelOwner = target as WebViewChannelOwner
                val jsc = channelOwner.api
                val messageArg = argument as String
                val registrar = jsc.registrar
                val codec = registrar.getCodec()
                MessageChannel(
                    registrar.messenger,
                    "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage",
                    codec,
                    null
                ).send(
                    CollectionUtils.listOf(channelOwner, messageArg),
                    ReplyHandler(9, me)
                )
            }
            25 -> {
                // Stores the current counts of recorded and dropped exceptions as internal keys
                // before the throwable is handled. This way the handled report carries the counts
                // as they were at that moment.
                val task = target as CrashlyticsTask
                val crashReporter = task.core
                val counter = task.counter
                crashReporter.setInternalKey(
                    "com.crashlytics.on-demand.recorded-exceptions",
                    counter.recordedExceptions.get().toString()
                )
                crashReporter.setInternalKey(
                    "com.crashlytics.on-demand.dropped-exceptions",
                    counter.droppedExceptions.get().toString()
                )
                val currentThread = Thread.currentThread()
                val settingsProvider = crashReporter.settingsProvider
                // Without a settings provider the throwable goes no further than a warning in the
                // log.
                if (settingsProvider == null) {
                    Log.w("FirebaseCrashlytics", "settingsProvider not set", null)
                } else {
                    crashReporter.handleUncaughtException(settingsProvider, currentThread, argument as Throwable, true)
                }
            }
            26 -> {
                val task = target as CrashlyticsTask
                val userDataStore = task.core.userMetadata
                // The user id is sanitized with the limit 1024 before it is compared or stored.
                val sanitizedUserData =
                    TextSanitizer.sanitize(
                        1024,
                        argument as String
                    )
                val atomicMarkableReference = userDataStore.userId
                // If the sanitized id equals the one already held, run returns at once, so no disk
                // write is scheduled. Otherwise the new id is stored and marked, and a write is
                // queued on the disk-write worker.
                synchronized(atomicMarkableReference) {
                    if (sanitizedUserData == atomicMarkableReference.reference) {
                        return
                    }
                    atomicMarkableReference.set(sanitizedUserData, true)
                }
                userDataStore.workers.diskWrite.submit(DispatchRunnable(userDataStore, 15))
            }
            27 -> {
                // Hands the new layout info to the adapter's callback on this thread.
                val adapter = target as WindowLayoutAdapter
                val layoutInfo = argument as LayoutInfo
                adapter.callback.accept(layoutInfo)
            }
            13 -> {
                // Sends one final event, then closes the stream.
                val messageSink = target as MessageSink
                val arguments = argument as HashMap<String, Any>
                messageSink.sendEvent(arguments)
                messageSink.endOfStream()
            }
            28 -> {
                val ts = target as TransportSender
                // Makes the transport upload at HIGHEST priority. Every exception is swallowed,
                // and the latch is counted down afterwards in all cases, so a thread waiting on it
                // is always released.
                try {
                    val transport = ts.transport
                    if (transport is TransportHandle) {
                        val transportContext = transport.context.withPriority(SendPriority.HIGHEST)
                        RuntimeHolder.getInstance().uploader.upload(transportContext, 1)
                    } else {
                        // A transport that is not a TransportHandle uploads nothing; the only
                        // effect is the optional warning.
                        val tag = LogTags.tagFor("ForcedSender")
                        // The warning is written only when that tag allows warnings.
                        if (Log.isLoggable(tag, Log.WARN)) {
                            Log.w(tag, "Expected instance of `TransportImpl`, got `" + transport + "`.")
                        }
                    }
                } catch (_: Exception) {
                }
                (argument as CountDownLatch).countDown()
            }
            else -> {
                // Any kind not matched above casts target to an InputStream and argument to an
                // OutputStream and passes both to the embedder.
                ExternalEmbedder.a(target as InputStream, argument as OutputStream)
            }
        }
    }
}
