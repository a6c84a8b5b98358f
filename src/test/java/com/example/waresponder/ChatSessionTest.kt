/*
 * Checks ChatSession's per-user store through its public calls. State written by updateState or
 * updateSession is read back by getSession. Clearing and an hour of inactivity both give a fresh
 * session named after the user key. isDuplicate recognises only the message just marked. Calls go
 * to ChatSession directly, so each test uses its own user keys.
 */
package com.example.waresponder

import com.example.waresponder.ChatSession.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatSessionTest {

    @Test
    fun storedStateIsReadBackUntilCleared() {
        val now = System.currentTimeMillis()
        ChatSession.markProcessed("ana", "oi", now)
        ChatSession.updateState("ana", State.WAITING_FOR_MENU_OPTION)
        assertEquals(State.WAITING_FOR_MENU_OPTION, ChatSession.getSession("ana").state)

        ChatSession.updateSession("ana", ChatSession.UserSession(State.PAUSED, now, "Ana"))
        assertEquals(ChatSession.UserSession(State.PAUSED, now, "Ana"), ChatSession.getSession("ana"))

        // The short form changes only state and the fourth field, keeping the time and name from
        // the session stored above.
        ChatSession.updateSession("ana", State.WAITING_FOR_MENU_OPTION, "2")
        assertEquals(ChatSession.UserSession(State.WAITING_FOR_MENU_OPTION, now, "Ana", "2"), ChatSession.getSession("ana"))

        ChatSession.clearSession("ana")
        // Zeroing lastInteractionTime on both sides ignores the fresh session's timestamp, and a
        // cleared session takes the key "ana" as its name.
        assertEquals(ChatSession.UserSession(name = "ana", lastInteractionTime = 0), ChatSession.getSession("ana").copy(lastInteractionTime = 0))
    }

    @Test
    fun stateSetBeforeAnyMessageIsKept() {
        // "davi" never had markProcessed, so the state must stick even with no prior session.
        ChatSession.updateState("davi", State.PAUSED)
        assertEquals(State.PAUSED, ChatSession.getSession("davi").state)

        ChatSession.updateSession("eva", State.WAITING_FOR_MENU_OPTION)
        assertEquals(State.WAITING_FOR_MENU_OPTION, ChatSession.getSession("eva").state)
    }

    @Test
    fun sessionExpiresAfterAnHourWithoutInteraction() {
        // One millisecond past 3,600,000 ms puts the session just beyond the hour limit.
        val anHourAgo = System.currentTimeMillis() - 1000 * 60 * 60 - 1
        ChatSession.updateSession("bia", ChatSession.UserSession(State.PAUSED, anHourAgo, "Bia"))
        assertEquals(ChatSession.UserSession(name = "bia", lastInteractionTime = 0), ChatSession.getSession("bia").copy(lastInteractionTime = 0))
    }

    @Test
    fun duplicateIsTheMessageJustProcessed() {
        ChatSession.markProcessed("caio", "1", 42L)
        assertTrue(ChatSession.isDuplicate("caio", "1", 42L))
        // Both the text and the time differ from the marked message here.
        assertFalse(ChatSession.isDuplicate("caio", "2", 43L))
        assertFalse(ChatSession.isDuplicate("desconhecido", "1", 42L))
    }
}
