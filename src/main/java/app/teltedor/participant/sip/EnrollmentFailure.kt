/*
 * Exception carrying an EnrollmentFailureReason whose name becomes its message, plus an optional
 * cause.
 */
package app.teltedor.participant.sip

class EnrollmentFailure(
    val reason: EnrollmentFailureReason,
    cause: Throwable? = null,
) : Exception(reason.name, cause)
