/*
 * Makes Cobblemon's trade screen treat a Pokémon whose chimera icon is suppressed as shiny, and
 * draw the chimera icon in place of the shiny one. Two redirects in renderPokemonInfo work as a
 * pair: the first lets such a Pokémon into the shiny branch, and the second picks that branch's
 * icon resource. With require = 0, a target that is not found is skipped rather than failing.
 */
package com.zaltator.chimericshinies.mixin.client

import com.cobblemon.mod.common.client.gui.summary.Summary
import com.cobblemon.mod.common.client.gui.trade.TradeGUI
import com.cobblemon.mod.common.pokemon.Pokemon
import com.zaltator.chimericshinies.ChimeraGuiIcons
import com.zaltator.chimericshinies.shouldShowSuppressedChimeraIcon
import net.minecraft.class_2960
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Redirect

@Mixin(value = [TradeGUI::class], remap = false)
abstract class TradeGUIMixin {
    @Redirect(
        method = ["renderPokemonInfo"],
        at = At(
            value = "INVOKE",
            target = "Lcom/cobblemon/mod/common/pokemon/Pokemon;getShiny()Z",
            remap = false
        ),
        remap = false,
        require = 0
    )
    /**
     * Stands in for each getShiny call in renderPokemonInfo.
     */
    private fun showShinyBranchForSuppressedChimerasRedirect(pokemon: Pokemon): Boolean =
        showShinyBranchForSuppressedChimeras(pokemon)

    /**
     * True for real shinies or suppressed chimeras, so the shiny branch draws for either.
     */
    private fun showShinyBranchForSuppressedChimeras(pokemon: Pokemon): Boolean =
        pokemon.shiny || pokemon.shouldShowSuppressedChimeraIcon()

    @Redirect(
        method = ["renderPokemonInfo"],
        at = At(
            value = "INVOKE",
            target = "Lcom/cobblemon/mod/common/client/gui/summary/Summary\$Companion;getIconShinyResource",
            remap = false
        ),
        remap = false,
        require = 0
    )
    private fun swapTradeShinyIconResourceRedirect(companion: Summary.Companion, pokemon: Pokemon?): class_2960 =
        swapTradeShinyIconResource(companion, pokemon)

    /**
     * A null Pokémon, or one failing the check, falls back to the companion's usual shiny icon.
     */
    private fun swapTradeShinyIconResource(companion: Summary.Companion, pokemon: Pokemon?): class_2960 =
        pokemon
            ?.takeIf { it.shouldShowSuppressedChimeraIcon() }
            ?.let { ChimeraGuiIcons.chimeraIcon }
            ?: companion.iconShinyResource
}
