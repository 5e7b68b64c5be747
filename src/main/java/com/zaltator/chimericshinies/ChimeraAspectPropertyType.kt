/*
 * Property type keyed by one chimera aspect name; it turns a parsed value into a
 * ChimeraAspectProperty for that same aspect.
 */
package com.zaltator.chimericshinies

import com.cobblemon.mod.common.api.properties.CustomPokemonPropertyType

internal data class ChimeraAspectPropertyType(private val aspect: String) : CustomPokemonPropertyType<ChimeraAspectProperty> {
    override val keys: Iterable<String> = listOf(aspect)
    override val needsKey: Boolean = true

    override fun fromString(value: String?): ChimeraAspectProperty? {
        val normalized = value.orEmpty().lowercase()
        // The comparison ignores case. Null, empty, "yes", "true" or the aspect itself are
        // accepted, so "TRUE" passes while "false" returns null and the property is not built.
        if (normalized != "" && normalized != "yes" && normalized != "true" && normalized != aspect) {
            return null
        }

        return ChimeraAspectProperty(aspect)
    }

    override fun examples(): Collection<String> = setOf(aspect)
}
