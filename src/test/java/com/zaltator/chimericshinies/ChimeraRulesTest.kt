/*
 * Checks the chimera rules on Pokémon objects created directly from property strings, with no
 * command involved. It covers spawn rolls, body and sub-body aspects, the raw shiny state, the
 * Karrablast shell and which aspects hide the shiny. A game is started once before all tests so
 * that species and the config are loaded. Tests write to ChimeraConfig.data in place, and values
 * they set, such as the chimera chance, stay in effect for tests that run later in the same JVM.
 */
package com.zaltator.chimericshinies

import com.cobblemon.mod.common.api.pokemon.PokemonProperties
import com.cobblemon.mod.common.pokemon.Pokemon
import com.zaltator.chimericshinies.mixin.PokemonAccessor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class ChimeraRulesTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun start() {
            startGame()
        }
    }

    /**
     * Reads ChimeraConfig.data at each access, so a replaced config object is still the one
     * changed.
     */
    private val cfg get() = ChimeraConfig.data

    private fun mon(properties: String) = PokemonProperties.parse(properties).create()!!

    /**
     * Creates the Pokémon, runs the spawn-or-refresh rule on it, and returns it.
     */
    private fun spawn(properties: String) = mon(properties).also(ChimeraSpawnApplier::applyOnSpawnOrRefresh)

    /**
     * For each four-slot aspect, builds the field name from its letters (chimera-ab becomes
     * weightAB). The field is opened through reflection and set to 1 for the listed aspects and 0
     * for all others.
     */
    private fun weights(vararg aspects: String) = ChimeraAspects.FOUR_SLOT.forEach { aspect ->
        ChimeraConfig.ConfigData::class.java.getDeclaredField("weight" + aspect.removePrefix("chimera-").uppercase())
            .apply { isAccessible = true }.setInt(cfg, if (aspect in aspects) 1 else 0)
    }

    @Test
    fun `spawn rolls follow the chance, the weights valid for the slots, saved state and explicit aspects`() {
        cfg.shinyChimeraChancePercent = 100
        weights("chimera-ab", "chimera-c", "chimera-d")
        // With a 100 percent chance and weight only on ab, c and d, one hundred shiny Dreepy
        // spawns produce ab and c and never d.
        assertEquals(setOf("chimera-ab", "chimera-c"), (1..100).map { spawn("dreepy shiny").getDerivedChimeraAspect() }.toSet())
        // Slowpoke gains no flag, even at a 100 percent chance.
        assertFalse(spawn("slowpoke shiny").hasAnyChimeraFlag())
        // Flags set one by one, not through a mask.
        val legacy = mon("beldum shiny").apply { setChimeraA(true); setChimeraB(false); setChimeraC(true) }
        ChimeraSpawnApplier.applyOnSpawnOrRefresh(legacy)
        // Setting a and c separately yields mask 1010 (a = 8, c = 2). The existing flags are kept
        // rather than rerolled.
        assertEquals(0b1010, legacy.getChimeraMask())
        // After the refresh, persistent data also holds a key for flag d.
        assertTrue(legacy.persistentData.method_10545("chimeric_shinies:chimera_d"))
        // An explicit aspect wins over the weights: chimera-b gives 0100 even though b has weight
        // 0.
        assertEquals(0b0100, spawn("dracozolt shiny aspect=chimera-b").getChimeraMask())
        cfg.shinyChimeraChancePercent = 0
        assertFalse(spawn("dreepy shiny").hasAnyChimeraFlag())
    }

    @Test
    fun `body and sub-body variants follow the mask`() {
        cfg.bodyWeightShiny = 0
        cfg.bodyWeightMixed = 1
        cfg.bodyWeightNormalDominant = 0
        cfg.bodyWeightNormal = 0
        // Collects only the aspects whose names contain "body". Mixed is the only body with weight
        // here.
        val bodies = { properties: String -> mon("$properties shiny").aspects.filter { "body" in it }.toSet() }
        assertEquals(setOf("chimera-body-mixed"), bodies("beldum chimera-a"))
        // Beldum chimera-ab and chimera-cd get no body at all.
        assertEquals(setOf<String>(), bodies("beldum chimera-ab"))
        assertEquals(setOf<String>(), bodies("beldum chimera-cd"))
        // Metang chimera-c gets only a sub-body, while Metagross chimera-bd gets both a body and a
        // sub-body.
        assertEquals(setOf("chimera-sub-body-mixed"), bodies("metang chimera-c"))
        assertEquals(setOf("chimera-body-mixed", "chimera-sub-body-mixed"), bodies("metagross chimera-bd"))
        assertEquals(setOf("chimera-body-mixed"), bodies("vanillite chimera-b"))
        // An explicitly given body is kept even though its weight is 0.
        assertEquals(setOf("chimera-body-shiny"), bodies("beldum chimera-a chimera-body-shiny"))
    }

    @Test
    fun `raw shiny is captured from chimera flags and recovered from saved data`() {
        // Reads the raw shiny value through the mixin accessor on Pokemon.
        val raw = { pokemon: Pokemon -> (pokemon as PokemonAccessor).`chimericshinies$getRawShiny`() }
        val flagged = mon("dreepy").apply { setChimeraB(true) }
        // A flag on a non-shiny Dreepy makes capture report true, and both the raw field and the
        // persisted value become true.
        assertTrue(flagged.captureRawShinyState() && raw(flagged) && flagged.getPersistedRawShiny())
        val plain = mon("dreepy").apply { setPersistedRawShiny(false) }
        // Without flags, capture reports false and neither value is set.
        assertFalse(plain.captureRawShinyState() || raw(plain) || plain.getPersistedRawShiny())
        val lost = mon("dreepy").apply { setPersistedRawShiny(true) }
        // A persisted true restores the underlying shiny on a Pokémon created non-shiny.
        assertTrue(lost.getUnderlyingShiny() && raw(lost))
        val denied = mon("dreepy shiny").apply { setPersistedRawShiny(false) }
        // A persisted false makes the underlying shiny read false, yet the raw field stays true
        // until setUnderlyingShiny(false) is called.
        assertFalse(denied.getUnderlyingShiny())
        assertTrue(raw(denied))
        denied.setUnderlyingShiny(false)
        assertFalse(raw(denied))
    }

    @Test
    fun `Karrablast shell state follows the shell, its flags and its underlying shiny`() {
        // Applies the mask, then the shell state, and returns the sorted aspects together with the
        // underlying shiny.
        val shell = { mask: Int, shiny: Boolean, shinyShell: Boolean ->
            mon(if (shiny) "karrablast shiny" else "karrablast").apply {
                applyChimeraMask(mask)
                applyKarrablastShellState(shinyShell)
            }.let { it.aspects.sorted() to it.getUnderlyingShiny() }
        }
        // A shiny shell on a non-shiny Karrablast shows chimera-a, whether the mask is 0 or 8.
        assertEquals(listOf("chimera-a") to true, shell(0, false, true))
        assertEquals(listOf("chimera-a") to true, shell(8, false, true))
        // A shiny shell on a shiny Karrablast, or with mask 4, shows plain shiny.
        assertEquals(listOf("shiny") to true, shell(0, true, true))
        assertEquals(listOf("shiny") to true, shell(4, false, true))
        // A plain shell removes a shiny Karrablast's chimera-a flag and its shiny. A shiny
        // Karrablast with no flag instead shows chimera-b with shiny.
        assertEquals(listOf<String>() to false, shell(8, true, false))
        assertEquals(listOf("chimera-b", "shiny") to true, shell(0, true, false))
        assertEquals(listOf<String>() to false, shell(0, false, false))
    }

    @Test
    fun `shiny is suppressed only for each species' suppressed chimera aspects`() {
        // Whether a given aspect hides the shiny depends on the species: chimera-a hides it on
        // Dreepy but not on Drakloak.
        mapOf(
            "dreepy chimera-a" to false, "dreepy chimera-b" to true, "drakloak chimera-a" to true,
            "magnemite chimera-b" to false, "magnemite chimera-a" to true, "slowpoke chimera-a" to false,
            "karrablast chimera-a" to false, "karrablast chimera-b" to true, "beldum chimera-abc" to false,
            "beldum chimera-acd" to true, "metang chimera-ab" to false, "metagross chimera-ab" to true,
        ).forEach { (properties, visible) ->
            val pokemon = mon("$properties shiny")
            // The shiny property and the presence of the shiny aspect must both equal the expected
            // visibility.
            assertEquals(visible to visible, pokemon.shiny to ("shiny" in pokemon.aspects), properties)
        }
    }
}
