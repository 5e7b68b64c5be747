/*
 * Initializes the mod under Fabric: it probes which companion content is present, registers items,
 * built-in resource packs, config, commands, property types, an aspect provider and evolution
 * overrides, then hooks Cobblemon events. Spawn, evolution-complete and fossil-revive events all
 * pass the Pokemon to ChimeraSpawnApplier.applyOnSpawnOrRefresh. Trade and evolution events drive
 * a Karrablast shell state, chosen either from the evolution id or from the Shelmet it is traded
 * against. Which packs are registered depends on ChimeraCompat flags and on marker files found by
 * walking the game directory's pack and save folders.
 */
package com.zaltator.chimericshinies

import com.cobblemon.mod.common.api.Priority
import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.api.events.pokemon.evolution.EvolutionDisplayEvent
import com.cobblemon.mod.common.pokemon.Pokemon
import net.fabricmc.api.EnvType
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.resource.ResourceManagerHelper
import net.fabricmc.fabric.api.resource.ResourcePackActivationType
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_2561
import net.minecraft.class_2960
import org.slf4j.LoggerFactory
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipFile

class ChimericShiniesMod : ModInitializer {
    private val logger = LoggerFactory.getLogger("ChimericShinies")

    override fun onInitialize() {
        logger.info("Chimeric Shinies initialized")
        // Runs before registerBuiltinResourcePacks, which reads ChimeraCompat.hasPokeFusion and
        // hasSpaceworldMons to decide which packs to register.
        ChimeraCompat.detect()
        ChimericShiniesItems.register()
        registerBuiltinResourcePacks()
        ChimeraConfig.load()
        logger.info("Loaded Chimera config")
        ChimeraCommand.register()
        ChimeraRollCommand.register()
        ChimeraPropertyTypes.register()
        ChimeraAspectProvider.registerProvider()
        SpeciesEvolutionOverrides.register()
        CobblemonEvents.POKEMON_ENTITY_SPAWN.subscribe(Priority.NORMAL) { event ->
            ChimeraSpawnApplier.applyOnSpawnOrRefresh(event.entity.pokemon)
        }
        // Called once for each side so either participant can be the Karrablast; with a Karrablast
        // traded for a Shelmet, only the Karrablast changes, and the Shelmet's call returns at the
        // species check.
        CobblemonEvents.TRADE_EVENT_PRE.subscribe(Priority.NORMAL) { event ->
            applyKarrablastTradeShellState(event.tradeParticipant1Pokemon, event.tradeParticipant2Pokemon)
            applyKarrablastTradeShellState(event.tradeParticipant2Pokemon, event.tradeParticipant1Pokemon)
        }
        CobblemonEvents.EVOLUTION_TESTED.subscribe(Priority.NORMAL) { event ->
            if (event.result) {
                applyKarrablastAcceptedEvolutionShellState(event.pokemon, event.evolution.id)
            }
        }
        CobblemonEvents.EVOLUTION_DISPLAY.subscribe(Priority.NORMAL) { event ->
            applyKarrablastEvolutionDisplayShellState(event)
        }
        CobblemonEvents.EVOLUTION_ACCEPTED.subscribe(Priority.LOWEST) { event ->
            if (!event.isCanceled) {
                applyKarrablastAcceptedEvolutionShellState(event.pokemon, event.evolution.id)
            }
        }
        CobblemonEvents.EVOLUTION_COMPLETE.subscribe(Priority.NORMAL) { event ->
            ChimeraSpawnApplier.applyOnSpawnOrRefresh(event.pokemon)
            event.pokemon.syncPartyStateToObservers()
        }
        CobblemonEvents.FOSSIL_REVIVED.subscribe(Priority.NORMAL) { event ->
            ChimeraSpawnApplier.applyOnSpawnOrRefresh(event.pokemon)
        }
    }

    /**
     * The candidate changes only when it is a Karrablast and the other side is a Shelmet; the
     * Shelmet's underlying shiny flag picks the shiny shell, and the result is synced to observers
     * straight away.
     */
    private fun applyKarrablastTradeShellState(candidate: Pokemon, tradedAgainst: Pokemon) {
        if (candidate.species.resourceIdentifier.toString() != "cobblemon:karrablast") return
        if (tradedAgainst.species.resourceIdentifier.toString() != "cobblemon:shelmet") return
        candidate.applyKarrablastShellState(useShinyShell = tradedAgainst.getUnderlyingShiny())
        candidate.syncPartyStateToObservers()
    }

    private fun applyKarrablastEvolutionDisplayShellState(event: EvolutionDisplayEvent) {
        // Maps the two Karrablast item evolution ids to the plain or the shiny shell; any other id
        // returns and leaves event.display as it was, and the species itself is not checked here.
        val useShinyShell = when (event.evolution.id) {
            "karrablast_escavalier_item" -> false
            "karrablast_escavalier_item_shiny" -> true
            else -> return
        }

        event.pokemon.applyKarrablastShellState(useShinyShell = useShinyShell)
        // Built after the shell state is applied, copying the Pokemon's aspects into a set at that
        // moment.
        event.display = ChimeraEvolutionDisplay(
            id = event.evolution.id,
            species = event.pokemon.species,
            aspects = event.pokemon.aspects.toSet(),
        )
    }

    private fun applyKarrablastAcceptedEvolutionShellState(candidate: Pokemon, evolutionId: String) {
        // Unlike the display handler this checks the species first; ids other than the two item
        // evolutions fall through the when and change nothing.
        if (candidate.species.resourceIdentifier.toString() != "cobblemon:karrablast") return
        when (evolutionId) {
            "karrablast_escavalier_item" -> candidate.applyKarrablastShellState(useShinyShell = false)
            "karrablast_escavalier_item_shiny" -> candidate.applyKarrablastShellState(useShinyShell = true)
        }
    }

    private fun registerBuiltinResourcePacks() {
        // Without the chimeric_shinies mod container no pack is registered at all.
        val container = FabricLoader.getInstance().getModContainer("chimeric_shinies").orElse(null) ?: return
        // The region-bias pack is the only one registered unconditionally and the only one with
        // NORMAL activation, so a player can switch it off; every other pack is ALWAYS_ENABLED and
        // gated on detected content.
        ResourceManagerHelper.registerBuiltinResourcePack(
            class_2960.method_60655("chimeric_shinies", "regionbiasforms_compat"),
            container,
            class_2561.method_43470("Chimeric Shinies: Region Bias Forms Compat"),
            ResourcePackActivationType.NORMAL,
        )

        if (hasThuFiZerDatapack()) {
            ResourceManagerHelper.registerBuiltinResourcePack(
                class_2960.method_60655("chimeric_shinies", "thufizer_compat"),
                container,
                class_2561.method_43470("Chimeric Shinies: Thu-Fi-Zer Compat"),
                ResourcePackActivationType.ALWAYS_ENABLED,
            )
        }

        // Combined packs need both sources; e.g. with PokeFusion loaded and the Thu-Fi-Zer marker
        // present, thufizer_compat, thufizer_pokefusion_compat and pokefusion_chimera_compat are
        // all registered.
        if (ChimeraCompat.hasPokeFusion && hasThuFiZerDatapack()) {
            ResourceManagerHelper.registerBuiltinResourcePack(
                class_2960.method_60655("chimeric_shinies", "thufizer_pokefusion_compat"),
                container,
                class_2561.method_43470("Chimeric Shinies: Thu-Fi-Zer PokeFusion Compat"),
                ResourcePackActivationType.ALWAYS_ENABLED,
            )
        }

        if (ChimeraCompat.hasPokeFusion) {
            ResourceManagerHelper.registerBuiltinResourcePack(
                class_2960.method_60655("chimeric_shinies", "pokefusion_chimera_compat"),
                container,
                class_2561.method_43470("Chimeric Shinies: PokeFusion Chimera Compat"),
                ResourcePackActivationType.ALWAYS_ENABLED,
            )
        }

        if (ChimeraCompat.hasPokeFusion && hasCompleteGalarFossilmonDatapack()) {
            ResourceManagerHelper.registerBuiltinResourcePack(
                class_2960.method_60655("chimeric_shinies", "complete_galar_fossilmon_pokefusion_compat"),
                container,
                class_2561.method_43470("Chimeric Shinies: Complete Galar Fossilmon PokeFusion Compat"),
                ResourcePackActivationType.ALWAYS_ENABLED,
            )
        }

        if (ChimeraCompat.hasPokeFusion && ChimeraCompat.hasSpaceworldMons) {
            ResourceManagerHelper.registerBuiltinResourcePack(
                class_2960.method_60655("chimeric_shinies", "spaceworldmons_pokefusion_compat"),
                container,
                class_2561.method_43470("Chimeric Shinies: SpaceworldMons PokeFusion Compat"),
                ResourcePackActivationType.ALWAYS_ENABLED,
            )
        }

        if (ChimeraCompat.hasSpaceworldMons) {
            ResourceManagerHelper.registerBuiltinResourcePack(
                class_2960.method_60655("chimeric_shinies", "spaceworldmons_compat"),
                container,
                class_2561.method_43470("Chimeric Shinies: SpaceworldMons Compat"),
                ResourcePackActivationType.ALWAYS_ENABLED,
            )
        }

        if (hasPrideTandemausDatapack()) {
            ResourceManagerHelper.registerBuiltinResourcePack(
                class_2960.method_60655("chimeric_shinies", "pride_tandemaus_compat"),
                container,
                class_2561.method_43470("Chimeric Shinies: Pride Tandemaus Compat"),
                ResourcePackActivationType.ALWAYS_ENABLED,
            )
        }
    }

    private fun hasThuFiZerDatapack(): Boolean = hasDatapackMarker(THU_FI_ZER_SPECIES_PATH)

    private fun hasCompleteGalarFossilmonDatapack(): Boolean = hasDatapackMarker(COMPLETE_GALAR_FOSSILMON_SPECIES_PATH)

    private fun hasPrideTandemausDatapack(): Boolean = hasDatapackMarker(PRIDE_TANDEMAUS_FEATURE_PATH)

    private fun hasDatapackMarker(markerPath: String): Boolean {
        // Searches resourcepacks (client only), datapacks and saves under the game directory,
        // stopping at the first root that holds the marker.
        val loader = FabricLoader.getInstance()
        val gameDir = loader.gameDir
        val roots = buildList {
            if (loader.getEnvironmentType() == EnvType.CLIENT) {
                add(gameDir.resolve("resourcepacks"))
            }
            add(gameDir.resolve("datapacks"))
            add(gameDir.resolve("saves"))
        }
        return roots.any { root -> containsDatapackMarker(root, markerPath) }
    }

    // Looks up to 6 levels below root for a pack folder or zip that contains the marker file.
    private fun containsDatapackMarker(root: Path, markerPath: String): Boolean {
        // Files.walk throws on a missing start path, so an absent folder is treated as no match.
        if (!Files.exists(root)) return false
        // Depth 6 reaches world datapacks: saves (0), World (1), datapacks (2), Pack (3), under
        // which the marker path is resolved; use closes the walk's directory stream, and anyMatch
        // stops at the first hit.
        return Files.walk(root, 6).use { paths ->
            paths.anyMatch { path ->
                if (Files.isDirectory(path)) {
                    // Any visited directory, the root included, counts as a pack when the marker
                    // path exists beneath it.
                    Files.exists(path.resolve(markerPath))
                } else if (path.fileName.toString().endsWith(".zip", ignoreCase = true)) {
                    // The zip entry name must equal the marker path exactly, so the pack's data
                    // folder has to sit at the archive's top level.
                    zipContainsDatapackMarker(path, markerPath)
                } else {
                    false
                }
            }
        }
    }

    /**
     * Unreadable or corrupt archives count as lacking the marker instead of failing
     * initialization.
     */
    private fun zipContainsDatapackMarker(path: Path, markerPath: String): Boolean = try {
        ZipFile(path.toFile()).use { zip -> zip.getEntry(markerPath) != null }
    } catch (e: Exception) {
        false
    }

    companion object {
        /**
         * Paths relative to a pack root, used only to detect whether the matching content pack is
         * installed.
         */
        private const val THU_FI_ZER_SPECIES_PATH = "data/cobblemon/species/adventures/thufizer.json"
        private const val COMPLETE_GALAR_FOSSILMON_SPECIES_PATH = "data/cobblemon/species/custom/raptorzolt.json"
        private const val PRIDE_TANDEMAUS_FEATURE_PATH = "data/cobblemon/species_features/mouse_pair.json"
    }
}
