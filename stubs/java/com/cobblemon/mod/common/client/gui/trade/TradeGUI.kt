// Stand-in for Cobblemon's trade screen: draws the shown Pokémon's shiny icon.
package com.cobblemon.mod.common.client.gui.trade

import com.cobblemon.mod.common.api.gui.blitk
import com.cobblemon.mod.common.client.gui.summary.Summary
import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.class_2561
import net.minecraft.class_332
import net.minecraft.class_437

class TradeGUI : class_437(class_2561.method_43470("Trade")) {
    /**
     * Records only the name and shiny icon in this stub, while Cobblemon's trade screen draws a
     * full info panel.
     */
    fun renderPokemonInfo(pokemon: Pokemon?, context: class_332) {
        if (pokemon == null) return
        context.drawn += "trade ${pokemon.species.translatedName.string}"
        if (pokemon.shiny) {
            blitk(matrixStack = context.method_51448(), texture = Summary.iconShinyResource, x = 40, y = 12, height = 16, width = 16, scale = 0.5F)
        }
    }
}
