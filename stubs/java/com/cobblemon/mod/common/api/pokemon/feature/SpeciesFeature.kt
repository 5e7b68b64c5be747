// Stand-in for Cobblemon's species features, written from the mod's calls.
package com.cobblemon.mod.common.api.pokemon.feature

interface SpeciesFeature {
    val name: String
    fun aspects(): Set<String>
}

/** A named choice; "maushold_family" = "three" gives the aspect maushold-family-three. */
class StringSpeciesFeature(override val name: String, val value: String) : SpeciesFeature {
    override fun aspects() = setOf("${name.replace('_', '-')}-$value")
}
