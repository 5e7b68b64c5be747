/*
 * Changes client shiny effects for Pokemon that pass shouldTreatAsWildSuppressedShiny. The two
 * ambient sparkle particles are cancelled, the wild shiny ring is swapped for this mod's
 * suppressed ring, and the wild shiny sound check passes. Every hook finds the delegate's Pokemon
 * and entity through PokemonClientDelegateInspector.
 */
package com.zaltator.chimericshinies.mixin.client

import com.cobblemon.mod.common.client.entity.PokemonClientDelegate
import com.cobblemon.mod.common.pokemon.Pokemon
import com.zaltator.chimericshinies.PokemonClientDelegateInspector
import com.zaltator.chimericshinies.shouldShowSuppressedChimeraIcon
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.ModifyVariable
import org.spongepowered.asm.mixin.injection.Redirect
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

@Mixin(PokemonClientDelegate::class)
abstract class PokemonClientDelegateMixin {
    private fun shouldTreatAsWildSuppressedShiny(pokemon: Pokemon): Boolean {
        val entity = PokemonClientDelegateInspector.findEntity(this)
        // A missing entity makes the safe call yield null, so it counts the same as a null
        // method_6139() result. Pokemon that are already shiny are excluded and keep their normal
        // effects.
        return entity?.method_6139() == null && !pokemon.shiny && pokemon.shouldShowSuppressedChimeraIcon()
    }

    @Inject(
        method = ["playShinyEffect"],
        at = [At("HEAD")],
        cancellable = true,
    )
    private fun interceptPlayShinyEffect(particleId: String, ci: CallbackInfo) {
        val pokemon = PokemonClientDelegateInspector.findPokemon(this) ?: return
        if (!shouldTreatAsWildSuppressedShiny(pokemon)) {
            return
        }

        // The ring id handled by swapSuppressedShinyRingParticle never matches here, so the result
        // does not depend on which HEAD hook runs first.
        if (particleId == "cobblemon:shiny_sparkle_ambient_wild" || particleId == "cobblemon:ambient_shiny_sparkle") {
            ci.cancel()
        }
    }

    @ModifyVariable(
        method = ["playShinyEffect"],
        at = At("HEAD"),
        argsOnly = true,
    )
    private fun swapSuppressedShinyRingParticle(particleId: String): String {
        val pokemon = PokemonClientDelegateInspector.findPokemon(this) ?: return particleId
        // Example: for a matched Pokemon, cobblemon:wild_shiny_ring becomes
        // chimeric_shinies:suppressed_wild_shiny_ring, and every other id passes unchanged.
        return if (
            shouldTreatAsWildSuppressedShiny(pokemon) &&
            particleId == "cobblemon:wild_shiny_ring"
        ) {
            "chimeric_shinies:suppressed_wild_shiny_ring"
        } else {
            particleId
        }
    }

    @Redirect(
        method = ["playWildShinySounds"],
        at = At(
            value = "INVOKE",
            target = "Lcom/cobblemon/mod/common/pokemon/Pokemon;getShiny()Z",
        ),
    )
    private fun treatSuppressedChimerasAsWildShinyForSoundAlert(pokemon: Pokemon): Boolean =
        pokemon.shiny || shouldTreatAsWildSuppressedShiny(pokemon)
}
