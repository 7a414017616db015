// Stand-in for the Mixin start-up that Forge's launcher does (Forge is not served here).
package net.minecraftforge.fml.loading.mixin;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.jar.Manifest;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

// Java agent: starts Mixin, adds the configs named by MixinConfigs manifest attributes and passes
// every net/minecraft/ class through Mixin's transformer. The argument is the side: server or client.
public final class MixinAgent {
    private MixinAgent() {}

    /**
     * Forge starts Mixin through its launcher's plugin, not through a Java agent.
     */
    public static void premain(String side, Instrumentation inst) throws Exception {
        Configurator.setRootLevel(Level.INFO);
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment()
                .setSide("server".equals(side) ? MixinEnvironment.Side.SERVER : MixinEnvironment.Side.CLIENT);
        for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("META-INF/MANIFEST.MF"))) {
            try (InputStream in = url.openStream()) {
                String configs = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                for (String config : configs == null ? new String[0] : configs.split(",")) {
                    if (!config.isBlank()) Mixins.addConfiguration(config.trim());
                }
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        IMixinTransformer transformer = StandInMixinService.transformer;
        if (transformer == null) throw new IllegalStateException("Mixin offered no transformer factory");
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                    ProtectionDomain domain, byte[] bytes) {
                // Only net/minecraft/ classes reach Mixin here, while Forge's launcher offers mod
                // classes to it as well.
                if (className == null || !className.startsWith("net/minecraft/")) return null;
                try {
                    String name = className.replace('/', '.');
                    byte[] out = transformer.transformClassBytes(name, name, bytes);
                    return out == bytes ? null : out;
                } catch (Throwable t) {
                    System.err.println("[MixinAgent] Failed to transform " + className);
                    t.printStackTrace();
                    return null;
                }
            }
        });
    }
}
