/*
 * Custom Pokémon property for a single chimera aspect string. Matching looks in both the derived
 * aspects and the forced aspects. Applying either pins a mask aspect and applies its mask, or sets
 * a body or sub-body variant. Both paths end by normalizing the chimera flags for the species.
 */
package com.zaltator.chimericshinies

import com.cobblemon.mod.common.api.properties.CustomPokemonProperty
import com.cobblemon.mod.common.pokemon.Pokemon

internal data class ChimeraAspectProperty(private val aspect: String) : CustomPokemonProperty {

    override fun matches(pokemon: Pokemon): Boolean {
        return pokemon.aspects.contains(aspect) || pokemon.forcedAspects.contains(aspect)
    }

    override fun apply(pokemon: Pokemon) {
        val chimeraMask = ChimeraAspects.maskFor(aspect)

        // A mask aspect is added to forcedAspects before its mask is applied, so matches() still
        // finds it among the forced aspects.
        if (chimeraMask != null) {
            pokemon.forcedAspects = pokemon.forcedAspects + aspect
            pokemon.applyChimeraMask(chimeraMask)
        } else {
            // Only the eight body and sub-body strings are handled here; any other non-mask aspect
            // changes nothing apart from the normalization below.
            when (aspect) {
                "chimera-body-normal" -> pokemon.setBodyVariant("normal")
                "chimera-body-normal-dominant" -> pokemon.setBodyVariant("normal_dominant")
                "chimera-body-mixed" -> pokemon.setBodyVariant("mixed")
                "chimera-body-shiny" -> pokemon.setBodyVariant("shiny")
                "chimera-sub-body-normal" -> pokemon.setSubBodyVariant("normal")
                "chimera-sub-body-normal-dominant" -> pokemon.setSubBodyVariant("normal_dominant")
                "chimera-sub-body-mixed" -> pokemon.setSubBodyVariant("mixed")
                "chimera-sub-body-shiny" -> pokemon.setSubBodyVariant("shiny")
            }
        }

        // Runs after both branches, so every apply ends with species-consistent flags.
        pokemon.normalizeChimeraFlagsForSpecies()
    }

    override fun asString(): String = aspect
}
