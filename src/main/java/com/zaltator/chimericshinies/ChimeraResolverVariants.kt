/*
 * Adds a variant's forced aspects and gender override to a Pokemon; null changes nothing.
 */
package com.zaltator.chimericshinies

import com.cobblemon.mod.common.pokemon.Pokemon

internal fun Pokemon.applyResolverVariant(variant: ChimeraResolverVariant?) {
    forcedAspects = forcedAspects + (variant?.forcedAspects ?: emptySet())
    variant?.genderOverride?.let { gender = it }
}
