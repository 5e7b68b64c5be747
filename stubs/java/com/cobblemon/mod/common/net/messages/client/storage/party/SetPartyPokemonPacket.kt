// Stand-in for Cobblemon's party slot sync: the client's party slot gets a new copy.
package com.cobblemon.mod.common.net.messages.client.storage.party

import com.cobblemon.mod.common.api.storage.party.PartyPosition
import com.cobblemon.mod.common.client.CobblemonClient
import com.cobblemon.mod.common.net.messages.client.NetworkPacket
import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.class_5455
import java.util.UUID

class SetPartyPokemonPacket(val storeID: UUID, val storePosition: PartyPosition, val pokemon: (class_5455) -> Pokemon?) :
    NetworkPacket<SetPartyPokemonPacket>() {
    override fun handleOnClient() {
        CobblemonClient.storage.party.slots[storePosition.slot] = pokemon(class_5455())?.clientCopy()
    }
}
