/*
 * Starts a game at operator level 0 and checks the result. The spawn subcommand and /chimera_roll
 * are refused as unknown, spawn is missing from the suggestions while set, clear, get, bits and
 * body remain, and no entity is created.
 */
package com.zaltator.chimericshinies

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ChimeraOpLevelTest {
    @Test
    fun `spawning needs operator level 2`() {
        val game = startGame(opLevel = 0)
        val unknown = "[error] Unknown or incomplete command, see below for error"
        assertEquals(listOf(unknown, "[error] chimera <--[HERE]"), game.play("/chimera spawn bulbasaur"))
        assertEquals(unknown, game.play("/chimera_roll dreepy 3").first())
        assertEquals(listOf("suggestions: set clear get bits body"), game.play("suggest /chimera "))
        assertEquals(0, game.world.entities.size)
    }
}
