/*
 * Checks the client screens through the shared game's text commands. The summary, the PC preview
 * and the trade screen draw the chimera icon in place of the shiny icon for a chimera whose shiny
 * is hidden, and the tests also check the sound and particle effects each Pokémon entity plays.
 * Before each test, party() fills slots 1 to 3 with a shiny chimera-a Dreepy, a shiny Dreepy and a
 * plain Dreepy, so expected lists read chimera, shiny, none in slot order.
 */
package com.zaltator.chimericshinies

import com.cobblemon.mod.common.client.gui.summary.Summary
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class ClientTest {
    /**
     * Drawn lines are matched by prefix, so anything after the texture path does not affect the
     * match.
     */
    private val chimeraIcon = "draws chimeric_shinies:textures/gui/summary/chimera_icon.png"
    private val shinyIcon = "draws cobblemon:textures/gui/summary/icon_shiny.png"
    companion object {
        private val game = startGame()
    }

    /** The icons a screen draws: chimera, shiny or none. */
    private fun icon(vararg lines: String) = game.play(*lines).filter { it.startsWith("draws") && it.contains(".png") }
        .joinToString { if (it.startsWith(chimeraIcon)) "chimera" else if (it.startsWith(shinyIcon)) "shiny" else it }

    @BeforeEach
    fun party() {
        (0..5).forEach { game.party.set(it, null) }
        game.play("/givepokemon dreepy shiny chimera-a", "/givepokemon dreepy shiny", "/givepokemon dreepy")
    }

    @Test
    fun `the summary shows the chimera icon for a suppressed chimera and follows live party changes`() {
        assertEquals(listOf("chimera", "shiny", ""), listOf(1, 2, 3).map { icon("summary $it") })
        // Cobblemon's own shiny icon resource keeps its path.
        assertEquals("cobblemon:textures/gui/summary/icon_shiny.png", Summary.iconShinyResource.toString())
        // The summary stays open on slot 2 while bits 1000 are written to that slot.
        game.play("summary 2", "/chimera bits 1000 2")
        // The open summary redraws with chimera-a and its appearance aspect, and the icon switches
        // to the chimera icon.
        assertEquals(listOf("draws Dreepy [chimera-a, chimera-appearance-a]", "chimera"), listOf(game.play("summary").first(), icon("summary")))
    }

    @Test
    fun `the PC preview and the trade screen show the chimera icon for a suppressed chimera`() {
        assertEquals(listOf("chimera", "shiny", ""), listOf(1, 2, 3).map { icon("pc $it") })
        assertEquals(listOf("chimera", "shiny", ""), listOf(1, 2, 3).map { icon("tradescreen $it") })
    }

    @Test
    fun `a wild suppressed chimera plays the shiny sound with its own ring and no sparkles`() {
        game.play("/pokespawn dreepy shiny chimera-a", "/pokespawn pikachu shiny", "sendout 2")
        // The wild shiny chimera-a Dreepy plays the shiny sound with the mod's own ring and no
        // sparkle particles. The wild shiny Pikachu plays the normal ring and sparkles.
        assertEquals(listOf("sound cobblemon:pokemon.shiny", "particle chimeric_shinies:suppressed_wild_shiny_ring"), game.play("effects 1"))
        assertEquals(listOf("sound cobblemon:pokemon.shiny", "particle cobblemon:wild_shiny_ring", "particle cobblemon:shiny_sparkle_ambient_wild"), game.play("effects 2"))
        // The third entity, sent out from slot 2, shows only the ambient sparkle.
        assertEquals(listOf("particle cobblemon:ambient_shiny_sparkle"), game.play("effects 3"))
    }

    @Test
    fun `the open summary follows a party slot replaced and a Pokemon changed in place`() {
        game.play("summary 2")
        // Changes the Pokémon object in slot 2 itself: mask 8 sets chimera-a, then the aspects are
        // updated.
        game.party.get(1)!!.apply { applyChimeraMask(8); updateChimeraAspects() }
        assertEquals(listOf("draws Dreepy [chimera-a, chimera-appearance-a]", "chimera"), listOf(game.play("summary").first(), icon("summary")))
        // Replacing slot 2 through a trade moves the open summary to the new Pikachu.
        game.play("trade 2 pikachu shiny")
        assertEquals(listOf("draws Pikachu [shiny]", "shiny"), listOf(game.play("summary").first(), icon("summary")))
    }
}
