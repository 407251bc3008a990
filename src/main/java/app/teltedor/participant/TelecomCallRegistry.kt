/*
 * Keeps one Entry per Telecom request id, with a fresh token per report, so calls carrying an old
 * token cannot attach, fetch or end a newer report's connection.
 */
package app.teltedor.participant

import kotlin.random.Random

/** Synchronously owns Telecom request identifiers and their current provider tokens. */
internal class TelecomCallRegistry<T>(
    private val disconnect: (T) -> Unit,
    private val activate: (T) -> Unit,
) {
    /**
     * The active flag records an activation that arrives before the connection, so attach can
     * replay it.
     */
    private data class Entry<T>(
        val token: Long,
        var connection: T? = null,
        var active: Boolean = false,
    )

    private val calls = mutableMapOf<Long, Entry<T>>()
    /**
     * Starts at a random value and is incremented on each report, so every report in this registry
     * gets a new token.
     */
    private var nextToken = Random.nextLong()

    fun report(id: Long): Long {
        /**
         * Ending first disconnects any connection left from an earlier report of the same id.
         */
        end(id)
        val token = ++nextToken
        calls[id] = Entry(token)
        return token
    }

    fun attach(id: Long, token: Long, connection: T): Boolean {
        val entry = calls[id]?.takeIf { it.token == token && it.connection == null } ?: return false
        entry.connection = connection
        if (entry.active) activate(connection)
        return true
    }

    fun active(id: Long) {
        val entry = calls[id] ?: return
        entry.active = true
        entry.connection?.let(activate)
    }

    fun connection(id: Long, token: Long): T? =
        calls[id]?.takeIf { it.token == token }?.connection

    fun isCurrent(id: Long, token: Long): Boolean = calls[id]?.token == token

    /**
     * A null token ends whatever entry is current; the entry is removed before close runs.
     */
    fun end(id: Long, token: Long? = null, close: (T) -> Unit = disconnect) {
        val entry = calls[id] ?: return
        if (token != null && entry.token != token) return
        calls.remove(id)
        entry.connection?.let(close)
    }
}
