/*
 * Gates crash and error reporting on a consent timestamp held in allowedSince, where zero means
 * off and a positive value is the moment the stored consent was given. initialize loads the stored
 * decision and configures on the caller's thread, while setConsent persists a decision and queues
 * configure or stopAndErase on a single worker thread so SDK setup and teardown run one at a time.
 * configure restarts the SDK with a reduced set of integrations, and its breadcrumb, send,
 * transport and gate hooks all re-read allowedSince, so a withdrawal takes effect before the
 * worker catches up. state and handled feed events in only while consent is positive, and handled
 * is rate-limited under the lastHandled lock.
 */
package app.teltedor.participant

import android.content.Context
import android.os.SystemClock
import android.util.Log
import io.sentry.Integration
import io.sentry.Sentry
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

internal object ParticipantDiagnostics {

    /**
     * Milliseconds in an hour, used for both wall-clock file ages in trimCache and
     * elapsed-realtime windows in handled.
     */
    private const val HOUR = 3_600_000L
    /**
     * One thread means the configure and stopAndErase tasks from setConsent run in submission
     * order, never concurrently, and as a daemon it does not keep the process alive.
     */
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "TelteDorDiagnostics").apply { isDaemon = true }
    }
    /**
     * Compared by equality, not just sign, so a renewed consent with a new timestamp is told apart
     * from the one a configuration was built for.
     */
    private val allowedSince = AtomicLong(0L)
    /**
     * Guarded by synchronized(lastHandled) together with handledCount and windowStart.
     */
    private val lastHandled = mutableMapOf<DiagnosticFailure, Long>()
    private var handledCount = 0
    private var windowStart = 0L

    fun initialize(context: Context) {
        val store = DiagnosticConsentStore(context)
        // Only an explicit true enables reporting; a false or absent decision leaves it at zero.
        allowedSince.set(if (store.decision == true) store.since else 0L)
        configure(context.applicationContext)
    }

    fun setConsent(context: Context, allowed: Boolean): Boolean {
        // Withdrawal is zeroed before persisting, so every hook stops at once even if the write is
        // slow or fails.
        if (!allowed) allowedSince.set(0L)
        val store = DiagnosticConsentStore(context)
        // A failed write turns reporting off and erases the cache whatever was requested, and the
        // caller gets false.
        if (!store.setDecision(allowed)) {
            allowedSince.set(0L)
            worker.execute { stopAndErase(context.applicationContext) }
            return false
        }
        // A grant becomes visible only after the write succeeds, using the timestamp read back
        // from the store.
        allowedSince.set(if (allowed) store.since else 0L)
        worker.execute { configure(context.applicationContext) }
        return true
    }

    private fun cache(context: Context): File =
        File(context.noBackupFilesDir, "error-diagnostics")

    private fun configure(context: Context) {
        try {
            val since = allowedSince.get()
            if (since <= 0L || BuildConfig.SENTRY_DSN.isBlank()) {
                stopAndErase(context)
                return
            }
            // Any earlier SDK instance is closed first so its options and hooks are not left
            // running beside the new one.
            Sentry.close()
            trimCache(cache(context))
            // Read again and captured as the consent this configuration belongs to; if it changed
            // since the check above, the gates below already see a mismatch.
            val consentSince = allowedSince.get()
            val lateIntegrations = mutableListOf<Integration>()
            SentryAndroid.init(context) { options ->
                options.dsn = BuildConfig.SENTRY_DSN
                options.release = "${BuildConfig.APPLICATION_ID}@${BuildConfig.VERSION_NAME}+${BuildConfig.VERSION_CODE}"
                options.dist = BuildConfig.VERSION_CODE.toString()
                options.environment = "production"
                options.cacheDirPath = cache(context).absolutePath
                options.maxCacheItems = 12
                options.maxQueueSize = 12
                options.maxBreadcrumbs = 24
                options.isSendDefaultPii = false
                options.isAttachServerName = false
                options.isAttachThreads = false
                options.isAttachScreenshot = false
                options.isAttachViewHierarchy = false
                options.isAttachAnrThreadDump = false
                options.isAttachRawTombstone = false
                options.isTombstoneEnabled = false
                options.isReportHistoricalAnrs = false
                options.isEnableNdk = true
                options.isEnableScopeSync = false
                options.isAnrEnabled = true
                options.isAnrReportInDebug = false
                options.isEnableNdkAppHangTracking = false
                options.isEnableRootCheck = false
                options.isCollectAdditionalContext = false
                options.isCollectExternalStorageContext = false
                options.isEnableAutoSessionTracking = false
                options.isSendClientReports = false
                options.isEnableExternalConfiguration = false
                options.isEnableAutoActivityLifecycleTracing = false
                options.isEnableUserInteractionTracing = false
                options.isEnableUserInteractionBreadcrumbs = false
                options.isEnableActivityLifecycleBreadcrumbs = false
                options.isEnableAppLifecycleBreadcrumbs = false
                options.isEnableSystemEventBreadcrumbs = false
                options.isEnableAppComponentBreadcrumbs = false
                options.isEnableNetworkEventBreadcrumbs = false
                options.isEnableFramesTracking = false
                options.isEnablePerformanceV2 = false
                options.isEnableAutoTraceIdGeneration = false
                options.setTracesSampleRate(0.0)
                options.setProfilesSampleRate(0.0)
                options.setProfileSessionSampleRate(0.0)
                options.setAnrProfilingSampleRate(0.0)
                options.sessionReplay.sessionSampleRate = 0.0
                options.sessionReplay.onErrorSampleRate = 0.0
                options.logs.isEnabled = false
                options.metrics.isEnabled = false
                options.setFlushTimeoutMillis(2_000)
                options.setShutdownTimeoutMillis(0)
                // Integrations are kept by simple class name; everything else the SDK would
                // install is dropped.
                val approved = setOf(
                    "UncaughtExceptionHandlerIntegration",
                    "NdkIntegration",
                    "AnrV2Integration",
                    "AnrIntegration",
                    "SendCachedEnvelopeIntegration",
                    "EnvelopeFileObserverIntegration",
                    "OutboxEnvelopeFileObserverIntegration",
                    "AppLifecycleIntegration"
                )
                options.integrations.removeAll { it.javaClass.simpleName !in approved }
                // Cached envelopes are only sent once consent is confirmed, so this integration is registered later.
                lateIntegrations += options.integrations.filter {
                    it.javaClass.simpleName == "SendCachedEnvelopeIntegration"
                }
                // Removed here so init does not register them; they are added back and registered
                // below only after consent is rechecked.
                options.integrations.removeAll(lateIntegrations.toSet())
                // Only breadcrumbs of category "teltedor.state" pass, rebuilt by
                // DiagnosticEventPolicy.breadcrumb; returning null drops the breadcrumb.
                options.setBeforeBreadcrumb { breadcrumb, _ ->
                    if (allowedSince.get() > 0 && breadcrumb.category == "teltedor.state") {
                        DiagnosticEventPolicy.breadcrumb(breadcrumb.message.orEmpty())
                    } else {
                        null
                    }
                }
                // Attachments are stripped and the event passes through
                // DiagnosticEventPolicy.sanitize with the current consent value; a null result
                // drops the event.
                options.setBeforeSend { event, hint ->
                    hint.clearAttachments()
                    DiagnosticEventPolicy.sanitize(event, allowedSince.get())
                }
                // The transport sees the live consent value only while it still equals
                // consentSince, otherwise 0.
                options.setTransportFactory(
                    DiagnosticTransportFactory({ allowedSince.get().takeIf { it == consentSince } ?: 0L })
                )
                // Nothing is sent if consent was withdrawn or renewed since this configuration.
                options.setTransportGate { consentSince > 0 && allowedSince.get() == consentSince }
            }
            val scopes = Sentry.getCurrentScopes()
            scopes.options.integrations.addAll(lateIntegrations)
            // Queued on the worker, so it runs after the current task and recheck consent; if
            // consent was withdrawn meanwhile, cached envelopes are never sent.
            worker.execute {
                if (consentSince > 0 && allowedSince.get() == consentSince) {
                    lateIntegrations.forEach { integration ->
                        runCatching { integration.register(scopes, scopes.options) }
                    }
                }
            }
        } catch (_: Exception) {
            // Any setup failure disables reporting in memory only; the stored decision is left as
            // it was.
            allowedSince.set(0L)
            runCatching { Sentry.close() }
            Log.w("TelteDorDiagnostics", "Error reporting unavailable")
        } catch (_: LinkageError) {
            allowedSince.set(0L)
            Log.w("TelteDorDiagnostics", "Native error reporting unavailable")
        }
    }

    /**
     * Leaves allowedSince untouched; callers set it before queuing this.
     */
    private fun stopAndErase(context: Context) {
        runCatching { Sentry.close() }
        cache(context).deleteRecursively()
        synchronized(lastHandled) {
            lastHandled.clear()
            handledCount = 0
            windowStart = 0L
        }
    }

    // Keeps the newest cached files within count, size and age limits.
    private fun trimCache(root: File) {
        // The running total counts newest files first and includes files already deleted, so once
        // it passes 4 MiB every older file goes too: with 3 MiB then 2 MiB files, the second
        // brings the total to 5 MiB and is deleted.
        var bytes = 0L
        // Walks nested folders but deletes only files, so empty directories stay.
        root.walkTopDown()
            .filter(File::isFile)
            .sortedByDescending(File::lastModified)
            .forEachIndexed { index, file ->
                bytes += file.length()
                if (
                    index >= 48 ||
                    bytes > 4L * 1024L * 1024L ||
                    System.currentTimeMillis() - file.lastModified() > 7L * 24L * HOUR
                ) {
                    file.delete()
                }
            }
    }

    /**
     * No-op without consent; a null breadcrumb from the policy adds nothing, and failures are
     * swallowed.
     */
    fun state(name: String) {
        if (allowedSince.get() <= 0L) return
        runCatching { DiagnosticEventPolicy.breadcrumb(name)?.let(Sentry::addBreadcrumb) }
    }

    /**
     * With requireNativeCapture, the live options must also have NDK capture on; options that are
     * not SentryAndroidOptions count as false.
     */
    fun isReady(requireNativeCapture: Boolean = false): Boolean =
        allowedSince.get() > 0L &&
            Sentry.isEnabled() &&
            (!requireNativeCapture || (Sentry.getCurrentScopes().options as? SentryAndroidOptions)?.isEnableNdk == true)

    // Reports at most six handled failures per hour and one per category every ten minutes.
    fun handled(category: DiagnosticFailure, failure: Throwable) {
        // Cancellations are never reported.
        if (allowedSince.get() <= 0L || failure is CancellationException) return
        // Elapsed realtime is monotonic, so wall-clock changes cannot reopen or stretch a window.
        val now = SystemClock.elapsedRealtime()
        val allowed = synchronized(lastHandled) {
            // A fixed window, reset once an hour has passed since it began; with windowStart at 0,
            // the first window runs from boot.
            if (now - windowStart >= HOUR) {
                windowStart = now
                handledCount = 0
            }
            // Rejected reports do not touch lastHandled, so they do not extend a category's
            // ten-minute wait.
            if (handledCount >= 6) {
                false
            } else {
                val last = lastHandled[category]
                // A category reported at minute 0 is dropped at minute 9 and accepted at minute 10
                // if fewer than six reports were made this window.
                if (last != null && now - last < 10 * 60_000L) false
                else {
                    lastHandled[category] = now
                    handledCount += 1
                    true
                }
            }
        }
        if (!allowed) return
        // Capture errors are swallowed; the tag is the lowercased enum name.
        runCatching {
            Sentry.captureException(failure) { scope ->
                scope.setTag("failure_category", category.name.lowercase())
            }
        }
    }
}
