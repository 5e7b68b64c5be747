package com.zaltator.chimericshinies

/**
 * Species IDs that may be a Chimera even without a visible shiny sprite.
 */
object EvolutionPreviewRules {
    /**
     * Entries use the namespaced "cobblemon:<species>" form; keep new IDs consistent.
     */
    val allowChimeraWithoutVisibleShiny: Set<String> = setOf(
        "cobblemon:slowbro",
        "cobblemon:slowking",
        "cobblemon:escavalier",
        "cobblemon:drakloak",
    )
}
