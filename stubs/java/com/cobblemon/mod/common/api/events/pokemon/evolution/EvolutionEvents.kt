// Stand-in for Cobblemon's evolution events, written from the mod's calls.
package com.cobblemon.mod.common.api.events.pokemon.evolution

import com.cobblemon.mod.common.api.events.Cancelable
import com.cobblemon.mod.common.api.pokemon.evolution.Evolution
import com.cobblemon.mod.common.api.pokemon.evolution.EvolutionDisplay
import com.cobblemon.mod.common.pokemon.Pokemon

class EvolutionTestedEvent(val pokemon: Pokemon, val evolution: Evolution, var result: Boolean)

class EvolutionDisplayEvent(val pokemon: Pokemon, val evolution: Evolution, var display: EvolutionDisplay)

class EvolutionAcceptedEvent(val pokemon: Pokemon, val evolution: Evolution) : Cancelable()

class EvolutionCompleteEvent(val pokemon: Pokemon, val evolution: Evolution)
