/*
 * Keeps one in-memory record per sender in a singleton map, tracking a menu state and the last
 * handled message. getSession treats records idle for over an hour as gone, but the quick
 * updateSession overload and isDuplicate read the map directly without that check. isDuplicate
 * only returns true after markProcessed has stored that sender's text and times.
 */
package com.example.waresponder

object ChatSession {
    enum class State {
        IDLE,
        WAITING_FOR_MENU_OPTION,
        PAUSED
    }

    data class UserSession(
        val state: State = State.IDLE,
        val lastInteractionTime: Long = System.currentTimeMillis(),
        val name: String = "",
        val lastProcessedMessage: String = "",
        val lastProcessedTime: Long = 0
    )

    private val sessions = HashMap<String, UserSession>()
    private const val SESSION_TIMEOUT = 1000 * 60 * 60 // 1 hora em milissegundos

    fun getSession(sender: String): UserSession {
        val session = sessions[sender]
        // Returned without being stored, so the map only gains an entry through an update call.
        if (session == null) return UserSession(name = sender) // Default state when no prior record exists
        
        // Se a sessão expirou, voltamos para IDLE (padrão)
        if (System.currentTimeMillis() - session.lastInteractionTime > SESSION_TIMEOUT) {
            sessions.remove(sender)
            return UserSession(name = sender)
        }
        return session
    }

    fun updateState(sender: String, newState: State) {
        val current = getSession(sender)
        sessions[sender] = current.copy(state = newState)
    }

    fun updateSession(sender: String, session: UserSession) {
        sessions[sender] = session
    }

    // Função rápida para atualização de estado
    fun updateSession(sender: String, state: State, lastMessage: String = "") {
        // Reads the map directly, so an expired record keeps its old fields; an empty lastMessage
        // leaves the stored message unchanged.
        val existing = sessions[sender] ?: UserSession(name = sender)
        sessions[sender] = existing.copy(
            state = state,
            lastProcessedMessage = if (lastMessage.isNotEmpty()) lastMessage else existing.lastProcessedMessage
        )
    }

    fun isDuplicate(sender: String, message: String, time: Long): Boolean {
        val session = sessions[sender] ?: return false
        
        // Critério 1: Mesma mensagem e tempo (exatamente)
        if (session.lastProcessedMessage == message && session.lastInteractionTime == time) {
            return true
        }
        
        // Critério 2: Mesma mensagem nos últimos 2 segundos
        if (session.lastProcessedMessage == message && 
            (System.currentTimeMillis() - session.lastProcessedTime) < 2000) {
            return true
        }
        
        return false
    }

    fun markProcessed(sender: String, message: String, time: Long) {
        val session = sessions.getOrDefault(sender, UserSession(name = sender))
        sessions[sender] = session.copy(
            lastProcessedMessage = message,
            lastInteractionTime = time,
            lastProcessedTime = System.currentTimeMillis()
        )
    }

    fun clearSession(sender: String) {
        sessions.remove(sender)
    }
}
