// Stand-in for Cobblemon's aspect providers, written from the mod's calls: Pokemon.updateAspects()
// and PokemonProperties ask every registered provider.
package com.cobblemon.mod.common.api.pokemon.aspect

import com.cobblemon.mod.common.api.pokemon.PokemonProperties
import com.cobblemon.mod.common.pokemon.Pokemon

interface AspectProvider {
    fun provide(pokemon: Pokemon): Set<String>
    fun provide(properties: PokemonProperties): Set<String>

    companion object {
        @JvmStatic
        val providers = mutableListOf<AspectProvider>()

        fun register(provider: AspectProvider) {
            if (provider !in providers) providers += provider
        }
    }
}
