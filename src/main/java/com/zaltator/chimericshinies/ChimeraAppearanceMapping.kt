/*
 * Chooses which rule turns a chimera mask into an appearance aspect.
 */
package com.zaltator.chimericshinies

enum class ChimeraAppearanceMapping {
    NONE,
    DREEPY_LINE,
    DODUO_PROJECTION,
    GUARDIA_LINE,
    METANG_LINE,
}
