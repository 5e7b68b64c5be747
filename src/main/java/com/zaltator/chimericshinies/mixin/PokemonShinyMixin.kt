package com.zaltator.chimericshinies.mixin

import com.cobblemon.mod.common.pokemon.Pokemon
import com.zaltator.chimericshinies.shouldSuppressShinyAspect
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/**
 * Makes getShiny() return false for Pokemon matched by shouldSuppressShinyAspect, the same
 * rule PokemonAspectMixin uses to strip the "shiny" aspect.
 */
@Mixin(Pokemon::class)
abstract class PokemonShinyMixin {

    /**
     * Cancelling at HEAD with false skips the stored flag for matched Pokemon; all others fall
     * through to the normal getter.
     */
    @Inject(method = ["getShiny"], at = [At("HEAD")], cancellable = true)
    private fun overrideShiny(ci: CallbackInfoReturnable<Boolean>) {
        val pokemon = this as Pokemon
        if (pokemon.shouldSuppressShinyAspect()) ci.returnValue = false
    }
}
