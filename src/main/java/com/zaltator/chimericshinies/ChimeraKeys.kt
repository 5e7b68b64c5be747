/*
 * Namespaced string keys shared across the mod: four lettered chimera keys, one for the raw shiny
 * state, and one each for body and sub-body variants.
 */
package com.zaltator.chimericshinies

object ChimeraKeys {
    const val KEY_A: String = "chimeric_shinies:chimera_a"
    const val KEY_B: String = "chimeric_shinies:chimera_b"
    const val KEY_C: String = "chimeric_shinies:chimera_c"
    const val KEY_D: String = "chimeric_shinies:chimera_d"
    const val KEY_RAW_SHINY: String = "chimeric_shinies:raw_shiny"
    const val KEY_BODY_VARIANT: String = "chimeric_shinies:body_variant"
    const val KEY_SUB_BODY_VARIANT: String = "chimeric_shinies:sub_body_variant"
}
