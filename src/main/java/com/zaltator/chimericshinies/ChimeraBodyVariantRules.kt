package com.zaltator.chimericshinies

import com.cobblemon.mod.common.pokemon.Pokemon

/**
 * Delegates to ChimeraSpecies. The String overload takes a species id instead of a Pokemon.
 */
object ChimeraBodyVariantRules {
    /** Returns the body variants for a lead chimera. */
    fun variantsFor(pokemon: Pokemon): List<String> = ChimeraSpecies.bodyVariants(pokemon)

    fun variantsFor(speciesId: String): List<String> = ChimeraSpecies.bodyVariants(speciesId)

    /** Returns the sub-body variants for a chimera. */
    fun subVariantsFor(pokemon: Pokemon): List<String> = ChimeraSpecies.subBodyVariants(pokemon)
}
