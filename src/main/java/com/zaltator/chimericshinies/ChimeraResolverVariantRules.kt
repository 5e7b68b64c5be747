/*
 * Reads the mod's own resolver JSON files and turns each species' listed variations into labelled
 * ChimeraResolverVariant entries. It searches two resolver folders under each of the mod's root
 * paths, with roots and files both walked in sorted path order. All files feed one shared map from
 * species id to aspect sets, and equal sets are stored once. Shiny and chimera bookkeeping aspects
 * are dropped while reading. Each species' sets are then sorted with the empty set first, and each
 * set is split into a gender override, forced aspects and a label chosen from the shape of the
 * whole list.
 */
package com.zaltator.chimericshinies

import com.cobblemon.mod.common.pokemon.Gender
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import net.fabricmc.loader.api.FabricLoader
import java.io.InputStreamReader
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.inputStream
import kotlin.io.path.invariantSeparatorsPathString

internal object ChimeraResolverVariantRules {
    /**
     * The map is rebuilt from the files on every call, and an unknown species gives an empty list.
     */
    fun variantsFor(speciesId: String): List<ChimeraResolverVariant> = buildCache()[speciesId].orEmpty()

    private fun buildCache(): Map<String, List<ChimeraResolverVariant>> {
        val groupedAspects = linkedMapOf<String, LinkedHashSet<Set<String>>>()
        // If the mod container cannot be found, the result is an empty map, so no species has
        // variants.
        val container = FabricLoader.getInstance().getModContainer(MOD_ID).orElse(null) ?: return emptyMap()

        container.rootPaths
            .sortedBy { it.toString() }
            .forEach { root ->
                collectResolverVariants(root.resolve(RESOLVER_PREFIX), groupedAspects)
                collectResolverVariants(root.resolve(REGION_BIAS_COMPAT_PREFIX), groupedAspects)
            }

        // Unconditioned variant first, then the rest in a stable order by joined aspects.
        return groupedAspects.mapValues { (_, aspectSets) ->
            aspectSets
                .toList()
                .sortedWith(compareBy<Set<String>>({ it.isNotEmpty() }, { it.joinToString("+") }))
                .toResolverVariants()
        }
    }

    private fun collectResolverVariants(resolverRoot: Path, groupedAspects: MutableMap<String, LinkedHashSet<Set<String>>>) {
        if (!Files.exists(resolverRoot)) {
            return
        }

        // Only .json files whose path contains the mod id are read, in path order, and the walk
        // stream is closed by use.
        Files.walk(resolverRoot).use { paths ->
            paths
                .filter { path ->
                    Files.isRegularFile(path) && path.extension == "json" && path.invariantSeparatorsPathString.contains(MOD_ID)
                }
                .sorted(compareBy { it.toString() })
                .forEach { path ->
                    InputStreamReader(path.inputStream()).use { reader ->
                        val rootJson = JsonParser.parseReader(reader).asJsonObject
                        // A file without "species" or "variations" is skipped, and several files
                        // for one species add to the same set.
                        val speciesId = rootJson.get("species")?.asString ?: return@forEach
                        val variations = rootJson.getAsJsonArray("variations") ?: return@forEach
                        val speciesVariants = groupedAspects.getOrPut(speciesId) { linkedSetOf() }
                        variations.forEach { variationElement ->
                            val variation = variationElement?.asJsonObject ?: return@forEach
                            // A variation with no "aspects" array adds the empty set, which stands
                            // for the unconditioned variant.
                            speciesVariants += variation.getAsJsonArray("aspects").toFilteredAspectSet()
                        }
                    }
                }
        }
    }

    private fun JsonArray?.toFilteredAspectSet(): Set<String> {
        if (this == null) {
            return emptySet()
        }

        return buildSet {
            for (entry in this@toFilteredAspectSet) {
                val aspect = entry?.asString?.trim().orEmpty()
                if (aspect.isNotEmpty() && aspect !in ignoredAspects) {
                    add(aspect)
                }
            }
        }
    }

    private fun List<Set<String>>.toResolverVariants(): List<ChimeraResolverVariant> {
        // A species that has only the empty set has nothing to choose between, so it gets no
        // variants.
        if (isEmpty() || size == 1 && first().isEmpty()) {
            return emptyList()
        }

        // For example, the sets {} and {female} give the labels "male" and "female", and the empty
        // set also gets a MALE override.
        val onlyFemaleSplit = toSet() == setOf(emptySet(), setOf("female"))

        return map { aspects ->
            val label = when {
                aspects.isEmpty() && onlyFemaleSplit -> "male"
                aspects == setOf("female") && onlyFemaleSplit -> "female"
                // For example, {} with {galarian} gives "normal" and "galarian", while {} with
                // {crowned} gives "default" and "crowned".
                aspects.isEmpty() && hasOnlyRegionalAlternates() -> "normal"
                aspects.isEmpty() -> "default"
                else -> aspects.joinToString("+") { it.toVariantLabel() }
            }
            val genderOverride = when {
                onlyFemaleSplit && aspects.isEmpty() -> Gender.MALE
                "female" in aspects -> Gender.FEMALE
                "male" in aspects -> Gender.MALE
                else -> null
            }

            ChimeraResolverVariant(
                id = label,
                forcedAspects = aspects - setOf("female", "male"),
                genderOverride = genderOverride,
            )
        }
    }

    private fun String.toVariantLabel(): String {
        return when (this) {
            "region-bias-alola" -> "alola"
            else -> lowercase()
        }
    }

    /**
     * True when there is an empty set and every other set holds exactly one regional aspect.
     */
    private fun List<Set<String>>.hasOnlyRegionalAlternates(): Boolean =
        any { it.isEmpty() } && all { it.isEmpty() || (it.size == 1 && it.first() in normalFormAspects) }

    private const val MOD_ID = "chimeric_shinies"
    private const val RESOLVER_PREFIX = "assets/cobblemon/bedrock/pokemon/resolvers"
    private const val REGION_BIAS_COMPAT_PREFIX = "resourcepacks/regionbiasforms_compat/assets/cobblemon/bedrock/pokemon/resolvers"

    private val ignoredAspects = setOf(
        "shiny",
        "chimera-appearance-a",
        "chimera-appearance-b",
        "chimera-body-shiny",
        "chimera-body-mixed",
        "chimera-body-normal-dominant",
        "chimera-body-normal",
        "chimera-sub-body-shiny",
        "chimera-sub-body-mixed",
        "chimera-sub-body-normal-dominant",
        "chimera-sub-body-normal",
    ) + ChimeraAspects.FOUR_SLOT

    private val normalFormAspects = setOf(
        "alolan",
        "region-bias-alola",
        "galarian",
        "hisuian",
        "paldean",
    )
}
