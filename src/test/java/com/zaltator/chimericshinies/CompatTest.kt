/*
 * Checks which compatibility packs are registered at start-up and how they are activated. The
 * choice depends on the loaded mod ids and on marker files found under the game folder, whether in
 * world datapacks, loose datapack zips or resource pack folders. Every packs() call starts a fresh
 * game on its own folder and returns each pack's name after the mod namespace together with the
 * last word of its line.
 */
package com.zaltator.chimericshinies

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class CompatTest {
    /**
     * The default game folder is a new empty temporary directory, so no marker files are present
     * unless a test passes its own folder.
     */
    private fun packs(client: Boolean = true, mods: Set<String> = emptySet(), gameDir: Path = Files.createTempDirectory("game")) =
        startGame(client, mods, gameDir = gameDir).play("packs").map { it.substringAfter("chimeric_shinies:").substringBefore(" ") + " " + it.substringAfterLast(" ") }

    /**
     * Creates the parent folders, then writes an empty JSON object at the path.
     */
    private fun marker(dir: Path, path: String) = Files.createDirectories(dir.resolve(path).parent).let { Files.writeString(dir.resolve(path), "{}") }

    @Test
    fun `compat packs follow the loaded mods and the datapack markers found in the game folder`() {
        // With no mods and no markers, only the region pack is listed, in NORMAL mode.
        assertEquals(listOf("regionbiasforms_compat NORMAL"), packs())
        // Packs added for loaded mods are ALWAYS_ENABLED. The region pack stays NORMAL.
        assertEquals(
            listOf("regionbiasforms_compat", "pokefusion_chimera_compat", "spaceworldmons_pokefusion_compat", "spaceworldmons_compat").map { "$it ${if (it.startsWith("region")) "NORMAL" else "ALWAYS_ENABLED"}" },
            packs(mods = setOf("cobblemonpokefusion", "spaceworldmons")),
        )
        val dir = Files.createTempDirectory("game")
        // A species file inside a world's datapack folder acts as a marker.
        marker(dir, "saves/world/datapacks/thufizer/data/cobblemon/species/adventures/thufizer.json")
        Files.createDirectories(dir.resolve("datapacks"))
        // A zip in the top-level datapacks folder is searched by its entry names.
        ZipOutputStream(Files.newOutputStream(dir.resolve("datapacks/mice.zip"))).use { zip ->
            zip.putNextEntry(ZipEntry("data/cobblemon/species_features/mouse_pair.json"))
            zip.closeEntry()
        }
        // A file that is not a valid zip must not stop the other markers from being found.
        Files.writeString(dir.resolve("datapacks/broken.zip"), "not a zip")
        marker(dir, "resourcepacks/fossils/data/cobblemon/species/custom/raptorzolt.json")
        assertEquals(
            listOf("regionbiasforms_compat", "thufizer_compat", "thufizer_pokefusion_compat", "pokefusion_chimera_compat", "complete_galar_fossilmon_pokefusion_compat", "pride_tandemaus_compat"),
            packs(mods = setOf("cobblemonpokefusion"), gameDir = dir).map { it.substringBefore(" ") },
        )
        // Without the client, the resource-pack marker adds nothing, and only the galar fossil
        // pack is missing.
        assertEquals(
            listOf("regionbiasforms_compat", "thufizer_compat", "thufizer_pokefusion_compat", "pokefusion_chimera_compat", "pride_tandemaus_compat"),
            packs(client = false, mods = setOf("cobblemonpokefusion"), gameDir = dir).map { it.substringBefore(" ") },
        )
    }

    @Test
    fun `with SpaceworldMons default Cubone and Marowak have four slots, their Alola forms two`() {
        val game = startGame(mods = setOf("spaceworldmons"))
        // With SpaceworldMons loaded, default Cubone and Marowak report four slots, so d is
        // accepted.
        assertEquals(4, ChimeraSpecies.slotCount("cobblemon:cubone"))
        assertEquals(4, ChimeraSpecies.slotCount("cobblemon:marowak"))
        assertTrue("Derived: chimera-d  Appearance: none" in game.play("/givepokemon cubone shiny", "/chimera set d true"))
        // Alolan Marowak in slot 2 has two slots, so 0001 is trimmed to 0000.
        assertTrue("⚠ Adjusted chimera flags for this species (slotCount=2). Requested=0001 -> applied=0000." in game.play("/givepokemon marowak alola shiny", "/chimera set d true 2"))
    }
}
