// Stand-in for Cobblemon's packets, written from the mod's calls: delivered in-process to the
// client side, where they change the client's copies.
package com.cobblemon.mod.common.net.messages.client

import com.cobblemon.mod.common.client.CobblemonClient
import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.class_3222

abstract class NetworkPacket<T : NetworkPacket<T>> {
    abstract fun handleOnClient()

    /** Every player here is the one client's. */
    fun sendToPlayers(players: Iterable<@JvmWildcard class_3222>) {
        if (players.any()) sendToClient()
    }

    fun sendToClient() {
        if (CobblemonClient.active) handleOnClient()
    }
}

abstract class PokemonUpdatePacket<T : PokemonUpdatePacket<T>>(val pokemon: () -> Pokemon) : NetworkPacket<T>() {
    abstract fun applyToPokemon(pokemon: Pokemon)

    override fun handleOnClient() {
        CobblemonClient.copiesOf(pokemon().uuid).forEach(::applyToPokemon)
    }
}
