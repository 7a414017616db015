// Stand-in for Forge's FMLLoader (Forge is not served here).
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

// A classpath root (folder or jar) holding a META-INF/mods.toml is an installed mod file.
public final class FMLLoader {
    private static final String MODS_TOML = "META-INF/mods.toml";
    private static final String MOD_DESC = "Lnet/minecraftforge/fml/common/Mod;";
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]*)\"");
    private static LoadingModList modList;
    private static boolean modsLoaded;

    private FMLLoader() {}

    public static synchronized LoadingModList getLoadingModList() {
        if (modList == null) {
            Map<String, URL> mods = new LinkedHashMap<>();
            for (URL toml : modsTomls()) {
                String section = "";
                for (String line : read(toml).split("\\R")) {
                    line = line.trim();
                    if (line.startsWith("[")) section = line;
                    Matcher m = MOD_ID.matcher(line);
                    if (section.equals("[[mods]]") && m.lookingAt()) mods.putIfAbsent(m.group(1), toml);
                }
            }
            modList = new LoadingModList(Collections.unmodifiableMap(mods));
        }
        return modList;
    }

    /** Constructs every {@code @Mod} class of the mod files, once per JVM. */
    public static synchronized void loadMods() {
        if (modsLoaded) return;
        modsLoaded = true;
        TreeSet<String> modClasses = new TreeSet<>();
        try {
            for (URL toml : modsTomls()) {
                if (toml.getProtocol().equals("jar")) {
                    URL jar = ((JarURLConnection) toml.openConnection()).getJarFileURL();
                    try (JarFile file = new JarFile(Paths.get(jar.toURI()).toFile())) {
                        for (JarEntry e : Collections.list(file.entries())) {
                            if (!e.getName().endsWith(".class")) continue;
                            try (InputStream in = file.getInputStream(e)) {
                                addIfMod(in.readAllBytes(), modClasses);
                            }
                        }
                    }
                } else {
                    Path root = Paths.get(toml.toURI()).getParent().getParent();
                    try (Stream<Path> files = Files.walk(root)) {
                        for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                            addIfMod(Files.readAllBytes(p), modClasses);
                        }
                    }
                }
            }
            for (String name : modClasses) {
                Class.forName(name, true, ClassLoader.getSystemClassLoader()).getConstructor().newInstance();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Failed to load mods", e);
        }
    }

    private static void addIfMod(byte[] bytes, TreeSet<String> modClasses) {
        ClassReader reader = new ClassReader(bytes);
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (MOD_DESC.equals(descriptor)) modClasses.add(reader.getClassName().replace('/', '.'));
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    private static List<URL> modsTomls() {
        try {
            return new ArrayList<>(Collections.list(ClassLoader.getSystemClassLoader().getResources(MODS_TOML)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String read(URL url) {
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
