package com.zaltator.chimericshinies

import com.cobblemon.mod.common.client.gui.summary.Summary
import com.cobblemon.mod.common.pokemon.Pokemon
import com.zaltator.chimericshinies.mixin.PokemonAccessor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ModLoadTest {
    @Test
    fun `J1 the mod loads with its mixins and answers its command`() {
        val game = startGame()
        assertEquals(listOf("[error] No Pokémon in party slot 1."), game.play("/chimera get"))
        assertTrue(PokemonAccessor::class.java.isAssignableFrom(Pokemon::class.java))
        assertTrue(Summary::class.java.declaredMethods.any { it.name.contains("swapSummaryIconResourceForRender") })
    }
}
