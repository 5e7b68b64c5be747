// Stand-in for Cobblemon's drop tables, written from the mod's calls.
package com.cobblemon.mod.common.api.drop

import com.cobblemon.mod.common.api.pokemon.requirement.Requirement
import net.minecraft.class_2960

interface DropEntry {
    val percentage: Float
}

class EvolutionItemDropEntry : DropEntry {
    var item: class_2960? = null
    override var percentage = 100F
    val requirements = mutableSetOf<Requirement>()
}

class DropTable {
    val entries = mutableListOf<DropEntry>()
}
