// Stand-in for Cobblemon's entry objects, written from the mod's calls: party storage per player
// and the items the mod looks up.
package com.cobblemon.mod.common

import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore
import net.minecraft.class_1792
import net.minecraft.class_2378
import net.minecraft.class_2960
import net.minecraft.class_3222
import net.minecraft.class_7923

object Cobblemon {
    val storage = PokemonStoreManager()

    class PokemonStoreManager {
        private val parties = HashMap<java.util.UUID, PlayerPartyStore>()
        fun getParty(player: class_3222): PlayerPartyStore =
            parties.getOrPut(player.uuid) { PlayerPartyStore(player.uuid, listOf(player)) }
    }
}

object CobblemonItems {
    val SHELL_HELMET = register("shell_helmet")
    val LINK_CABLE = register("link_cable")

    /** Cobblemon's evolution items, as its creative group lists them. */
    val evolutionItems = listOf(LINK_CABLE, SHELL_HELMET)

    private fun register(path: String) =
        class_2378.method_10230(class_7923.field_41178, class_2960("cobblemon", path), class_1792(class_1792.class_1793()))
}
