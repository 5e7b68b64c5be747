/*
 * Creates the shiny shell helmet item once when the object loads. register() records it under the
 * "chimeric_shinies" / "shell_helmet_shiny" id and adds it to Cobblemon's evolution items creative
 * tab through a Fabric item-group event.
 */
package com.zaltator.chimericshinies

import com.cobblemon.mod.common.item.group.CobblemonItemGroups
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents
import net.minecraft.class_1792
import net.minecraft.class_2378
import net.minecraft.class_2960
import net.minecraft.class_7923

object ChimericShiniesItems {

    val SHINY_SHELL_HELMET: class_1792 = class_1792(class_1792.class_1793())

    /**
     * Register the item before the tab listener adds it to the creative tab.
     */
    fun register() {
        class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655("chimeric_shinies", "shell_helmet_shiny"),
            SHINY_SHELL_HELMET
        )

        ItemGroupEvents.modifyEntriesEvent(CobblemonItemGroups.EVOLUTION_ITEMS_KEY)
            .register { content ->
                content.method_45421(SHINY_SHELL_HELMET)
            }
    }
}
