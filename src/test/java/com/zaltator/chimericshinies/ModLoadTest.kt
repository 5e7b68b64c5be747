/*
 * Checks that the mod starts in a normal game. The /chimera command answers, the Pokemon accessor
 * and Summary icon mixins are applied, the shiny shell helmet item and its assets exist, the
 * register extension adds a literal to a Brigadier dispatcher, and the chimera icon is drawn at
 * half scale.
 */
package com.zaltator.chimericshinies

import com.cobblemon.mdks.fabric.register
import com.cobblemon.mod.common.client.gui.summary.Summary
import com.cobblemon.mod.common.pokemon.Pokemon
import com.mojang.brigadier.CommandDispatcher
import com.zaltator.chimericshinies.mixin.PokemonAccessor
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_332
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ModLoadTest {
    companion object {
        private val game = startGame()
    }

    @Test
    fun `the mod loads with its mixins and answers its command`() {
        // Slot 1 of the new game is empty, so get reports that.
        assertEquals(listOf("[error] No Pokémon in party slot 1."), game.play("/chimera get"))
        assertTrue(PokemonAccessor::class.java.isAssignableFrom(Pokemon::class.java))
        // A method whose name contains swapSummaryIconResourceForRender on Summary shows the
        // client mixin was applied.
        assertTrue(Summary::class.java.declaredMethods.any { it.name.contains("swapSummaryIconResourceForRender") })
    }

    @Test
    fun `the shiny shell helmet is listed in the evolution items group with its model and texture`() {
        // The item listing shows the helmet's display name with its registry id.
        assertTrue("Shiny Shell Helmet (chimeric_shinies:shell_helmet_shiny)" in game.play("items"))
        for (file in listOf("models/item/shell_helmet_shiny.json", "textures/item/shell_helmet_shiny.png")) {
            // The model and texture are looked up as resources on the test's class path.
            assertNotNull(javaClass.classLoader.getResource("assets/chimeric_shinies/$file"), file)
        }
    }

    @Test
    fun `a built literal registers itself and the chimera icon draws at half size`() {
        val dispatcher = CommandDispatcher<class_2168>()
        // register adds the built literal to the dispatcher, and running it returns 7, the value
        // from executes.
        class_2170.method_9247("hello").executes { 7 }.register(dispatcher)
        assertEquals(7, dispatcher.execute("hello", class_2168(null, game.world, 0) { _, _ -> }))
        val context = class_332()
        // The drawing context records the icon path at (3.0, 4.0), at 16x16 with scale 0.5.
        ChimeraGuiIcons.renderChimeraIcon(context, 3.0, 4.0)
        assertEquals(listOf("chimeric_shinies:textures/gui/summary/chimera_icon.png at (3.0, 4.0) size 16x16 scale 0.5"), context.drawn)
    }
}
