// Stand-in for Cobblemon's client entity delegate: plays a wild shiny's sound and particles,
// printed since there is no renderer. A particle id resolves to
// assets/<ns>/bedrock/particles/<path>.json in the loaded resources.
package com.cobblemon.mod.common.client.entity

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import net.minecraft.class_2960
import standin.game.Output

class PokemonClientDelegate(private val currentEntity: PokemonEntity) {
    val entity get() = currentEntity

    fun playWildShinySounds() {
        if (currentEntity.method_6139() == null && currentEntity.pokemon.shiny) {
            Output.line("sound cobblemon:pokemon.shiny")
            playShinyEffect("cobblemon:wild_shiny_ring")
            playShinyEffect("cobblemon:shiny_sparkle_ambient_wild")
        }
    }

    fun playAmbientShinyEffect() {
        if (currentEntity.method_6139() != null && currentEntity.pokemon.shiny) {
            playShinyEffect("cobblemon:ambient_shiny_sparkle")
        }
    }

    fun playShinyEffect(particleId: String) {
        val id = class_2960.method_60654(particleId)
        val file = "assets/${id.namespace}/bedrock/particles/${id.path}.json"
        val found = ClassLoader.getSystemClassLoader().getResource(file) != null
        Output.line("particle $particleId" + if (found) "" else " (missing definition $file)")
    }
}
