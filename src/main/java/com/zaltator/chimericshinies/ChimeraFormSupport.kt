/*
 * Immutable per-species chimera settings; every field except speciesId has a default, so an entry
 * names only what differs, such as slotCount.
 */
package com.zaltator.chimericshinies

data class ChimeraFormSupport(
    val speciesId: String,
    val formAspects: Set<String> = emptySet(),
    val slotCount: Int = 3,
    val spawnRolled: Boolean = true,
    val specialFossil: Boolean = false,
    val bodyVariants: List<String> = emptyList(),
    val subBodyVariants: List<String> = emptyList(),
    val appearanceMapping: ChimeraAppearanceMapping = ChimeraAppearanceMapping.NONE,
    val suppressedShinyAspects: Set<String> = emptySet(),
    val requiresTwinnedSpeciesEnabled: Boolean = false
)
