/*
 * Plain string names for the four body variant kinds.
 */
package com.zaltator.chimericshinies

object ChimeraBodyVariants {
    const val SHINY = "shiny"
    const val MIXED = "mixed"
    const val NORMAL_DOMINANT = "normal_dominant"
    const val NORMAL = "normal"
}
