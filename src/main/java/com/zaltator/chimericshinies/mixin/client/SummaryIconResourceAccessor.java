/*
 * Mixin accessor that lets callers read and replace the static iconShinyResource field of Summary.
 * The bodies throw because Mixin supplies the real implementation when it applies the mixin.
 */
package com.zaltator.chimericshinies.mixin.client;

import com.cobblemon.mod.common.client.gui.summary.Summary;

import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = Summary.class, remap = false)
public interface SummaryIconResourceAccessor {
    @Accessor("iconShinyResource")
    static class_2960 chimeric_shinies$getIconShinyResource() {
        throw new AssertionError();
    }

    @Mutable
    @Accessor("iconShinyResource")
    static void chimeric_shinies$setIconShinyResource(class_2960 resource) {
        throw new AssertionError();
    }
}
