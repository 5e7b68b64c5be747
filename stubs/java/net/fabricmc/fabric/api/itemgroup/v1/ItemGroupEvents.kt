// Stand-in for Fabric API's item group events, written from the mod's calls.
package net.fabricmc.fabric.api.itemgroup.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.class_1761
import net.minecraft.class_1792
import net.minecraft.class_1935
import net.minecraft.class_5321
import net.minecraft.class_7704

object ItemGroupEvents {
    private val events = HashMap<class_5321<class_1761>, Event<ModifyEntries>>()

    fun modifyEntriesEvent(key: class_5321<class_1761>): Event<ModifyEntries> = events.getOrPut(key) { Event() }

    fun interface ModifyEntries {
        fun modifyEntries(entries: FabricItemGroupEntries)
    }
}

/** The items a group lists, in order. */
class FabricItemGroupEntries : class_7704 {
    val items = mutableListOf<class_1792>()

    override fun method_45421(item: class_1935) {
        items += item.method_8389()
    }
}
