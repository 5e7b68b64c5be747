// Stand-in for Cobblemon's custom properties, written from the mod's calls.
package com.cobblemon.mod.common.api.properties

import com.cobblemon.mod.common.pokemon.Pokemon

interface CustomPokemonProperty {
    fun matches(pokemon: Pokemon): Boolean
    fun apply(pokemon: Pokemon)
    fun asString(): String

    companion object {
        val properties = mutableListOf<CustomPokemonPropertyType<*>>()
    }
}

interface CustomPokemonPropertyType<T : CustomPokemonProperty> {
    val keys: Iterable<String>
    val needsKey: Boolean
    fun fromString(value: String?): T?
    fun examples(): Collection<String>
}
