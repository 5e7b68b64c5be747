// Stand-in for Cobblemon's events, written from the mod's calls. The stand-in game fires them
// where the game would.
package com.cobblemon.mod.common.api.events

import com.cobblemon.mod.common.api.events.pokemon.evolution.EvolutionAcceptedEvent
import com.cobblemon.mod.common.api.events.pokemon.evolution.EvolutionCompleteEvent
import com.cobblemon.mod.common.api.events.pokemon.evolution.EvolutionDisplayEvent
import com.cobblemon.mod.common.api.events.pokemon.evolution.EvolutionTestedEvent
import com.cobblemon.mod.common.api.reactive.SimpleObservable
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.class_3222

open class Cancelable {
    var isCanceled = false
        private set

    fun cancel() {
        isCanceled = true
    }
}

class SpawnEvent<T>(val entity: T) : Cancelable()

class TradeEvent {
    class Pre(val tradeParticipant1Pokemon: Pokemon, val tradeParticipant2Pokemon: Pokemon) : Cancelable()
}

class FossilRevivedEvent(val pokemon: Pokemon, val player: class_3222?)

object CobblemonEvents {
    val POKEMON_ENTITY_SPAWN = SimpleObservable<SpawnEvent<PokemonEntity>>()
    val TRADE_EVENT_PRE = SimpleObservable<TradeEvent.Pre>()
    val EVOLUTION_TESTED = SimpleObservable<EvolutionTestedEvent>()
    val EVOLUTION_DISPLAY = SimpleObservable<EvolutionDisplayEvent>()
    val EVOLUTION_ACCEPTED = SimpleObservable<EvolutionAcceptedEvent>()
    val EVOLUTION_COMPLETE = SimpleObservable<EvolutionCompleteEvent>()
    val FOSSIL_REVIVED = SimpleObservable<FossilRevivedEvent>()
}
