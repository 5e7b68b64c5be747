// The stand-in game's console: reads the player's lines from standard input and prints what the
// player would see.
package standin.game

object Console {
    @JvmStatic
    fun main(args: Array<String>) {
        val game = Game(Settings.parse(args), echo = ::println)
        game.start()
        println("Ready. Chat commands start with /; type help for the other actions, quit to leave.")
        while (true) {
            val line = readLine() ?: break
            if (line.trim() == "quit") break
            if (line.isNotBlank()) game.input(line)
        }
    }
}

/** Where the host's lines go; the game collects them per input. */
object Output {
    var sink: (String) -> Unit = ::println

    fun line(text: String) = text.split('\n').forEach { sink(it) }
}
