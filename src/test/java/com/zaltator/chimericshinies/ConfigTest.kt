/*
 * Checks how the chimera config file is written, clamped and reset. Both tests share one temporary
 * game folder, whose config file is loaded either by starting a game or through
 * ChimeraConfig.load(). loadFrom writes raw text to that file, reloads, and returns the JSON the
 * loader wrote back.
 */
package com.zaltator.chimericshinies

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Files

class ConfigTest {
    companion object {
        /**
         * The folder is created once for the class and shared by both tests.
         */
        private val dir = Files.createTempDirectory("game")
        private val file = dir.resolve("config/chimeric_shinies.json")
    }

    private fun saved(): JsonObject = JsonParser.parseString(Files.readString(file)).asJsonObject

    private fun loadFrom(text: String): JsonObject {
        Files.writeString(file, text)
        ChimeraConfig.load()
        return saved()
    }

    @Test
    fun `the first start writes the defaults and the next start clamps edits and writes them back`() {
        // Deleting the file forces the next start to write the defaults.
        Files.deleteIfExists(file)
        startGame(gameDir = dir)
        assertEquals(ChimeraConfig.ConfigData(), Gson().fromJson(Files.readString(file), ChimeraConfig.ConfigData::class.java))
        // Out-of-range values: a chance above 100 and negative weights.
        Files.writeString(file, """{"shinyChimeraChancePercent": 150, "weightA": -3, "bodyWeightShiny": -1}""")
        startGame(gameDir = dir)
        val clamped = saved()
        assertEquals(100, clamped["shinyChimeraChancePercent"].asInt)
        assertEquals(0, clamped["weightA"].asInt)
        assertEquals(0, clamped["bodyWeightShiny"].asInt)
        // A key missing from the file keeps its default of 10.
        assertEquals(10, clamped["weightB"].asInt)
        assertEquals(100, ChimeraConfig.data.shinyChimeraChancePercent)
    }

    @Test
    fun `groups of weights summing to zero or overflowing are reset and unreadable files are replaced by defaults`() {
        startGame(gameDir = dir)
        val names = listOf("A", "B", "C", "AB", "AC", "BC", "D", "AD")
        // Every weight is zero except D = 7. The A to BC group sums to zero and is reset to 10,
        // 10, 10, 5, 5, 5. The D group is kept because its sum is 7.
        val threeSlot = loadFrom(names.joinToString(prefix = "{", postfix = "}") { "\"weight$it\": ${if (it == "D") 7 else 0}" })
        assertEquals(listOf(10, 10, 10, 5, 5, 5, 7, 0), names.map { threeSlot["weight$it"].asInt })
        // D = 2147483647 plus AD = 1 overflows an int sum, so that group is reset to 10 and 5.
        val overflow = loadFrom("""{"weightD": 2147483647, "weightAD": 1}""")
        assertEquals(listOf(10, 10, 10, 5, 5, 5, 10, 5), names.map { overflow["weight$it"].asInt })
        // All four body weights are zero, so each is reset to 10.
        val body = loadFrom("""{"bodyWeightShiny": 0, "bodyWeightMixed": 0, "bodyWeightNormalDominant": 0, "bodyWeightNormal": 0}""")
        assertEquals(listOf(10, 10, 10, 10), listOf("Shiny", "Mixed", "NormalDominant", "Normal").map { body["bodyWeight$it"].asInt })
        // Covers malformed JSON and an empty file.
        for (unreadable in listOf("{not json", "")) {
            // A non-default value is written first, so that a reset to defaults is visible.
            loadFrom("""{"shinyChimeraChancePercent": 7}""")
            loadFrom(unreadable)
            assertEquals(ChimeraConfig.ConfigData(), Gson().fromJson(Files.readString(file), ChimeraConfig.ConfigData::class.java))
            assertEquals(ChimeraConfig.ConfigData(), ChimeraConfig.data)
        }
    }
}
