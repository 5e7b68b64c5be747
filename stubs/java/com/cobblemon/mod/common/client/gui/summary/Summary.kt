// Stand-in for Cobblemon's summary screen: what it draws is recorded on the draw context.
package com.cobblemon.mod.common.client.gui.summary

import com.cobblemon.mod.common.api.gui.blitk
import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_332
import net.minecraft.class_437

class Summary(partyPokemon: Collection<Pokemon?>, selection: Int) : class_437(class_2561.method_43470("Summary")) {
    private val party: ArrayList<Pokemon?> = ArrayList(partyPokemon)
    private var selectedPokemon: Pokemon = party[selection] ?: party.filterNotNull().first()
    private var info = ""

    init {
        updatePokemonInfo()
    }

    fun updatePokemonInfo() {
        info = "${selectedPokemon.species.translatedName.string} ${selectedPokemon.aspects.sorted()}"
    }

    /**
     * Records only the name, sorted aspects and shiny icon in this stub, while Cobblemon's summary
     * screen draws full pages of details.
     */
    override fun method_25394(context: class_332, mouseX: Int, mouseY: Int, delta: Float) {
        context.drawn += info
        if (selectedPokemon.shiny) {
            blitk(matrixStack = context.method_51448(), texture = shinyIconResource(), x = 62.5, y = 22, height = 16, width = 16, scale = 0.5F)
        }
    }

    companion object {
        val iconShinyResource = class_2960("cobblemon", "textures/gui/summary/icon_shiny.png")
    }
}
