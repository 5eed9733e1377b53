// Stand-in for the mixin part of NeoForge's loader: a java agent applying the mods' mixin configs with the real Mixin library.
package net.neoforged.fml.loading.mixin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {
    /** Target class name (dotted) -> mixin class names applied to it. */
    public static final Map<String, Set<String>> APPLIED = new ConcurrentHashMap<>();
    /** Every mixin class name applied to some target. */
    public static final Set<String> APPLIED_MIXINS = ConcurrentHashMap.newKeySet();
    /** Injector handlers merged into a target but called from none of its methods (an injection with require = 0 that found no target). */
    public static final List<String> SKIPPED = Collections.synchronizedList(new ArrayList<>());
    /** Mixin apply errors (a failed class still loads, unchanged, so these are the only trace). */
    public static final List<String> ERRORS = Collections.synchronizedList(new ArrayList<>());
    public static final List<String> CONFIGS = new ArrayList<>();
    private static final String[] IGNORED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
            "org/objectweb/", "org/slf4j/", "net/neoforged/fml/loading/mixin/"};
    private static final String MIXIN_MERGED = "Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;";
    private static boolean started;

    private MixinAgent() {}

    public static void premain(String args, Instrumentation inst) throws Exception {
        if (started) return;
        started = true;
        MixinBootstrap.init();
        CONFIGS.addAll(configNames());
        for (String config : CONFIGS) Mixins.addConfiguration(config);
        // The side is fixed to CLIENT whatever process loads this agent, whereas NeoForge's loader
        // sets Mixin's side from the distribution it launched, so a config's server-only mixin
        // list is never applied here.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = AgentMixinService.transformer();
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader == null || name == null || redefined != null || ignored(name)) return null;
                return MixinAgent.transform(transformer, name.replace('/', '.'), bytes);
            }
        });
        System.err.println("[mixin-agent] applying " + CONFIGS);
    }

    static byte[] transform(IMixinTransformer transformer, String name, byte[] bytes) {
        int errors = ERRORS.size();
        try {
            byte[] result = transformer.transformClassBytes(name, name, bytes);
            if (result == bytes || Arrays.equals(result, bytes)) return null;
            if (ERRORS.size() == errors) record(name, result);
            return result;
        } catch (Throwable t) {
            error("failed to apply mixins to " + name + ": " + t, t);
            return null;
        }
    }

    /**
     * Mixin marks every member it merges into a target with @MixinMerged(mixin = "<mixin class>"); an injector
     * handler (renamed prefix$xxx000$...) that no method of the target calls was skipped.
     */
    private static void record(String target, byte[] result) {
        ClassNode node = new ClassNode();
        new ClassReader(result).accept(node, 0);
        Set<String> called = new java.util.HashSet<>();
        for (MethodNode method : node.methods) {
            for (var insn : method.instructions) {
                if (insn instanceof MethodInsnNode call && call.owner.equals(node.name)) called.add(call.name + call.desc);
            }
        }
        for (MethodNode method : node.methods) {
            for (List<AnnotationNode> annotations : Arrays.asList(method.visibleAnnotations, method.invisibleAnnotations)) {
                if (annotations == null) continue;
                for (AnnotationNode annotation : annotations) {
                    if (!annotation.desc.equals(MIXIN_MERGED) || annotation.values == null) continue;
                    String mixin = (String) annotation.values.get(annotation.values.indexOf("mixin") + 1);
                    APPLIED.computeIfAbsent(target, k -> ConcurrentHashMap.newKeySet()).add(mixin);
                    APPLIED_MIXINS.add(mixin);
                    if (method.name.matches("[a-z]+\\$[a-z]{3}\\d{3}\\$.*") && !called.contains(method.name + method.desc)) {
                        SKIPPED.add(mixin + " handler " + method.name + " in " + target);
                    }
                }
            }
        }
    }

    static void error(String message, Throwable t) {
        ERRORS.add(message);
        System.err.println("[mixin-agent] ERROR " + message);
        if (t != null) t.printStackTrace();
    }

    private static boolean ignored(String name) {
        for (String prefix : IGNORED) if (name.startsWith(prefix)) return true;
        return false;
    }

    /** The system property tensura.mixin.config (comma separated) or every [[mixins]] config of the mods.toml files. */
    static List<String> configNames() throws Exception {
        String override = System.getProperty("tensura.mixin.config");
        if (override != null) return List.of(override.split(","));
        Set<String> names = new LinkedHashSet<>();
        var urls = ClassLoader.getSystemClassLoader().getResources("META-INF/neoforge.mods.toml");
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            // Each neoforge.mods.toml is scanned line by line rather than parsed as TOML as
            // NeoForge's loader does. A config is found only when its config key and quoted value
            // sit on one line inside a [[mixins]] table. The name taken is the text between that
            // line's first and last double quote.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                boolean inMixins = false;
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.strip();
                    if (line.startsWith("[")) inMixins = line.equals("[[mixins]]");
                    else if (inMixins && line.startsWith("config") && line.contains("\"")) {
                        names.add(line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')));
                    }
                }
            }
        }
        return new ArrayList<>(names);
    }
}
