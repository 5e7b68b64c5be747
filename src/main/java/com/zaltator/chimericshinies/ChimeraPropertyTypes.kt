/*
 * Adds a Cobblemon custom property type for each chimera aspect: the four-slot aspects plus four
 * body and four sub-body states.
 */
package com.zaltator.chimericshinies

import com.cobblemon.mod.common.api.properties.CustomPokemonProperty

object ChimeraPropertyTypes {
    private var registered = false

    fun register() {
        // The flag turns repeat calls into no-ops, so each aspect's property type enters the
        // shared list only once.
        if (registered) return
        registered = true
        val aspects = listOf(
            *ChimeraAspects.FOUR_SLOT.toTypedArray(),
            "chimera-body-shiny",
            "chimera-body-mixed",
            "chimera-body-normal-dominant",
            "chimera-body-normal",
            "chimera-sub-body-shiny",
            "chimera-sub-body-mixed",
            "chimera-sub-body-normal-dominant",
            "chimera-sub-body-normal"
        )
        for (aspect in aspects) registerAspectProperty(aspect)
    }

    private fun registerAspectProperty(aspect: String) {
        CustomPokemonProperty.properties.add(ChimeraAspectPropertyType(aspect))
    }
}
