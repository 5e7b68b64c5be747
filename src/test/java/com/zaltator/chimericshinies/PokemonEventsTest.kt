/*
 * Checks the mod's reactions to Pokémon events in one shared game. Those events are spawning,
 * aspect updates, sending out, evolution, trading and fossil revival. The game is started once
 * with a config written beforehand: chance 100, chimera weight on a only and body weight on mixed
 * only, so every roll is predictable. A highest-priority EVOLUTION_ACCEPTED listener cancels the
 * event while cancel is true, so a test can compare a cancelled evolution with an accepted one.
 * Each test begins with an empty party.
 */
package com.zaltator.chimericshinies

import com.cobblemon.mod.common.api.Priority
import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.api.events.pokemon.evolution.EvolutionAcceptedEvent
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.nio.file.Files

class PokemonEventsTest {
    companion object {
        /**
         * Read by the EVOLUTION_ACCEPTED listener. A test that sets it must clear it again.
         */
        var cancel = false

        /** Chance 100, the only chimera weight on A and the only body weight on mixed; Special Fossils loaded. */
        val game = Files.createTempDirectory("game").let { dir ->
            val weights = ChimeraAspects.FOUR_SLOT.map { "weight" + it.removePrefix("chimera-").uppercase() to if (it == "chimera-a") 1 else 0 } +
                listOf("Shiny", "Mixed", "NormalDominant", "Normal").map { "bodyWeight$it" to if (it == "Mixed") 1 else 0 }
            Files.createDirectories(dir.resolve("config"))
            Files.writeString(
                dir.resolve("config/chimeric_shinies.json"),
                weights.joinToString(",", "{\"shinyChimeraChancePercent\":100,", "}") { (k, v) -> "\"$k\":$v" },
            )
            startGame(mods = setOf("cobblemon-special-fossils"), gameDir = dir)
        }.also { CobblemonEvents.EVOLUTION_ACCEPTED.subscribe(Priority.HIGHEST) { if (cancel) it.cancel() } }
    }

    @BeforeEach
    fun emptyParty() = (0..5).forEach { game.party.set(it, null) }

    @Test
    fun `spawned shiny Pokemon roll by the config, others stay plain`() {
        // The shiny Dreepy rolls chimera-a, which hides its shiny. Beldum keeps its shiny and
        // gains the mixed body. Dracozolt gets no flag, and the non-shiny Dreepy gets nothing.
        assertEquals(
            listOf(
                "Spawned Dreepy [chimera-a, chimera-appearance-a]",
                "Spawned Beldum [chimera-a, chimera-body-mixed, shiny]",
                "Spawned Dracozolt [shiny]",
                "Spawned Dreepy []",
            ),
            game.play("/pokespawn dreepy shiny", "/pokespawn beldum shiny", "/pokespawn dracozolt shiny", "/pokespawn dreepy"),
        )
        // The last entity is the non-shiny Dreepy.
        assertFalse((game.world.entities.last() as PokemonEntity).pokemon.hasAnyChimeraFlag())
    }

    @Test
    fun `aspects of a Pokemon and of a properties string`() {
        val out = game.play(
            "/givepokemon dreepy shiny chimera-a", "/givepokemon metang shiny chimera-bc", "/chimera get", "/chimera get 2",
            "properties dreepy chimera-ab", "properties marowak alola chimera-b",
        )
        assertTrue("Aspects: [chimera-a, chimera-appearance-a]" in out)
        assertTrue("Aspects: [chimera-bc, chimera-appearance-b, chimera-body-mixed, chimera-sub-body-mixed, shiny]" in out)
        // A properties string derives the appearance aspect for Dreepy, but Alolan Marowak
        // chimera-b gets no appearance.
        assertEquals(listOf("aspects: chimera-ab chimera-appearance-a", "aspects: alola chimera-b"), out.takeLast(2))
    }

    @Test
    fun `a suppressed shiny chimera reads, syncs and sends out as not shiny`() {
        game.play("/givepokemon dreepy shiny", "/givepokemon dreepy shiny chimera-b")
        // Slot 1 gains chimera-a after it was given, and its aspects are then updated.
        game.party.get(0)!!.apply { setChimeraA(true) }.updateAspects()
        val out = game.play("/chimera get", "party", "sendout 1", "sendout 2")
        assertTrue("Visible shiny: false  Raw shiny: true" in out)
        // chimera-b leaves the shiny visible on Dreepy. The two send-outs produce only one shiny
        // ring between them.
        assertEquals(
            listOf(
                "1: Dreepy [chimera-a, chimera-appearance-a]", "2: Dreepy [chimera-appearance-b, chimera-b, shiny]",
                "Go! Dreepy!", "Go! Dreepy!", "particle cobblemon:shiny_ring",
            ),
            out.takeLast(5),
        )
    }

    @Test
    fun `Magnetite evolving to Magneton drops spaceworldmons`() {
        val out = game.play("/givepokemon magnetite spaceworldmons", "party", "evolve 1 magnetite_magneton", "party")
        // After evolving, the spaceworldmons aspect of Magnetite is gone.
        assertEquals(listOf("1: Magnetite [spaceworldmons]", "1: Magneton []"), out.filter { it.startsWith("1:") })
    }

    @Test
    fun `Shelmet sheds the helmet matching its shininess, also after a reload`() {
        // The shiny Shelmet cannot take the plain evolution and the plain one sheds the plain
        // helmet. After the reload, a new shiny Shelmet takes the shiny evolution.
        val out = game.play(
            "/givepokemon shelmet shiny", "/givepokemon shelmet",
            "evolve 1 shelmet_accelgor_item cobblemon:link_cable", "evolve 2 shelmet_accelgor_item cobblemon:link_cable",
            "reload", "/givepokemon shelmet shiny",
        )
        // A second emission on the same species objects, after the reload's own.
        PokemonSpecies.observable.emit(PokemonSpecies)
        // Expected results: the refused plain evolution, the plain helmet, and then the shiny
        // helmet.
        assertEquals(
            listOf("[error] The requirements of shelmet_accelgor_item are not met", "Received Shell Helmet", "Received Shiny Shell Helmet"),
            (out + game.play("evolve 3 shelmet_accelgor_item_shiny cobblemon:link_cable")).filter { it.startsWith("[error]") || it.startsWith("Received") },
        )
    }

    @Test
    fun `Karrablast takes the shiny shell from the shiny helmet, a cancelled evolution does not`() {
        val out = game.play(
            "/givepokemon karrablast", "/givepokemon karrablast",
            "evolve 1 karrablast_escavalier_item_shiny cobblemon:shell_helmet",
            "evolve 1 karrablast_escavalier_item_shiny chimeric_shinies:shell_helmet_shiny", "/chimera get",
        )
        // The plain helmet does not meet the shiny-shell evolution.
        assertTrue("[error] The requirements of karrablast_escavalier_item_shiny are not met" in out)
        // The preview shows the Karrablast with chimera-a before the evolution completes.
        assertTrue("Evolution preview: karrablast_escavalier_item_shiny Karrablast [chimera-a]" in out)
        assertTrue("Aspects: [chimera-a, shiny]" in out && "Slot: 1  Species: cobblemon:escavalier" in out)
        cancel = true
        val karrablast = game.party.get(1)!!
        val plain = karrablast.species.evolutions.first { it.id == "karrablast_escavalier_item" }
        try {
            // The listener cancels the plain evolution of slot 2.
            assertEquals("The evolution was cancelled", game.play("evolve 2 karrablast_escavalier_item cobblemon:shell_helmet").last())
            karrablast.setChimeraA(true)
            // A cancelled accepted event leaves chimera-a in place.
            CobblemonEvents.EVOLUTION_ACCEPTED.emit(EvolutionAcceptedEvent(karrablast, plain))
            assertTrue(karrablast.chimeraA)
        } finally {
            cancel = false
        }
        // With cancelling off, the same event clears chimera-a. The species stays Karrablast
        // because only the event was sent.
        CobblemonEvents.EVOLUTION_ACCEPTED.emit(EvolutionAcceptedEvent(karrablast, plain))
        assertFalse(karrablast.chimeraA)
        assertEquals("Karrablast", karrablast.species.translatedName.string)
    }

    @Test
    fun `a Karrablast traded for a shiny Shelmet takes the shiny shell`() {
        // The shiny Shelmet given away leaves the received Karrablast with chimera-a.
        assertEquals(
            listOf("Traded Shelmet [shiny] for Karrablast [chimera-a]", "1: Karrablast [chimera-a]"),
            game.play("/givepokemon shelmet shiny", "trade 1 karrablast", "party").drop(1),
        )
    }

    @Test
    fun `evolution and fossil revival rerun the spawn rules and sync the party`() {
        // Both the evolved Drakloak and the revived Dreepy roll chimera-a. In the party listing
        // only the Drakloak keeps its visible shiny.
        val out = game.play("/givepokemon dreepy shiny", "evolve 1 dreepy_drakloak", "revive dreepy shiny", "/chimera get", "/chimera get 2", "party")
        assertTrue("Aspects: [chimera-a, chimera-appearance-a, shiny]" in out && "Aspects: [chimera-a, chimera-appearance-a]" in out)
        assertEquals(listOf("1: Drakloak [chimera-a, chimera-appearance-a, shiny]", "2: Dreepy [chimera-a, chimera-appearance-a]"), out.takeLast(2))
    }
}
