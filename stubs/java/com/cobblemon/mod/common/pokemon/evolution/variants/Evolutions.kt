// Stand-in for Cobblemon's evolution kinds, written from the mod's calls and the species data.
package com.cobblemon.mod.common.pokemon.evolution.variants

import com.cobblemon.mod.common.api.drop.DropTable
import com.cobblemon.mod.common.api.pokemon.PokemonProperties
import com.cobblemon.mod.common.api.pokemon.evolution.Evolution
import com.cobblemon.mod.common.api.pokemon.requirement.Requirement
import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.class_1792
import net.minecraft.class_2073

/** Evolves when used with an item the predicate accepts. */
class ItemInteractionEvolution(
    override val id: String,
    override val result: PokemonProperties,
    val shedder: PokemonProperties?,
    val requiredContext: class_2073,
    val optional: Boolean,
    val consumeHeldItem: Boolean,
    override val requirements: MutableSet<Requirement>,
    val learnableMoves: MutableSet<String>,
    override val drops: DropTable,
) : Evolution {
    override fun test(pokemon: Pokemon, item: class_1792?) = requiredContext.test(item) && super.test(pokemon, item)
}

/**
 * Takes only an id and result in this stub, while Cobblemon's level-up evolution also takes its
 * other evolution settings.
 */
class LevelUpEvolution(override val id: String, override val result: PokemonProperties) : Evolution {
    override val requirements = mutableSetOf<Requirement>()
    override val drops = DropTable()
}
