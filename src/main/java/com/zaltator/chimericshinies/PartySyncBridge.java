/*
 * Sends a Pokémon in one party slot to a group of players by building Cobblemon's
 * SetPartyPokemonPacket. The class is a static helper with a private constructor, so it cannot be
 * instantiated.
 */
package com.zaltator.chimericshinies;

import com.cobblemon.mod.common.api.storage.party.PartyPosition;
import com.cobblemon.mod.common.net.messages.client.storage.party.SetPartyPokemonPacket;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.UUID;

import net.minecraft.class_3222;

public final class PartySyncBridge {
    private PartySyncBridge() {
    }

    public static void sendPartyPokemon(
        UUID storeId,
        PartyPosition position,
        Pokemon pokemon,
        Iterable<? extends class_3222> players
    ) {
        // The packet expects a function of registry access. This lambda ignores its argument and
        // always returns the given pokemon.
        new SetPartyPokemonPacket(storeId, position, registryAccess -> pokemon)
            .sendToPlayers(players);
    }
}
