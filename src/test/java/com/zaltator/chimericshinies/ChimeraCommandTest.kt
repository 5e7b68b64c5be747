/*
 * Drives the /chimera and /chimera_roll commands through one lazily started game and checks their
 * text replies, the party state they change and the entities they spawn. Most tests first rebuild
 * the party with party(), which empties all six slots and then runs /givepokemon, so slot numbers
 * in later commands follow the order of the given properties. The helpers join a command's output
 * lines into one string, pull the four-digit mask out of that text, or pair the text with the
 * entity lines the command added. The game and its world persist from test to test, so spawned
 * takes the entity count before the command and keeps only the lines past it.
 */
package com.zaltator.chimericshinies

import com.cobblemon.mod.common.api.pokemon.PokemonProperties
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.math.hypot

class ChimeraCommandTest {
    companion object {
        /**
         * Started on first use and shared by every test in the class. Entities spawned in one test
         * therefore remain for the next, and the party carries over unless party() resets it.
         */
        val game by lazy { startGame() }
    }

    private fun party(vararg properties: String) {
        (0 until 6).forEach { game.party.set(it, null) }
        properties.forEach { game.play("/givepokemon $it") }
    }

    private fun play(line: String) = game.play(line).joinToString("\n")
    /**
     * Takes the first four digits that follow "Mask: ". The !! turns a reply without a mask, such
     * as an error line, into a test failure.
     */
    private fun mask(line: String) = Regex("Mask: (\\d{4})").find(play(line))!!.groupValues[1]
    private fun spawned(line: String): Pair<String, List<String>> {
        val before = game.world.entities.size
        // The entity listing is assumed to give one line per entity, so dropping the old count
        // leaves only the entities this command created.
        return play(line) to game.play("entities").drop(before)
    }
    /**
     * The same reply covers an out-of-range number such as 7 and a slot argument that is not a
     * number at all.
     */
    private val slotError = "[error] Party slot must start with a number from 1 to 6."

    @Test
    fun `get shows the state of a party slot`() {
        party("bulbasaur shiny", "pikachu shiny")
        val out = play("/chimera get")
        assertTrue("Slot: 1  Species: cobblemon:bulbasaur" in out && "Mask: 0000" in out && "Aspects: [shiny]" in out, out)
        // An argument in suggestion form still selects slot 1, because only its leading number is
        // read.
        assertEquals("Chimera state", play("/chimera get 1-Bulbasaur-Male-Shiny-Lv1").lines()[0])
        assertEquals("[error] Unsupported species for chimerism: cobblemon:pikachu", play("/chimera get 2"))
        assertEquals("[error] No Pokémon in party slot 3.", play("/chimera get 3"))
        assertEquals(slotError, play("/chimera get 7"))
        assertEquals(slotError, play("/chimera get x"))
    }

    @Test
    fun `set toggles one flag of a shiny Pokemon and warns when the species changed it`() {
        party("bulbasaur shiny", "dreepy")
        val out = play("/chimera set a true")
        assertTrue("Mask: 1000" in out && "Aspects: [chimera-a, shiny]" in out, out)
        // Bulbasaur reports slotCount=2. Adding c to the existing a requests 1010, and the reply
        // shows it trimmed back to 1000.
        val warned = play("/chimera set c true 1")
        assertTrue("Mask: 1000" in warned && "(slotCount=2). Requested=1010 -> applied=1000." in warned, warned)
        // Slot 2 holds the non-shiny Dreepy, so any flag change is refused.
        assertEquals("[error] Chimeric aspects are shiny-only. This Pokémon is not shiny.", play("/chimera set a true 2"))
        assertEquals("[error] Slot must be 'a', 'b', 'c', or 'd'.", play("/chimera set e true"))
        assertTrue(play("/chimera set a maybe").startsWith("[error] Invalid bool"))
    }

    @Test
    fun `clear drops every flag`() {
        party("dreepy shiny")
        // Writes a non-empty mask first, so the clear has flags to drop.
        play("/chimera bits 1010")
        val out = play("/chimera clear 1")
        assertTrue(out.startsWith("Cleared chimera flags") && "Mask: 0000" in out && "Aspects: [shiny]" in out, out)
    }

    @Test
    fun `bits writes the mask`() {
        party("pikachu", "dreepy shiny")
        // Slot 2 is the shiny Dreepy. The three-digit 011 gains a trailing 0 and becomes 0110,
        // which derives chimera-bc with appearance b.
        val out = play("/chimera bits 011 2")
        assertTrue("Set chimera bits=0110" in out && "Derived: chimera-bc  Appearance: chimera-appearance-b" in out, out)
    }

    @Test
    fun `bits are read in four forms and anything else is refused`() {
        party("beldum shiny")
        // Worked forms: a single digit is written as four binary digits (5 becomes 0101), two or
        // three digits are padded with trailing zeros (01 becomes 0100, 101 becomes 1010), and
        // four digits are kept as given.
        mapOf("5" to "0101", "01" to "0100", "101" to "1010", "0011" to "0011").forEach { (bits, expected) ->
            assertEquals(expected, mask("/chimera bits $bits"), bits)
        }
        // 12 has the length of a two-bit value but is not binary, so the reply uses the short-form
        // wording. Five digits get the range wording.
        assertEquals("[error] bits must be 0..9, 2 bits like 01, 3 bits like 010, or 4 bits like 1010", play("/chimera bits 12"))
        assertEquals("[error] bits must be 0..9, 2 bits (00..11), 3 bits (000..111), or 4 bits (0000..1111)", play("/chimera bits 10101"))
        // Neither refused input changed the mask, so the last accepted value 0011 is still stored.
        assertEquals("0011", mask("/chimera get"))
    }

    @Test
    fun `body get, set and clear`() {
        party("beldum shiny", "bulbasaur shiny")
        play("/chimera bits 0000")
        // With mask 0000 a body variant cannot be set. After bits 1000 the same request succeeds.
        assertEquals("[error] Body variants only apply while this Pokémon has chimera flags.", play("/chimera body set mixed"))
        play("/chimera bits 1000")
        assertTrue("Body: chimera-body-mixed" in play("/chimera body set mixed 1"))
        assertTrue("Body: chimera-body-mixed" in play("/chimera body get"))
        // The reply lists the valid bodies in the order shiny, mixed, normal_dominant, normal.
        assertEquals("[error] Invalid body variant 'weird' for cobblemon:beldum. Valid: shiny, mixed, normal_dominant, normal", play("/chimera body set weird"))
        assertEquals("Cleared chimera body variant", play("/chimera body clear").lines()[0])
        assertEquals("[error] cobblemon:bulbasaur does not support chimera body variants.", play("/chimera body get 2"))
    }

    @Test
    fun `spawn puts shiny chimeras in a ring around the player`() {
        // This test does not reset the party. spawned counts only the entities this command adds
        // to the shared world.
        val (out, entities) = spawned("/chimera spawn bulbasaur")
        assertTrue(out.startsWith("Spawned 2 chimera(s)"), out)
        // The first word of each entity line is removed. The two Bulbasaur chimeras stand 4 blocks
        // either side of the origin at height 64, one for each of Bulbasaur's two aspects.
        assertEquals(listOf("wild Bulbasaur [chimera-a, shiny] at (4.0, 64.0, 0.0)", "wild Bulbasaur [chimera-b, shiny] at (-4.0, 64.0, 0.0)"),
            entities.map { it.substringAfter(' ') })
        // A trailing number repeats the chosen combination, so 3 gives three chimera-b Bulbasaur.
        assertEquals(3, spawned("/chimera spawn bulbasaur chimera-b 3").second.count { "[chimera-b, shiny]" in it })
        assertTrue(spawned("/chimera spawn venusaur all variant mega").second.all { "mega" in it })
        assertTrue("[blade-forme, chimera-a, shiny]" in spawned("/chimera spawn aegislash chimera-a variant blade-forme").second.single())
        assertTrue("[chimera-a, chimera-body-mixed, shiny]" in spawned("/chimera spawn beldum chimera-a body mixed").second.single())
        // Venusaur's two aspects times its three variants (default, mega, gmax) give 6 spawns.
        assertTrue(play("/chimera spawn venusaur all variant all").startsWith("Spawned 6"))
        assertTrue(play("/chimera spawn beldum chimera-z").startsWith("[error] Invalid chimera aspect 'chimera-z' for cobblemon:beldum. Valid: all, chimera-a,"))
        assertEquals("[error] Invalid variant 'megax' for cobblemon:venusaur. Valid: all, default, mega, gmax", play("/chimera spawn venusaur all variant megax"))
        assertEquals("[error] Invalid body variant 'purple' for cobblemon:beldum. Valid: all, shiny, mixed, normal_dominant, normal", play("/chimera spawn beldum all body purple"))
        assertEquals("[error] Unsupported species for chimerism: pikachu", play("/chimera spawn pikachu"))
    }

    @Test
    fun `spawn selects variants and bodies per mask`() {
        // Keeps the count line, the variants line and every line containing "odies", which matches
        // both Bodies and Sub-bodies.
        fun summary(line: String) = play(line).lines().filter { it.startsWith("Spawned") || it.startsWith("Variants") || it.contains("odies") }
        assertEquals(listOf("Spawned 16 chimera(s)", "Variants: default", "Bodies: shiny, mixed, normal_dominant, normal", "Sub-bodies: shiny, mixed, normal_dominant, normal"),
            summary("/chimera spawn beldum chimera-ac"))
        // chimera-ab takes neither body nor sub-body, so one spawn covers it.
        assertEquals(listOf("Spawned 1 chimera(s)", "Variants: default", "Bodies: none", "Sub-bodies: none"), summary("/chimera spawn beldum chimera-ab"))
        // chimera-c takes sub-bodies only, which gives 4 spawns.
        assertEquals(listOf("Spawned 4 chimera(s)", "Variants: default", "Bodies: none", "Sub-bodies: shiny, mixed, normal_dominant, normal"), summary("/chimera spawn beldum chimera-c"))
        assertEquals(listOf("Spawned 28 chimera(s)", "Variants: default", "Bodies: mixed", "Sub-bodies: mixed"), summary("/chimera spawn beldum all body mixed 2"))
        // The two Aegislash formes serve as the variants here. No body applies.
        assertEquals(listOf("Spawned 4 chimera(s)", "Variants: shield-forme, blade-forme", "Bodies: none", "Sub-bodies: none"), summary("/chimera spawn aegislash"))
        // For Vanillite the variant argument accepts a body name. Mixed is listed under Bodies,
        // and Variants reads none.
        assertEquals(listOf("Spawned 2 chimera(s)", "Variants: none", "Bodies: mixed", "Sub-bodies: none"), summary("/chimera spawn vanillite all variant mixed"))
        // The same argument is refused for Bulbasaur, a species without body variants.
        assertEquals("[error] cobblemon:bulbasaur does not support chimera body variants.", play("/chimera spawn bulbasaur all variant mixed"))
        assertTrue(play("/chimera spawn venusaur all variant mixed").startsWith("[error] Invalid variant 'mixed'"))
    }

    @Test
    fun `chimera_roll spawns shiny Pokemon in rings with the spawn rules`() {
        val before = game.world.entities.size
        // Thirty spawns of one species. Every one is forced shiny, and the chimera spawn rules
        // then apply.
        assertEquals("Spawned 30 shiny dreepy (chimera rules applied).", play("/chimera_roll dreepy 30"))
        val entities = game.world.entities.drop(before).map { it as PokemonEntity }
        // Each entity's distance in the plane of the two coordinates read is rounded to one
        // decimal. Expected: 24 on a ring of radius 4.0 and the remaining 6 on a ring of radius
        // 6.5.
        assertEquals(mapOf(4.0 to 24, 6.5 to 6), entities.groupingBy { Math.round(hypot(it.method_23317(), it.method_23321()) * 10) / 10.0 }.eachCount())
        val pokemon = entities.map { it.pokemon }
        // Every rolled Dreepy keeps an underlying shiny and has the raw-shiny key in its
        // persistent data, even when a chimera aspect hides the visible shiny.
        assertTrue(pokemon.all { it.species.name == "dreepy" && it.getUnderlyingShiny() && it.persistentData.method_10545("chimeric_shinies:raw_shiny") })
        assertEquals("[error] Unknown species: missingno", play("/chimera_roll missingno 3"))
    }

    @Test
    fun `tab suggestions offer party slots, species, aspects, bits, variants and bodies, and an accepted one parses`() {
        // Slots 1 and 3 hold shiny, supported species. Slot 2 is a plain Pikachu.
        party("beldum shiny", "pikachu", "bulbasaur shiny level=7")
        fun s(line: String) = play("suggest $line").removePrefix("suggestions: ")
        // Only slots 1 and 3 are offered. Each suggestion carries slot number, name, gender, shiny
        // and level.
        assertEquals("1-Beldum-Male-Shiny-Lv1 3-Bulbasaur-Male-Shiny-Lv7", s("/chimera get "))
        // A suggestion passed back as the slot argument parses and selects slot 3.
        assertEquals("Slot: 3  Species: cobblemon:bulbasaur", play("/chimera bits 10 " + s("/chimera get 3")).lines()[1])
        // Only Beldum supports body variants, so body clear offers slot 1 alone.
        assertEquals("1-Beldum-Male-Shiny-Lv1", s("/chimera body clear "))
        assertEquals("beldum", s("/chimera spawn be"))
        assertEquals("all chimera-a chimera-b", s("/chimera spawn bulbasaur "))
        // Bits suggestions are the binary strings of two to four digits that start with the typed
        // prefix 10.
        assertEquals("10 100 101 1000 1001 1010 1011", s("/chimera bits 10"))
        assertEquals("all shield-forme blade-forme", s("/chimera spawn aegislash all variant "))
        assertEquals("all shiny mixed normal", s("/chimera spawn vanillite all body "))
    }

    @Test
    fun `chimera properties in givepokemon`() {
        // chimera-ac and chimera-body-mixed set both the mask and the body on slot 1.
        // chimera-ab=false on slot 2 leaves the mask at 0000.
        party("beldum shiny chimera-ac chimera-body-mixed", "dreepy shiny chimera-ab=false")
        val out = play("/chimera get")
        assertTrue("Mask: 1010" in out && "Body: chimera-body-mixed" in out, out)
        assertEquals("0000", mask("/chimera get 2"))
    }

    @Test
    fun `flags are normalised to the slot count`() {
        // Returns whether normalising changed the flags, paired with the mask that results.
        fun norm(species: String, mask: Int) = PokemonProperties.parse(species).create()!!
            .run { applyChimeraMask(mask); normalizeChimeraFlagsForSpecies() to getChimeraMask() }
        // Worked cases. Bulbasaur keeps only a from 1011 and clears 1100 entirely. Dreepy keeps b
        // and c from 0111 and clears 1110. Beldum keeps 1110 unchanged (false) and clears 1111.
        assertEquals(true to 0b1000, norm("bulbasaur", 0b1011))
        assertEquals(true to 0, norm("bulbasaur", 0b1100))
        assertEquals(true to 0b0110, norm("dreepy", 0b0111))
        assertEquals(true to 0, norm("dreepy", 0b1110))
        assertEquals(false to 0b1110, norm("beldum", 0b1110))
        assertEquals(true to 0, norm("beldum", 0b1111))
    }
}
