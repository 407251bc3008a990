package app.teltedor.participant.sip

import kotlin.jvm.JvmInline

/** Identifies a SIP call. */
@JvmInline
value class SipCallId(val value: Long)
