/*
 * Erases every entry in the incoming-push preferences file, using commit so the clear is written
 * before returning.
 */
@file:JvmName("ParticipantFirebaseMessagingServiceKt")

package app.teltedor.participant

import android.content.Context

internal fun clearParticipantPushHistory(context: Context) {
    context.applicationContext
        .getSharedPreferences("teltedor.participant.incoming-pushes", Context.MODE_PRIVATE)
        .edit()
        .clear()
        .commit()
}
