package com.zaltator.chimericshinies

import com.cobblemon.mod.common.api.properties.CustomPokemonProperty
import com.cobblemon.mod.common.pokemon.Pokemon

internal data class ChimeraAspectProperty(private val aspect: String) : CustomPokemonProperty {

    override fun matches(pokemon: Pokemon): Boolean {
        return pokemon.aspects.contains(aspect) || pokemon.forcedAspects.contains(aspect)
    }

    override fun apply(pokemon: Pokemon) {
        val chimeraMask = ChimeraAspects.maskFor(aspect)

        // Mask aspects go into forcedAspects, which matches() also checks; body and sub-body
        // aspects only set a variant.
        if (chimeraMask != null) {
            pokemon.forcedAspects = pokemon.forcedAspects + aspect
            applyChimeraMask(pokemon, chimeraMask)
        } else {
            // An aspect that is neither a mask nor listed here changes nothing before the
            // normalization below.
            when (aspect) {
                "chimera-body-normal" -> setBodyVariant(pokemon, "normal")
                "chimera-body-normal-dominant" -> setBodyVariant(pokemon, "normal_dominant")
                "chimera-body-mixed" -> setBodyVariant(pokemon, "mixed")
                "chimera-body-shiny" -> setBodyVariant(pokemon, "shiny")
                "chimera-sub-body-normal" -> setSubBodyVariant(pokemon, "normal")
                "chimera-sub-body-normal-dominant" -> setSubBodyVariant(pokemon, "normal_dominant")
                "chimera-sub-body-mixed" -> setSubBodyVariant(pokemon, "mixed")
                "chimera-sub-body-shiny" -> setSubBodyVariant(pokemon, "shiny")
            }
        }

        // Runs for every aspect, including unrecognized ones.
        normalizeChimeraFlagsForSpecies(pokemon)
    }

    override fun asString(): String = aspect
}
