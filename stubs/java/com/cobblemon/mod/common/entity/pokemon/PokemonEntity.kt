// Stand-in for Cobblemon's Pokémon entity, written from the mod's calls.
package com.cobblemon.mod.common.entity.pokemon

import com.cobblemon.mod.common.client.CobblemonClient
import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.class_1309
import net.minecraft.class_1937
import net.minecraft.class_2940
import net.minecraft.class_3218

class PokemonEntity(world: class_1937, val pokemon: Pokemon, private val owner: class_1309? = null) : class_1309(world) {
    init {
        pokemon.entity = this
    }

    /** The owner; null for a wild Pokémon. */
    fun method_6139(): class_1309? = owner

    /** Tracked aspects reach the client's copy of this entity. */
    override fun onTrackedDataSet(data: class_2940<*>) {
        if (data == ASPECTS && world is class_3218) {
            method_5841().get(ASPECTS)?.let { CobblemonClient.entityAspects(this, it) }
        }
    }

    companion object {
        val ASPECTS = class_2940<Set<String>>(0)
    }
}
