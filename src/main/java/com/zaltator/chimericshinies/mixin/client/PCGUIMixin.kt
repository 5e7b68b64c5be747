/*
 * Lets the PC preview show the chimera icon for suppressed chimeras. Inside render, the getShiny()
 * check for the shiny branch also passes when shouldShowSuppressedChimeraIcon matches. The shiny
 * icon lookup returns ChimeraGuiIcons.chimeraIcon while previewPokemon is such a match. Both
 * redirects are optional, so render is left as it is if their call sites are not found.
 */
package com.zaltator.chimericshinies.mixin.client

import com.cobblemon.mod.common.client.gui.pc.PCGUI
import com.cobblemon.mod.common.client.gui.summary.Summary
import com.cobblemon.mod.common.pokemon.Pokemon
import com.zaltator.chimericshinies.ChimeraGuiIcons
import com.zaltator.chimericshinies.shouldShowSuppressedChimeraIcon
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_437
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.Shadow
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Redirect

@Mixin(value = [PCGUI::class], remap = false)
abstract class PCGUIMixin : class_437 {

    /**
     * Exists so the class compiles against class_437's constructor; Mixin never instantiates the
     * mixin class itself.
     */
    constructor() : super(class_2561.method_43473())

    @Shadow
    private var previewPokemon: Pokemon? = null

    /**
     * Both method names are listed so whichever one the target declares is matched, and require =
     * 0 lets the mixin apply without error when no call site is found.
     */
    @Redirect(
        method = ["render", "method_25394"],
        at = At(
            value = "INVOKE",
            target = "Lcom/cobblemon/mod/common/pokemon/Pokemon;getShiny()Z",
            remap = false,
        ),
        remap = false,
        require = 0,
    )
    private fun showShinyBranchForSuppressedChimerasRedirect(pokemon: Pokemon): Boolean =
        showShinyBranchForSuppressedChimeras(pokemon)

    private fun showShinyBranchForSuppressedChimeras(pokemon: Pokemon): Boolean =
        pokemon.shiny || pokemon.shouldShowSuppressedChimeraIcon()

    @Redirect(
        method = ["render", "method_25394"],
        at = At(
            value = "INVOKE",
            target = "Lcom/cobblemon/mod/common/client/gui/summary/Summary\$Companion;getIconShinyResource",
            remap = false,
        ),
        remap = false,
        require = 0,
    )
    private fun swapPCShinyIconResourceRedirect(companion: Summary.Companion): class_2960 =
        swapPCShinyIconResource(companion)

    /**
     * Checks previewPokemon, not the Pokemon tested in the getShiny redirect. A null preview or a
     * non-matching one falls back to the companion's own iconShinyResource.
     */
    private fun swapPCShinyIconResource(companion: Summary.Companion): class_2960 =
        previewPokemon?.takeIf { it.shouldShowSuppressedChimeraIcon() }?.let { ChimeraGuiIcons.chimeraIcon }
            ?: companion.iconShinyResource
}
