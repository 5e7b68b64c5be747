/*
 * Mixin into Pokemon that redirects the read of the shiny field inside one send-out animation
 * lambda. Pokémon that shouldSuppressShinySendOutEffect flags read as not shiny there.
 */
package com.zaltator.chimericshinies.mixin;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.zaltator.chimericshinies.ChimeraDataKt;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = Pokemon.class, remap = false)
abstract class PokemonSendOutMixin {
    @Redirect(
        method = "sendOutWithAnimation$lambda$1$0$3",
        at = @At(
            value = "FIELD",
            target = "Lcom/cobblemon/mod/common/pokemon/Pokemon;shiny:Z",
            opcode = Opcodes.GETFIELD,
            remap = false
        )
    )
    private static boolean chimericshinies$hideSuppressedShinySendOutRing(Pokemon pokemon) {
        // Suppression is checked first. A suppressed Pokémon reads false in this lambda even when
        // its stored flag is true.
        if (ChimeraDataKt.shouldSuppressShinySendOutEffect(pokemon)) {
            return false;
        }

        // Otherwise the accessor returns the raw field value, so Pokémon that are not suppressed
        // keep their real shiny state.
        return ((PokemonAccessor) pokemon).chimericshinies$getRawShiny();
    }
}
