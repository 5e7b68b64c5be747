package com.zaltator.chimericshinies.mixin

import com.cobblemon.mod.common.net.messages.client.pokemon.update.AspectsUpdatePacket
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import com.zaltator.chimericshinies.shouldSuppressShinyAspect
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.Unique
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/**
 * Pokemon hooks for chimera shinies.
 *
 * After updateAspects() runs, the "shiny" aspect is removed from Pokemon matched by
 * shouldSuppressShinyAspect, the form is rebuilt and an AspectsUpdatePacket is sent.
 *
 * When setSpecies() moves a Pokemon from one of the listed Spaceworld species to its
 * regular counterpart, the "spaceworldmons" forced aspect is dropped and the aspects
 * and form are rebuilt.
 */
@Mixin(Pokemon::class)
abstract class PokemonAspectMixin {

    /**
     * Holds the species id between the HEAD and TAIL hooks of one setSpecies() call; null outside
     * that call.
     */
    @Unique
    private var chimericshinies_speciesBeforeChange: String? = null

    @Inject(method = ["setSpecies"], at = [At("HEAD")])
    private fun captureSpeciesBeforeChange(species: Species, ci: CallbackInfo) {
        chimericshinies_speciesBeforeChange = (this as Pokemon).species.resourceIdentifier.toString()
    }

    @Inject(method = ["setSpecies"], at = [At("TAIL")])
    private fun clearSpaceworldAspectOnNormalEvolution(species: Species, ci: CallbackInfo) {
        val pokemon = this as Pokemon
        val speciesBefore = chimericshinies_speciesBeforeChange
        // Reset at once so the captured id is only used by the call that captured it.
        chimericshinies_speciesBeforeChange = null

        // Moving from one of these species to its regular counterpart drops the Spaceworld aspect.
        val speciesAfter = pokemon.species.resourceIdentifier.toString()
        val isNormalEvolution = when (speciesBefore) {
            "cobblemon:magnetite" -> speciesAfter == "cobblemon:magneton"
            "cobblemon:para"      -> speciesAfter == "cobblemon:paras"
            "cobblemon:hinaazu"   -> speciesAfter == "cobblemon:doduo"
            "cobblemon:calfaraf"  -> speciesAfter == "cobblemon:girafarig"
            else -> false
        }
        // The forced aspect is removed before updateAspects() so that the rebuilt aspects and form
        // no longer include it.
        if (isNormalEvolution && pokemon.forcedAspects.contains("spaceworldmons")) {
            pokemon.forcedAspects = pokemon.forcedAspects - "spaceworldmons"
            pokemon.updateAspects()
            pokemon.updateForm()
        }
    }

    @Inject(method = ["updateAspects"], at = [At("TAIL")])
    private fun suppressChimericShinyAspect(ci: CallbackInfo) {
        val pokemon = this as Pokemon
        val accessor = this as PokemonAccessor
        if (!pokemon.shouldSuppressShinyAspect()) return

        val allAspects = pokemon.aspects
        // Returning here means no packet is sent when there is nothing to strip.
        if (!allAspects.contains("shiny")) return

        val fixedAspects = allAspects - "shiny"
        // Written through the accessor rather than by calling updateAspects() again, which would
        // re-enter this hook.
        accessor.`chimericshinies$setAspects`(fixedAspects)
        pokemon.updateForm()
        // The packet carries the stripped set, so clients are never sent the "shiny" aspect for
        // these Pokemon.
        accessor.`chimericshinies$onChange`(AspectsUpdatePacket({ pokemon }, fixedAspects))
    }
}
