/*
 * Holds fixed sets of chimera aspect names, one set for each component letter plus two sets built
 * around the A+B pairing, for callers that test membership.
 */
package com.zaltator.chimericshinies

/**
 * Chimera aspect sets grouped by the components they contain.
 */
object ChimeraSuppressionAspects {

    /**
     * Each component set lists every single, pair and triple aspect whose letters include that
     * component, seven names per set.
     */
    val A_COMPONENT = setOf("chimera-a", "chimera-ab", "chimera-ac", "chimera-ad", "chimera-abc", "chimera-abd", "chimera-acd")
    val B_COMPONENT = setOf("chimera-b", "chimera-ab", "chimera-bc", "chimera-bd", "chimera-abc", "chimera-abd", "chimera-bcd")
    val C_COMPONENT = setOf("chimera-c", "chimera-ac", "chimera-bc", "chimera-cd", "chimera-abc", "chimera-acd", "chimera-bcd")
    val D_COMPONENT = setOf("chimera-d", "chimera-ad", "chimera-bd", "chimera-cd", "chimera-abd", "chimera-acd", "chimera-bcd")
    /**
     * AB_ONLY matches just the pure pair. AB_COMPONENT_WITHOUT_CD adds the two triples that extend
     * A+B with C or with D.
     */
    val AB_ONLY = setOf("chimera-ab")
    val AB_COMPONENT_WITHOUT_CD = setOf("chimera-ab", "chimera-abc", "chimera-abd")

}
