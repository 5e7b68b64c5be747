// Stand-in for Cobblemon's evolution API, written from the mod's calls.
package com.cobblemon.mod.common.api.pokemon.evolution

import com.cobblemon.mod.common.api.drop.DropTable
import com.cobblemon.mod.common.api.pokemon.PokemonProperties
import com.cobblemon.mod.common.api.pokemon.requirement.Requirement
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species

interface Evolution {
    val id: String
    val result: PokemonProperties
    val requirements: MutableSet<Requirement>
    val drops: DropTable

    /** Whether the requirements and, for an item evolution, the item are met. */
    fun test(pokemon: Pokemon, item: net.minecraft.class_1792?): Boolean = requirements.all { it.check(pokemon) }
}

interface EvolutionDisplay {
    val id: String
    val species: Species
    val aspects: Set<String>
}

/** What the evolution screen shows by default: the result species with the current aspects. */
class DefaultEvolutionDisplay(override val id: String, override val species: Species, override val aspects: Set<String>) : EvolutionDisplay
