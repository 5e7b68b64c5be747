// Start of the stand-in game: sets the side Mixin applies to, then hands over to the game's
// console, loaded by the mixin class loader.
package standin.loader;

import java.util.Arrays;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        if (Arrays.asList(args).contains("--server")) {
            System.setProperty("standin.side", "server");
        }
        Class.forName("standin.game.Console", true, ClassLoader.getSystemClassLoader())
            .getMethod("main", String[].class)
            .invoke(null, (Object) args);
    }
}
