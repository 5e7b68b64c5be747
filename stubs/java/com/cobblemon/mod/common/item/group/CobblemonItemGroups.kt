// Stand-in for Cobblemon's creative item groups, written from the mod's calls.
package com.cobblemon.mod.common.item.group

import net.minecraft.class_1761
import net.minecraft.class_2960
import net.minecraft.class_5321

object CobblemonItemGroups {
    val EVOLUTION_ITEMS_KEY = class_5321<class_1761>(class_2960("minecraft", "item_group"), class_2960("cobblemon", "evolution_item"))
}
