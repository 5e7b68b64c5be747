// Stand-in for Cobblemon's aspects update: sets the aspects on the client's copies in place.
package com.cobblemon.mod.common.net.messages.client.pokemon.update

import com.cobblemon.mod.common.net.messages.client.PokemonUpdatePacket
import com.cobblemon.mod.common.pokemon.Pokemon

class AspectsUpdatePacket(pokemon: () -> Pokemon, val aspects: Set<String>) : PokemonUpdatePacket<AspectsUpdatePacket>(pokemon) {
    override fun applyToPokemon(pokemon: Pokemon) {
        pokemon.aspects = aspects
    }
}
