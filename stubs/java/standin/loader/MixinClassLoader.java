// Stand-in for Fabric Loader's class loading: the system class loader that defines the mod and
// the stand-in host itself and passes every class through Sponge Mixin, as the real loader does.
package standin.loader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinClassLoader extends ClassLoader {
    static {
        ClassLoader.registerAsParallelCapable();
    }

    /** Left to the parent: the JDK, Mixin and ASM, this loader's own package and the test runner. */
    private static final String[] PARENT_PACKAGES = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.xml.", "org.w3c.",
        "org.spongepowered.", "org.objectweb.asm.", "standin.loader.",
        "org.apache.maven.surefire.", "org.junit.", "org.opentest4j.", "org.apiguardian.",
    };
    private static final Pattern MIXINS = Pattern.compile("\"mixins\"\\s*:\\s*\\[([^\\]]*)]");
    private static final Pattern QUOTED = Pattern.compile("\"([^\"]+)\"");

    private volatile IMixinTransformer transformer;
    private boolean starting;

    public MixinClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT_PACKAGES) {
            if (name.startsWith(prefix)) {
                return super.loadClass(name, resolve);
            }
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes = readClass(name);
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                bytes = transform(name, bytes);
                int dot = name.lastIndexOf('.');
                if (dot > 0 && getDefinedPackage(name.substring(0, dot)) == null) {
                    definePackage(name.substring(0, dot), null, null, null, null, null, null, null);
                }
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    /** The untransformed bytes of a class, read from the class path. */
    static byte[] readClass(String name) {
        try (InputStream in = ClassLoader.getSystemClassLoader().getParent()
            .getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    private byte[] transform(String name, byte[] bytes) {
        if (transformer == null && !starting) {
            starting = true;
            startMixin();
        }
        return transformer == null ? bytes : transformer.transformClassBytes(name, name, bytes);
    }

    /** Starts Mixin on the first class defined, with the mixin configs every fabric.mod.json names. */
    private void startMixin() {
        MixinBootstrap.init();
        boolean server = "server".equals(System.getProperty("standin.side", "client"));
        MixinEnvironment.getDefaultEnvironment()
            .setSide(server ? MixinEnvironment.Side.SERVER : MixinEnvironment.Side.CLIENT);
        try {
            for (URL url : Collections.list(getParent().getResources("fabric.mod.json"))) {
                try (InputStream in = url.openStream()) {
                    // Only the quoted strings inside the mixins array are taken, by a text match
                    // rather than as JSON. Fabric Loader also accepts entries written as objects
                    // with a config and an environment, and applies each such config only on its
                    // side.
                    Matcher list = MIXINS.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    if (list.find()) {
                        Matcher config = QUOTED.matcher(list.group(1));
                        while (config.find()) {
                            Mixins.addConfiguration(config.group(1));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read fabric.mod.json", e);
        }
        StandInMixinService.enterDefaultPhase();
        transformer = StandInMixinService.createTransformer();
    }
}
