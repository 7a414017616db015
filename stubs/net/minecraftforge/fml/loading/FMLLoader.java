// Stand-in for Forge's FMLLoader (Forge is not served here).
package net.minecraftforge.fml.loading;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.jar.*;
import java.util.regex.*;
import java.util.stream.Stream;

import org.objectweb.asm.*;

// A classpath root (folder or jar) holding a META-INF/mods.toml is an installed mod file.
public final class FMLLoader {
    private static LoadingModList modList;
    private static boolean modsLoaded;

    private FMLLoader() {}

    public static synchronized LoadingModList getLoadingModList() {
        if (modList == null) {
            Map<String, URL> mods = new LinkedHashMap<>();
            // Only a double-quoted modId on one line inside a [[mods]] table is found, while Forge
            // parses the file as TOML.
            Pattern modId = Pattern.compile("\\s*modId\\s*=\\s*\"([^\"]*)\".*");
            try {
                // Forge finds mod files in its mods folder through mod locators; here only the
                // classpath is searched.
                for (URL toml : modsTomls()) {
                    boolean inMods = false; // only [[mods]] entries, not their dependencies
                    for (String line : new String(read(toml.openStream()), StandardCharsets.UTF_8).split("\\R")) {
                        if (line.trim().startsWith("[")) inMods = line.trim().equals("[[mods]]");
                        Matcher m = modId.matcher(line);
                        if (inMods && m.matches()) mods.putIfAbsent(m.group(1), toml);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            modList = new LoadingModList(mods);
        }
        return modList;
    }

    /** Constructs every {@code @Mod} class of the mod files, once per JVM. */
    public static synchronized void loadMods() {
        if (modsLoaded) return;
        modsLoaded = true;
        try {
            Set<String> mods = new TreeSet<>();
            for (URL toml : modsTomls()) {
                if (toml.getProtocol().equals("jar")) {
                    URL jar = ((JarURLConnection) toml.openConnection()).getJarFileURL();
                    try (JarFile file = new JarFile(new File(jar.toURI()))) {
                        for (JarEntry e : Collections.list(file.entries())) {
                            if (e.getName().endsWith(".class")) addIfMod(file.getInputStream(e), mods);
                        }
                    }
                } else {
                    try (Stream<Path> files = Files.walk(Paths.get(toml.toURI()).getParent().getParent())) {
                        for (Path p : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                            addIfMod(Files.newInputStream(p), mods);
                        }
                    }
                }
            }
            // Construction follows class-name order, while Forge orders mod loading by declared
            // dependencies.
            for (String name : mods) {
                Class.forName(name, true, ClassLoader.getSystemClassLoader()).getConstructor().newInstance();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Failed to load mods", e);
        }
    }

    private static void addIfMod(InputStream in, Set<String> mods) throws IOException {
        ClassReader reader = new ClassReader(read(in));
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                if (desc.equals("Lnet/minecraftforge/fml/common/Mod;")) {
                    mods.add(reader.getClassName().replace('/', '.'));
                }
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    private static byte[] read(InputStream in) throws IOException { try (in) { return in.readAllBytes(); } }

    private static List<URL> modsTomls() throws IOException {
        return Collections.list(ClassLoader.getSystemClassLoader().getResources("META-INF/mods.toml"));
    }
}
