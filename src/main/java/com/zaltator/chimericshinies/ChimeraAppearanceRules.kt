/*
 * Holds a read-only set of two namespaced species ids, dreepy and drakloak, grouped as one bucket.
 */
package com.zaltator.chimericshinies

object ChimeraAppearanceRules {
    val drakloakBuckets: Set<String> = setOf(
        "cobblemon:dreepy",
        "cobblemon:drakloak",
    )
}
