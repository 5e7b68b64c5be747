// Stand-in for Cobblemon's client: the client party and the client's copies of the world's
// Pokémon entities, fed by the packets the server side sends in-process.
package com.cobblemon.mod.common.client

import com.cobblemon.mod.common.client.entity.PokemonClientDelegate
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.class_1937
import java.util.UUID

object CobblemonClient {
    /** False on a dedicated server, which has no client. */
    var active = false
    val storage = ClientStorage()
    private val world = class_1937()
    private val delegates = HashMap<UUID, PokemonClientDelegate>()

    class ClientStorage {
        val party = ClientParty()
    }

    class ClientParty {
        val slots = MutableList<Pokemon?>(6) { null }
        fun get(slot: Int): Pokemon? = slots.getOrNull(slot)
        fun getPosition(uuid: UUID): Int = slots.indexOfFirst { it?.uuid == uuid }
    }

    /** The client's copy of an entity the server world spawned. */
    fun spawn(entity: PokemonEntity) {
        if (!active) return
        val copy = PokemonEntity(world, entity.pokemon.clientCopy(), entity.method_6139())
        copy.method_5808(entity.method_23317(), entity.method_23318(), entity.method_23321(), entity.method_36454(), entity.method_36455())
        world.method_8649(copy)
        delegates[entity.uuid] = PokemonClientDelegate(copy)
    }

    fun delegateOf(entity: PokemonEntity): PokemonClientDelegate? = delegates[entity.uuid]

    fun entityAspects(entity: PokemonEntity, aspects: Set<String>) {
        delegates[entity.uuid]?.let { (it.entity.pokemon).aspects = aspects }
    }

    fun playShinyEffect(entity: PokemonEntity, particleId: String) {
        delegates[entity.uuid]?.playShinyEffect(particleId)
    }

    /** Every copy the client holds of one Pokémon. */
    fun copiesOf(uuid: UUID): List<Pokemon> =
        storage.party.slots.filterNotNull().filter { it.uuid == uuid } +
            world.entities.filterIsInstance<PokemonEntity>().map { it.pokemon }.filter { it.uuid == uuid }
}
