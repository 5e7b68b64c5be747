/*
 * Extension that lets a built literal command tree register itself on the given Brigadier
 * dispatcher.
 */
package com.cobblemon.mdks.fabric

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import net.minecraft.class_2168

fun LiteralArgumentBuilder<class_2168>.register(dispatcher: CommandDispatcher<class_2168>) {
    dispatcher.register(this)
}
