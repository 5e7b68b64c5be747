// Stand-in for Cobblemon's PC screen: draws the previewed Pokémon's shiny icon.
package com.cobblemon.mod.common.client.gui.pc

import com.cobblemon.mod.common.api.gui.blitk
import com.cobblemon.mod.common.client.gui.summary.Summary
import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.class_2561
import net.minecraft.class_332
import net.minecraft.class_437

class PCGUI(private var previewPokemon: Pokemon?) : class_437(class_2561.method_43470("PC")) {
    /**
     * Records only the previewed Pokémon's name and shiny icon in this stub, while Cobblemon's PC
     * screen draws the whole PC.
     */
    override fun method_25394(context: class_332, mouseX: Int, mouseY: Int, delta: Float) {
        val pokemon = previewPokemon ?: return
        context.drawn += "preview ${pokemon.species.translatedName.string}"
        if (pokemon.shiny) {
            blitk(matrixStack = context.method_51448(), texture = Summary.iconShinyResource, x = 85, y = 30, height = 16, width = 16, scale = 0.5F)
        }
    }
}
