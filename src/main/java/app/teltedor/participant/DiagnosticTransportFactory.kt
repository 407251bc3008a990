/*
 * Wraps a delegate transport so that only sanitized events are sent. On each send, the consent
 * time is read afresh, and every item that is not an Event is discarded. Each event is
 * deserialized, passed through DiagnosticEventPolicy.sanitize and serialized again, and the result
 * goes out in a new envelope. When nothing survives, the delegate is never called. All other
 * transport calls pass straight through.
 */
package app.teltedor.participant

import io.sentry.AsyncHttpTransportFactory
import io.sentry.Hint
import io.sentry.ITransportFactory
import io.sentry.RequestDetails
import io.sentry.SentryEnvelope
import io.sentry.SentryEnvelopeItem
import io.sentry.SentryItemType
import io.sentry.SentryOptions
import io.sentry.hints.Retryable
import io.sentry.hints.SubmissionResult
import io.sentry.transport.ITransport
import io.sentry.transport.RateLimiter
import io.sentry.util.HintUtils

/**
 * consentSince gives epoch milliseconds, and a value of zero or less means no consent.
 */
class DiagnosticTransportFactory(
    private val consentSince: () -> Long,
    private val delegateFactory: ITransportFactory = AsyncHttpTransportFactory(),
) : ITransportFactory {
    override fun create(options: SentryOptions, requestDetails: RequestDetails): ITransport {
        val delegate = delegateFactory.create(options, requestDetails)
        return object : ITransport {
            override fun send(envelope: SentryEnvelope, hint: Hint) {
                // Reading this on every send means a consent change also applies to envelopes
                // already queued.
                val since = consentSince()
                val items = if (since <= 0L) {
                    emptyList()
                } else {
                    envelope.items.mapNotNull { item ->
                    if (item.header.type != SentryItemType.Event) return@mapNotNull null
                    // A failure to read, sanitize or write an item drops only that item, not the
                    // whole envelope.
                    runCatching {
                        val event = item.getEvent(options.serializer)
                            ?.let { DiagnosticEventPolicy.sanitize(it, since) }
                            ?: return@runCatching null
                        SentryEnvelopeItem.fromEvent(options.serializer, event)
                    }.getOrNull()
                }
                }
                if (items.isEmpty()) {
                    // Mark a dropped envelope as processed so the SDK does not retry it.
                    HintUtils.runIfHasType(hint, SubmissionResult::class.java) { it.setResult(true) }
                    HintUtils.runIfHasType(hint, Retryable::class.java) { it.setRetry(false) }
                    return
                }
                // Keeps the original event id, passes null for the SDK version and includes only
                // the rebuilt items.
                delegate.send(
                    SentryEnvelope(
                        envelope.header.eventId,
                        null,
                        items,
                    ),
                    hint,
                )
            }

            override fun flush(timeoutMillis: Long) = delegate.flush(timeoutMillis)
            override fun getRateLimiter(): RateLimiter? = delegate.rateLimiter
            override fun isHealthy(): Boolean = delegate.isHealthy
            override fun close() = delegate.close()
            override fun close(isRestarting: Boolean) = delegate.close(isRestarting)
        }
    }
}
