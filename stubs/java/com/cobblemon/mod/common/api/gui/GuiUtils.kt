// Stand-in for Cobblemon's blitk: records the texture and its place on the draw context, since
// the renderer is not rebuilt.
package com.cobblemon.mod.common.api.gui

import net.minecraft.class_2960
import net.minecraft.class_4587

fun blitk(
    matrixStack: class_4587,
    texture: class_2960,
    x: Number,
    y: Number,
    height: Number,
    width: Number,
    scale: Float = 1F,
) {
    matrixStack.context.drawn += "$texture at ($x, $y) size ${width}x$height scale $scale"
}
