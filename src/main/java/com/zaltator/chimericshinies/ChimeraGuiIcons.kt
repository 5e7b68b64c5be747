/*
 * Holds the chimera summary icon's texture location and draws that icon through Cobblemon's blitk
 * helper.
 */
package com.zaltator.chimericshinies

import com.cobblemon.mod.common.api.gui.blitk
import net.minecraft.class_2960
import net.minecraft.class_332

object ChimeraGuiIcons {
    val chimeraIcon: class_2960 = class_2960.method_60655("chimeric_shinies", "textures/gui/summary/chimera_icon.png")

    /**
     * Draws the 16 by 16 texture at x, y on the context's matrix stack; the default scale of 0.5
     * shrinks it to 8 by 8.
     */
    fun renderChimeraIcon(context: class_332, x: Double, y: Double, scale: Float = 0.5f) {
        blitk(
            matrixStack = context.method_51448(),
            texture = chimeraIcon,
            x = x,
            y = y,
            height = 16,
            width = 16,
            scale = scale
        )
    }
}
