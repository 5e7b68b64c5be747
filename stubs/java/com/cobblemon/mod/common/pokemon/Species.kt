// Stand-in for Cobblemon's species and genders, written from the mod's calls.
package com.cobblemon.mod.common.pokemon

import com.cobblemon.mod.common.api.pokemon.evolution.Evolution
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_5250

enum class Gender { MALE, FEMALE, GENDERLESS }

class Species(val name: String, val forms: List<String>) {
    val resourceIdentifier = class_2960("cobblemon", name)
    /**
     * Gives a literal, capitalized name in this stub, unlike Cobblemon, whose species name is
     * translatable text.
     */
    val translatedName: class_5250 get() = class_2561.method_43470(name.replaceFirstChar { it.titlecase() })
    val evolutions: MutableSet<Evolution> = LinkedHashSet()

    fun create(level: Int = 10): Pokemon = Pokemon(this).also {
        it.level = level
        it.updateAspects()
    }

    override fun toString() = resourceIdentifier.toString()
}
