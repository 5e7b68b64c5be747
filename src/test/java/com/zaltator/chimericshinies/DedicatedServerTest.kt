/*
 * Starts a game with no client and checks what is present. The Pokemon accessor mixin and the
 * chimera command work, but the Summary screen has no injected icon method and the summary command
 * is refused.
 */
package com.zaltator.chimericshinies

import com.cobblemon.mod.common.client.gui.summary.Summary
import com.cobblemon.mod.common.pokemon.Pokemon
import com.zaltator.chimericshinies.mixin.PokemonAccessor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Runs in a JVM whose mixins are applied for the dedicated server side (see pom.xml). */
class DedicatedServerTest {
    @Test
    fun `on a dedicated server the common mixins apply and the client mixins do not`() {
        val game = startGame(client = false)
        // The hidden-shiny chimera still reports its raw shiny as true.
        assertTrue("Visible shiny: false  Raw shiny: true" in game.play("/givepokemon dreepy shiny chimera-a", "/chimera get"))
        assertEquals(listOf("[error] A dedicated server has no client screens"), game.play("summary"))
        assertTrue(PokemonAccessor::class.java.isAssignableFrom(Pokemon::class.java))
        assertFalse(Summary::class.java.declaredMethods.any { it.name.contains("swapSummaryIconResourceForRender") })
    }
}
