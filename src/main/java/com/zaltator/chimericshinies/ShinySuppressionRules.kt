/*
 * Lists three namespaced species ids in a read-only set; dreepy also appears in the drakloak
 * bucket.
 */
package com.zaltator.chimericshinies

object ShinySuppressionRules {
    val chimeraASuppressedSpecies: Set<String> = setOf(
        "cobblemon:slowpoke",
        "cobblemon:karrablast",
        "cobblemon:dreepy",
    )
}
