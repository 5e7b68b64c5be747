/*
 * Pairs a variant id with the set of form aspects it carries.
 */
package com.zaltator.chimericshinies

data class ChimeraSpawnFormVariant(
    val id: String,
    val formAspects: Set<String>
)
