// Stand-in for Cobblemon's party storage, written from the mod's calls: six slots, their
// observers, and a sync to the client whenever a slot changes.
package com.cobblemon.mod.common.api.storage.party

import com.cobblemon.mod.common.net.messages.client.storage.party.SetPartyPokemonPacket
import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.class_3222
import java.util.UUID

interface StorePosition

data class PartyPosition(val slot: Int) : StorePosition

data class StoreCoordinates<T : StorePosition>(val store: PartyStore, val position: T)

open class PartyStore(val uuid: UUID, val observingPlayers: List<class_3222>) {
    private val slots = arrayOfNulls<Pokemon>(6)

    fun get(slot: Int): Pokemon? = slots.getOrNull(slot)

    fun set(slot: Int, pokemon: Pokemon?) {
        slots[slot]?.storeCoordinates?.set(null)
        slots[slot] = pokemon
        pokemon?.storeCoordinates?.set(StoreCoordinates(this, PartyPosition(slot)))
        SetPartyPokemonPacket(uuid, PartyPosition(slot)) { pokemon }.sendToPlayers(observingPlayers)
    }

    /** Puts the Pokémon in the first free slot; false when the party is full. */
    fun add(pokemon: Pokemon): Boolean {
        val free = slots.indexOfFirst { it == null }
        if (free == -1) return false
        set(free, pokemon)
        return true
    }
}

class PlayerPartyStore(playerUUID: UUID, observingPlayers: List<class_3222>) : PartyStore(playerUUID, observingPlayers)
