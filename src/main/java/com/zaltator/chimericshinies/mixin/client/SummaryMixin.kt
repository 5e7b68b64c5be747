/*
 * Keeps the summary screen in step with the client's live party and shows the chimera icon for
 * suppressed chimeras. At the head of each render, the screen's party list and selection are
 * resynced from CobblemonClient.storage. updatePokemonInfo() runs only when a slot, the selection
 * or the selected Pokemon's cached visual state changed. The shared shiny icon resource is then
 * swapped to ChimeraGuiIcons.chimeraIcon. The RETURN hook puts it back using the previous resource
 * and the flag kept between the two hooks. The getShiny() redirect lets suppressed chimeras take
 * the shiny branch.
 */
package com.zaltator.chimericshinies.mixin.client

import com.cobblemon.mod.common.client.CobblemonClient
import com.cobblemon.mod.common.client.gui.summary.Summary
import com.cobblemon.mod.common.pokemon.Pokemon
import com.zaltator.chimericshinies.ChimeraGuiIcons
import com.zaltator.chimericshinies.shouldShowSuppressedChimeraIcon
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_332
import net.minecraft.class_437
import org.spongepowered.asm.mixin.Final
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.Shadow
import org.spongepowered.asm.mixin.Unique
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.Redirect
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import java.util.UUID

@Mixin(value = [Summary::class], remap = false)
abstract class SummaryMixin : class_437 {

    /**
     * Final, so the list's contents are overwritten slot by slot rather than the list being
     * replaced.
     */
    @Shadow @Final private lateinit var party: ArrayList<Pokemon?>

    @Shadow private lateinit var selectedPokemon: Pokemon

    @Unique
    private var chimericshiniesPreviousSummaryIconResource: class_2960? = null

    @Unique
    private var chimericshiniesSummaryIconResourceSwapped: Boolean = false

    constructor() : super(class_2561.method_43473())

    @Shadow abstract fun updatePokemonInfo()

    /**
     * These four fields cache the selected Pokemon's last seen state for
     * selectedPokemonVisualStateChanged.
     */
    @Unique
    private var chimericshiniesLastSelectedUuid: UUID? = null

    @Unique
    private var chimericshiniesLastSelectedAspects: Set<String> = emptySet()

    @Unique
    private var chimericshiniesLastSelectedSuppressedIcon: Boolean = false

    @Unique
    private var chimericshiniesLastSelectedShiny: Boolean = false

    @Inject(
        method = ["render", "method_25394"],
        at = [At("HEAD")],
        remap = false,
        require = 0,
    )
    private fun syncSelectedPokemonFromLivePartyInjected(
        context: class_332,
        mouseX: Int,
        mouseY: Int,
        delta: Float,
        ci: CallbackInfo,
    ) {
        // Syncing runs first, so the icon swap checks the newly selected Pokemon.
        syncSelectedPokemonFromLiveParty(context, mouseX, mouseY, delta, ci)
        swapSummaryIconResourceForRender()
    }

    private fun syncSelectedPokemonFromLiveParty(
        context: class_332,
        mouseX: Int,
        mouseY: Int,
        delta: Float,
        ci: CallbackInfo,
    ) {
        val liveParty = CobblemonClient.storage.party
        // With an empty list nothing is synced, and the visual state check is skipped as well.
        if (party.isEmpty()) {
            return
        }

        val selectedUuid = selectedPokemon.uuid
        // The live party's position is tried first, so a moved Pokémon stays selected, then the
        // position in this screen's list; any index outside the synced slots falls back to the
        // first non-null slot.
        val selectedIndex = liveParty.getPosition(selectedUuid)
            .takeIf { it != -1 }
            ?: party.indexOfFirst { it?.uuid == selectedUuid }
        var changed = false

        // Only slots present in both lists are compared, so extra entries on either side are left
        // untouched.
        val slotCount = minOf(party.size, liveParty.slots.size)
        for (slot in 0 until slotCount) {
            val livePokemon: Pokemon? = liveParty.get(slot)
            // Identity comparison: a different Pokemon object with identical data still replaces
            // the slot and counts as a change.
            if (party[slot] !== livePokemon) {
                party[slot] = livePokemon
                changed = true
            }
        }

        // An index of -1 or one past the synced slots falls back to the first non-null slot.
        // Example: index 7 with slotCount 6 picks the first non-null entry.
        val liveSelectedPokemon = when (selectedIndex) {
            in 0 until slotCount -> party[selectedIndex]
            else -> party.firstOrNull { it != null }
        }

        // When every slot is null, the current selection is kept.
        if (liveSelectedPokemon != null && selectedPokemon !== liveSelectedPokemon) {
            selectedPokemon = liveSelectedPokemon
            changed = true
        }
        // This check runs even when something already changed, so the cached state is refreshed on
        // every render.
        if (selectedPokemonVisualStateChanged()) {
            changed = true
        }

        if (changed) {
            // Runs at most once per render, however many slots changed.
            updatePokemonInfo()
        }
    }

    @Unique
    private fun selectedPokemonVisualStateChanged(): Boolean {
        val uuid = selectedPokemon.uuid
        // The toSet() copy means later comparisons are made against a snapshot, not against the
        // same set object.
        val aspects = selectedPokemon.aspects.toSet()
        val suppressedIcon = selectedPokemon.shouldShowSuppressedChimeraIcon()
        val shiny = selectedPokemon.shiny
        // On the first call the cached UUID is null, so this reports a change and fills the cache.
        val changed =
            chimericshiniesLastSelectedUuid != uuid ||
                chimericshiniesLastSelectedAspects != aspects ||
                chimericshiniesLastSelectedSuppressedIcon != suppressedIcon ||
                chimericshiniesLastSelectedShiny != shiny
        if (changed) {
            chimericshiniesLastSelectedUuid = uuid
            chimericshiniesLastSelectedAspects = aspects
            chimericshiniesLastSelectedSuppressedIcon = suppressedIcon
            chimericshiniesLastSelectedShiny = shiny
        }
        return changed
    }

    @Redirect(
        method = ["render", "method_25394"],
        at = At(
            value = "INVOKE",
            target = "Lcom/cobblemon/mod/common/pokemon/Pokemon;getShiny()Z",
            remap = false,
        ),
        remap = false,
        require = 0,
    )
    private fun showShinyBranchForSuppressedChimerasRedirect(pokemon: Pokemon): Boolean =
        showShinyBranchForSuppressedChimeras(pokemon)

    /**
     * Suppressed chimeras take the same branch as shiny Pokemon, which lets the swapped icon
     * resource be drawn.
     */
    private fun showShinyBranchForSuppressedChimeras(pokemon: Pokemon): Boolean =
        pokemon.shiny || pokemon.shouldShowSuppressedChimeraIcon()

    @Unique
    private fun swapSummaryIconResourceForRender() {
        if (!selectedPokemon.shouldShowSuppressedChimeraIcon()) {
            return
        }
        val previous = SummaryIconResourceAccessor.`chimeric_shinies$getIconShinyResource`()
        // If the resource already holds the chimera icon, recording it as the previous value would
        // leave the chimera icon in place after restore, so the swap is skipped.
        if (previous == ChimeraGuiIcons.chimeraIcon) {
            return
        }
        chimericshiniesPreviousSummaryIconResource = previous
        chimericshiniesSummaryIconResourceSwapped = true
        SummaryIconResourceAccessor.`chimeric_shinies$setIconShinyResource`(
            ChimeraGuiIcons.chimeraIcon
        )
    }

    @Inject(
        method = ["render", "method_25394"],
        at = [At("RETURN")],
        remap = false,
        require = 0,
    )
    private fun restoreSummaryIconResourceAfterRender(
        context: class_332,
        mouseX: Int,
        mouseY: Int,
        delta: Float,
        ci: CallbackInfo,
    ) {
        // Only restores when this render swapped the resource, so other Pokemon's renders leave it
        // untouched.
        if (!chimericshiniesSummaryIconResourceSwapped) {
            return
        }
        // A null previous value is not written back, but the flag is still cleared.
        chimericshiniesPreviousSummaryIconResource?.let {
            SummaryIconResourceAccessor.`chimeric_shinies$setIconShinyResource`(it)
        }
        chimericshiniesPreviousSummaryIconResource = null
        chimericshiniesSummaryIconResourceSwapped = false
    }
}
