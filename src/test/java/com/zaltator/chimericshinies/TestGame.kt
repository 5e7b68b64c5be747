package com.zaltator.chimericshinies

import standin.game.Game
import standin.game.Settings
import java.nio.file.Files
import java.nio.file.Path

/** Starts the stand-in game in a fresh game folder, as a player would with ./play. */
fun startGame(
    client: Boolean = true,
    mods: Set<String> = emptySet(),
    opLevel: Int = 4,
    gameDir: Path = Files.createTempDirectory("game"),
): Game = Game(Settings(gameDir, client, mods, opLevel)).apply { start() }

/** Runs the lines and returns everything they printed. */
fun Game.play(vararg lines: String): List<String> = lines.flatMap { input(it) }
