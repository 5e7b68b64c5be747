/*
 * Holds a fixed id, species and aspect set as an immutable value for Cobblemon's evolution display
 * interface.
 */
package com.zaltator.chimericshinies

import com.cobblemon.mod.common.api.pokemon.evolution.EvolutionDisplay
import com.cobblemon.mod.common.pokemon.Species

internal data class ChimeraEvolutionDisplay(
    override val id: String,
    override val species: Species,
    override val aspects: Set<String>
) : EvolutionDisplay
