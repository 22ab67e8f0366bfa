// Stand-in for Fabric Loader's launch (Knot): a Java agent that boots Mixin and weaves classes of the system class loader.
package net.fabricmc.loader.impl.launch;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.MixinService;

import net.fabricmc.loader.impl.FabricLoaderImpl;

/**
 * Usage: {@code java -javaagent:<stubs jar> -cp <stubs jar>:<mixin, asm, gson>:<game and mod classes> Main}.
 * premain boots Mixin with {@link StandInMixinService}, adds the mixin configs named by every fabric.mod.json on the
 * class path, selects the client side and the DEFAULT phase, then installs a transformer that passes every class the
 * system class loader defines from then on through Mixin. Classes loaded before that are not woven, so this agent
 * never touches game classes. A weaving error halts the JVM (the JVM would otherwise swallow it).
 */
public final class FabricLaunchAgent {
    private static final String[] SKIPPED_PREFIXES = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.",
        "org.spongepowered.", "org.objectweb.", "com.google.",
        FabricLaunchAgent.class.getPackageName() + ".",
    };

    private FabricLaunchAgent() {
    }

    public static void premain(String args, Instrumentation inst) {
        try {
            boot(inst);
        } catch (Throwable t) {
            fail("Mixin launch failed", t);
        }
    }

    private static void boot(Instrumentation inst) throws ReflectiveOperationException {
        // Pick this launch's service and bootstrap over the ones the Mixin jar registers for other launchers.
        setDefaultProperty("mixin.bootstrapService", StandInMixinServiceBootstrap.class.getName());
        setDefaultProperty("mixin.service", StandInMixinService.class.getName());

        MixinBootstrap.init();
        IMixinService service = MixinService.getService();
        if (!(service instanceof StandInMixinService standIn)) {
            throw new IllegalStateException("Mixin chose the service " + service.getClass().getName()
                    + " (" + service.getName() + ") instead of " + StandInMixinService.class.getName());
        }

        List<String> configs = FabricLoaderImpl.INSTANCE.mixinConfigs();
        for (String config : configs) {
            Mixins.addConfiguration(config);
        }
        // Without a side, a config's "client" mixins are skipped.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        gotoPhase(MixinEnvironment.Phase.INIT);
        gotoPhase(MixinEnvironment.Phase.DEFAULT);

        IMixinTransformerFactory factory = standIn.transformerFactory();
        if (factory == null) {
            throw new IllegalStateException("Mixin offered no transformer factory during bootstrap");
        }
        IMixinTransformer transformer = factory.createTransformer();

        for (Class<?> loaded : inst.getAllLoadedClasses()) {
            standIn.markLoaded(loaded.getName());
        }
        inst.addTransformer(new WeavingTransformer(standIn, transformer), false);
        System.err.println("[FabricLaunchAgent] Mixin " + MixinBootstrap.VERSION + " ready, configs " + configs);
    }

    private static void setDefaultProperty(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }

    private static void gotoPhase(MixinEnvironment.Phase phase) throws ReflectiveOperationException {
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        try {
            gotoPhase.invoke(null, phase);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Mixin could not enter phase " + phase, e.getCause());
        }
    }

    static boolean isSkipped(String name) {
        for (String prefix : SKIPPED_PREFIXES) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** Prints the error to stderr and stops the JVM at once. */
    static void fail(String message, Throwable t) {
        System.err.println("[FabricLaunchAgent] " + message);
        t.printStackTrace(System.err);
        System.err.flush();
        Runtime.getRuntime().halt(1);
    }

    /** Passes each class the system class loader defines through Mixin. */
    private static final class WeavingTransformer implements ClassFileTransformer {
        private final StandInMixinService service;
        private final IMixinTransformer transformer;

        WeavingTransformer(StandInMixinService service, IMixinTransformer transformer) {
            this.service = service;
            this.transformer = transformer;
        }

        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                ProtectionDomain protectionDomain, byte[] classfileBuffer) {
            // Classes of other loaders, and redefinitions, pass unwoven here; Knot weaves every
            // class its own loader defines.
            if (className == null || classBeingRedefined != null || loader != ClassLoader.getSystemClassLoader()) {
                return null;
            }
            String name = className.replace('/', '.');
            if (isSkipped(name)) {
                return null;
            }
            try {
                byte[] woven = transformer.transformClassBytes(name, name, classfileBuffer);
                return woven == classfileBuffer ? null : woven;
            } catch (Throwable t) {
                fail("Mixin failed to weave " + name, t);
                return null;
            } finally {
                service.markLoaded(name);
            }
        }
    }
}
