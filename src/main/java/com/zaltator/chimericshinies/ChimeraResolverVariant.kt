/*
 * Names a resolver variant with the aspects it forces and an optional gender override.
 */
package com.zaltator.chimericshinies

import com.cobblemon.mod.common.pokemon.Gender

data class ChimeraResolverVariant(
    val id: String,
    val forcedAspects: Set<String>,
    val genderOverride: Gender? = null
)
