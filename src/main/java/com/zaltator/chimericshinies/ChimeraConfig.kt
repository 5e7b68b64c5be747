/*
 * Holds one process-wide configuration in memory and stores it as pretty-printed JSON in the
 * Fabric config directory. load reads the file into ConfigData, clamps it through sanitized and
 * writes it back, so hand-edited bad values are replaced on disk as well. A missing file is
 * created with defaults, and any exception while reading or parsing replaces the file with
 * defaults. save only serializes the current data and logs failures rather than throwing them.
 * Until load runs, data holds the constructor defaults.
 */
package com.zaltator.chimericshinies

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.nio.file.Files
import java.nio.file.Path
import net.fabricmc.loader.api.FabricLoader
import org.slf4j.LoggerFactory

object ChimeraConfig {
    private val LOGGER = LoggerFactory.getLogger("ChimericShinies")
    private val GSON: Gson = GsonBuilder().setPrettyPrinting().create()
    private val configPath: Path = FabricLoader.getInstance().configDir.resolve("chimeric_shinies.json")

    /**
     * Only load replaces this object, but its fields are var, so callers can change them in place
     * and must call save to persist the change.
     */
    var data: ConfigData = ConfigData()
        private set

    fun load() {
        try {
            if (Files.notExists(configPath)) {
                data = ConfigData()
                save()
                LOGGER.info("Created default config at {}", configPath)
                return
            }

            Files.newBufferedReader(configPath).use { reader ->
                data = GSON.fromJson(reader, ConfigData::class.java) ?: ConfigData()
            }
            data = data.sanitized()
            // Writing back after sanitizing puts the clamped or restored values into the file.
            save()
            LOGGER.info("Loaded config from {}", configPath)
        } catch (exception: Exception) {
            // This also catches parse errors, so a malformed file is overwritten with defaults and
            // its old contents are lost.
            LOGGER.error("Failed to load config, using defaults and rewriting config", exception)
            data = ConfigData()
            save()
        }
    }

    fun save() {
        try {
            // Creates the config directory when it is absent; if it already exists, nothing
            // changes.
            Files.createDirectories(configPath.parent)
            Files.newBufferedWriter(configPath).use { writer ->
                GSON.toJson(data, writer)
            }
        } catch (exception: Exception) {
            // Errors are only logged, so load still finishes with the in-memory values even when
            // the write fails.
            LOGGER.error("Failed to save config", exception)
        }
    }

    /**
     * The constructor defaults match the values that sanitized restores for a group whose weights
     * sum to zero.
     */
    data class ConfigData(
        var shinyChimeraChancePercent: Int = 50,

        var weightA: Int = 10,
        var weightB: Int = 10,
        var weightC: Int = 10,
        var weightD: Int = 10,
        var weightAB: Int = 5,
        var weightAC: Int = 5,
        var weightAD: Int = 5,
        var weightBC: Int = 5,
        var weightBD: Int = 5,
        var weightCD: Int = 5,
        var weightABC: Int = 3,
        var weightABD: Int = 3,
        var weightACD: Int = 3,
        var weightBCD: Int = 3,

        var bodyWeightShiny: Int = 10,
        var bodyWeightMixed: Int = 10,
        var bodyWeightNormalDominant: Int = 10,
        var bodyWeightNormal: Int = 10,

        var enableTwinnedSpeciesChimeras: Boolean = true
    ) {
        // Clamps values in place and restores default weights for any group that sums to zero.
        fun sanitized(): ConfigData {
            // For example, 150 becomes 100 and -5 becomes 0; negative weights below are raised to
            // 0.
            shinyChimeraChancePercent = shinyChimeraChancePercent.coerceIn(0, 100)
            weightA = weightA.coerceAtLeast(0)
            weightB = weightB.coerceAtLeast(0)
            weightC = weightC.coerceAtLeast(0)
            weightD = weightD.coerceAtLeast(0)
            weightAB = weightAB.coerceAtLeast(0)
            weightAC = weightAC.coerceAtLeast(0)
            weightAD = weightAD.coerceAtLeast(0)
            weightBC = weightBC.coerceAtLeast(0)
            weightBD = weightBD.coerceAtLeast(0)
            weightCD = weightCD.coerceAtLeast(0)
            weightABC = weightABC.coerceAtLeast(0)
            weightABD = weightABD.coerceAtLeast(0)
            weightACD = weightACD.coerceAtLeast(0)
            weightBCD = weightBCD.coerceAtLeast(0)

            bodyWeightShiny = bodyWeightShiny.coerceAtLeast(0)
            bodyWeightMixed = bodyWeightMixed.coerceAtLeast(0)
            bodyWeightNormalDominant = bodyWeightNormalDominant.coerceAtLeast(0)
            bodyWeightNormal = bodyWeightNormal.coerceAtLeast(0)

            // Order matters: if every weight is 0, this check first restores only A, B, C, AB, AC
            // and BC (sum 45). The full-group check below then sees 45, so D and the other weights
            // stay 0.
            if (weightA + weightB + weightC + weightAB + weightAC + weightBC <= 0) {
                weightA = 10
                weightB = 10
                weightC = 10
                weightAB = 5
                weightAC = 5
                weightBC = 5
            }
            if (weightA + weightB + weightC + weightD +
                weightAB + weightAC + weightAD + weightBC + weightBD + weightCD +
                weightABC + weightABD + weightACD + weightBCD <= 0
            ) {
                weightA = 10
                weightB = 10
                weightC = 10
                weightD = 10
                weightAB = 5
                weightAC = 5
                weightAD = 5
                weightBC = 5
                weightBD = 5
                weightCD = 5
                weightABC = 3
                weightABD = 3
                weightACD = 3
                weightBCD = 3
            }
            // Restores the body weights only when all four are 0 after clamping; otherwise any
            // zero entries are kept.
            if (bodyWeightShiny + bodyWeightMixed + bodyWeightNormalDominant + bodyWeightNormal <= 0) {
                bodyWeightShiny = 10
                bodyWeightMixed = 10
                bodyWeightNormalDominant = 10
                bodyWeightNormal = 10
            }

            return this
        }
    }
}
