/*
 * Filters error events down to an allow-list before they leave the device. sanitize builds a new
 * SentryEvent and copies only fields that fully match fixed regexes or value sets, capping each
 * list's size. Stack traces pass through stack, names through safeSymbol and safeModule, and
 * breadcrumbs are rebuilt through breadcrumb. Debug images are reduced to a bare lib*.so name,
 * falling back to names taken from frame packages and keyed by image address.
 */
package app.teltedor.participant

import io.sentry.Breadcrumb
import io.sentry.SentryEvent
import io.sentry.protocol.DebugImage
import io.sentry.protocol.DebugMeta
import io.sentry.protocol.Mechanism
import io.sentry.protocol.SentryException
import io.sentry.protocol.SentryStackFrame
import io.sentry.protocol.SentryStackTrace
import io.sentry.protocol.SentryThread
import io.sentry.protocol.User

object DiagnosticEventPolicy {
    /**
     * Whole-string match: a letter, underscore or dollar sign followed by up to 249 more
     * characters, so accepted names are 1 to 250 characters long.
     */
    private val symbol = Regex("[A-Za-z_$][A-Za-z0-9_.$<>:~*() ,\\[\\]&+-]{0,249}")
    /**
     * Requires the prefix, so 0x7f3a00 passes but 7f3a00 or a 17-digit value fails.
     */
    private val address = Regex("0x[0-9a-fA-F]{1,16}")
    private val buildId = Regex("[0-9a-fA-F-]{8,80}")
    private val releasePattern = Regex(
        "app\\.teltedor\\.participant(?:\\.test)?@[0-9A-Za-z.+_-]{1,80}\\+[0-9]{1,10}",
    )
    private val sourceFile = Regex("[A-Za-z_][A-Za-z0-9_.-]{0,100}\\.(?:kt|java|c|cc|cpp|h|hpp)")
    /**
     * Matches a bare file name such as libfoo.so, so any path must be stripped before matching.
     */
    private val library = Regex("lib[A-Za-z0-9_.+-]{1,100}\\.so")

    private val breadcrumbNames = setOf(
        "registration_ready",
        "registration_lost",
        "network_changed",
        "call_incoming",
        "call_connecting",
        "call_active",
        "call_ended",
        "call_busy",
        "call_unavailable",
        "audio_ready",
        "audio_failed",
    )

    /**
     * Returns null for any name not in the set, and sanitize relies on this to drop unknown
     * breadcrumbs.
     */
    fun breadcrumb(name: String): Breadcrumb? =
        if (name in breadcrumbNames) {
            Breadcrumb().apply {
                category = "teltedor.state"
                message = name
                type = "state"
            }
        } else {
            null
        }

    // Rebuilds the event from allow-listed fields only; events from before consent are dropped.
    fun sanitize(event: SentryEvent, consentSince: Long): SentryEvent? {
        // Compared in epoch milliseconds, so a consent time of zero or less drops every event.
        if (consentSince <= 0 || event.timestamp.time < consentSince) return null
        // Library names by image address, taken from the frames, for debug images without a usable code file.
        val addresses = buildMap {
            val frames = (event.exceptions.orEmpty().mapNotNull { it.stacktrace } +
                event.threads.orEmpty().mapNotNull { it.stacktrace }).flatMap { stack ->
                stack.frames.orEmpty()
            }
            for (frame in frames) {
                // For example, /data/app/x/lib/arm64/libfoo.so reduces to libfoo.so.
                val codeFile = frame.`package`?.substringAfterLast('/')
                val imageAddress = frame.imageAddr
                if (codeFile?.matches(library) == true && imageAddress?.matches(address) == true) {
                    // If an address repeats, the name from the last matching frame wins.
                    put(imageAddress, codeFile)
                }
            }
        }
        return SentryEvent().apply {
            eventId = event.eventId
            timestamp = event.timestamp
            // Only a fixed IP address is set on the user, and no other user field is copied.
            user = User().apply { ipAddress = "0.0.0.0" }
            level = event.level
            platform = event.platform.takeIf { it in setOf("java", "native") }
            release = event.release.takeIf { it?.matches(releasePattern) == true }
            dist = event.dist.takeIf { it?.matches(Regex("[0-9]{1,10}")) == true }
            environment = event.environment.takeIf { it in setOf("test", "production") }
            exceptions = event.exceptions?.take(8)?.map { original ->
                SentryException().apply {
                    // A missing type or one that fails the symbol pattern becomes Error rather
                    // than being dropped.
                    type = original.type.safeSymbol() ?: "Error"
                    module = original.module.safeModule()
                    stacktrace = original.stacktrace.stack()
                    threadId = original.threadId
                    mechanism = original.mechanism?.let { original ->
                        Mechanism().apply {
                            type = original.type.safeSymbol() ?: "generic"
                            isHandled = original.isHandled
                            synthetic = original.synthetic
                        }
                    }
                }
            }
            threads = event.threads?.take(32)?.map { original ->
                SentryThread().apply {
                    id = original.id
                    isCrashed = original.isCrashed
                    isCurrent = original.isCurrent
                    stacktrace = original.stacktrace.stack()
                }
            }
            // From the last 24 breadcrumbs, only teltedor.state entries whose message is a listed
            // name are rebuilt.
            breadcrumbs = event.breadcrumbs?.takeLast(24)?.mapNotNull { original ->
                if (original.category == "teltedor.state") breadcrumb(original.message.orEmpty()) else null
            }
            // The tag is kept only if it equals a lowercased DiagnosticFailure name, such as
            // audio_setup. Otherwise it stays unset.
            event.getTag("failure_category")?.takeIf { value ->
                DiagnosticFailure.entries.any { it.name.lowercase() == value }
            }?.let { setTag("failure_category", it) }
            debugMeta = event.debugMeta?.let { original ->
                DebugMeta().apply {
                    // Of the first 128 images, a name is cut after the last slash and then after
                    // the last !, so base.apk!libfoo.so gives libfoo.so. If that fails, the
                    // frame-derived name for this address is used, and images that still have no
                    // library name are dropped.
                    images = original.images?.take(128)?.mapNotNull { image ->
                        val codeFile =
                            image.codeFile?.substringAfterLast('/')?.substringAfterLast('!')
                                ?.takeIf { it.matches(library) }
                                ?: image.imageAddr?.let(addresses::get)
                        if (codeFile == null || !codeFile.matches(library)) {
                            null
                        } else {
                            DebugImage().apply {
                                type = image.type?.takeIf { it in setOf("elf", "proguard") }
                                this.codeFile = codeFile
                                // Both file fields carry only the bare library name, never the
                                // original path.
                                debugFile = codeFile
                                debugId = image.debugId?.takeIf { it.matches(buildId) }
                                codeId = image.codeId?.takeIf { it.matches(buildId) }
                                imageAddr = image.imageAddr?.takeIf { it.matches(address) }
                                imageSize = image.imageSize
                                arch = image.arch?.takeIf {
                                    it in setOf("arm64", "arm64-v8a", "x86_64", "aarch64")
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun String?.safeSymbol() = this?.takeIf { it.matches(symbol) }

    /**
     * Accepts dotted identifier-style names up to 250 characters, or a bare library file name.
     */
    private fun String?.safeModule() = takeIf {
        it?.matches(Regex("[A-Za-z_$][A-Za-z0-9_.$]{0,249}")) == true ||
            it?.matches(library) == true
    }

    /**
     * Copies the last 128 frames field by field. File and package names keep only base names that
     * match their patterns, and addresses are kept only in 0x form. Null input gives null.
     */
    private fun SentryStackTrace?.stack(): SentryStackTrace? = this?.let { original ->
        SentryStackTrace(
            original.frames?.takeLast(128)?.map { frame ->
                SentryStackFrame().apply {
                    filename = frame.filename?.substringAfterLast('/')?.takeIf {
                        it.matches(sourceFile)
                    }
                    function = frame.function.safeSymbol()
                    module = frame.module.safeModule()
                    lineno = frame.lineno
                    colno = frame.colno
                    isInApp = frame.isInApp
                    platform = frame.platform?.takeIf { it in setOf("java", "native") }
                    instructionAddr = frame.instructionAddr?.takeIf { it.matches(address) }
                    imageAddr = frame.imageAddr?.takeIf { it.matches(address) }
                    symbolAddr = frame.symbolAddr?.takeIf { it.matches(address) }
                    `package` = frame.`package`?.substringAfterLast('/')?.takeIf {
                        it.matches(library)
                    }
                }
            },
        ).apply {
            instructionAddressAdjustment = original.instructionAddressAdjustment
        }
    }
}
