// Stand-in for FML's ModLoader: finds the mods on the classpath, constructs them and fires their registration events.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.logging.LogUtils;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;

public final class ModLoader {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD_DESC = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER_DESC = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    private static final List<ModContainer> MODS = new ArrayList<>();
    private static final Set<String> SETTING_MODS = new LinkedHashSet<>();

    private ModLoader() {
    }

    public static List<ModContainer> getMods() {
        return MODS;
    }

    /** Posts the event on every loaded mod's bus, in load order. */
    public static <T extends net.neoforged.bus.api.Event & IModBusEvent> void postEvent(T event) {
        for (ModContainer mod : MODS) {
            mod.getEventBus().post(event);
        }
    }

    /**
     * Reads every mods.toml, scans the classpath for @Mod and @EventBusSubscriber classes, constructs each mod
     * with its own mod bus, registers its subscribers, loads the CLIENT and COMMON configs, then fires
     * RegisterEvent for every registry, RegisterPayloadHandlersEvent and BuildCreativeModeTabContentsEvent.
     */
    public static void loadMods(Dist dist) {
        if (!MODS.isEmpty()) {
            throw new IllegalStateException("Mods are already loaded");
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<String> modIds = readModIds(loader);
        LOGGER.info("Loading mods {} (with {})", modIds, ModList.get().getModIds());

        ScanResult scan = scanClasspath();
        // Present host mods (host/mods.txt and the host.mods setting) with a @Mod class are constructed first (the mod orders itself AFTER them).
        for (String hostMod : List.copyOf(ModList.get().getModIds())) {
            if (!modIds.contains(hostMod) && scan.modClasses.containsKey(hostMod)) {
                ModContainer container = new ModContainer(hostMod, BusBuilder.builder().markerType(IModBusEvent.class).allowPerPhasePost().build());
                MODS.add(container);
                // Unlike FML, host mods get no @EventBusSubscriber registration; only ids read
                // from mods.toml reach the subscriber loop below.
                construct(loader, scan.modClasses.get(hostMod), container, dist);
            }
        }
        for (String modId : modIds) {
            String modClass = scan.modClasses.get(modId);
            if (modClass == null) {
                LOGGER.info("Mod {} has no @Mod class on the classpath; only its id is loaded", modId);
                continue;
            }
            IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).allowPerPhasePost().build();
            ModContainer container = new ModContainer(modId, modBus);
            MODS.add(container);
            construct(loader, modClass, container, dist);
            for (Map.Entry<String, ScannedSubscriber> entry : scan.subscribers.entrySet()) {
                ScannedSubscriber subscriber = entry.getValue();
                // A subscriber without modid goes to the sole mod only when one mod id was read;
                // with several it matches none and is skipped, whereas FML gives it to the mod
                // whose file holds the class.
                String owner = subscriber.modId.isEmpty() && modIds.size() == 1 ? modId : subscriber.modId;
                if (!owner.equals(modId) || !subscriber.dists.contains(dist)) {
                    continue;
                }
                IEventBus bus = subscriber.modBus ? modBus : NeoForge.EVENT_BUS;
                try {
                    bus.register(Class.forName(entry.getKey(), true, loader));
                } catch (ClassNotFoundException exception) {
                    throw new IllegalStateException("Cannot load event subscriber " + entry.getKey(), exception);
                }
                LOGGER.info("Registered {} on the {} bus for {}", entry.getKey(), subscriber.modBus ? "mod" : "game", modId);
            }
        }

        // CLIENT configs load here on either dist, while FML loads them only on the client; SERVER
        // and STARTUP configs are never loaded by this method.
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());

        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            for (ModContainer mod : MODS) {
                mod.getEventBus().post(new RegisterEvent(registry));
            }
        }
        for (ModContainer mod : MODS) {
            RegisterPayloadHandlersEvent event = mod.getEventBus().post(new RegisterPayloadHandlersEvent());
            for (PayloadRegistrar registrar : event.getRegistrars()) {
                LOGGER.info("{}: {} payloads registered under version \"{}\"", mod.getModId(),
                        registrar.getRegisteredCount(), registrar.getVersion());
            }
        }
        // Only keys declared as static fields of CreativeModeTabs get the event, so tabs a mod
        // registers are never filled; NeoForge fires it for every registered tab when its contents
        // are built.
        for (ResourceKey<CreativeModeTab> tab : creativeTabKeys()) {
            for (ModContainer mod : MODS) {
                BuildCreativeModeTabContentsEvent event = mod.getEventBus().post(new BuildCreativeModeTabContentsEvent(tab));
                if (!event.getEntries().isEmpty()) {
                    LOGGER.info("Creative tab {}: {} added {}", tab.location(), mod.getModId(), event.getEntries().stream()
                            .map(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem())).toList());
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<ResourceKey<CreativeModeTab>> creativeTabKeys() {
        List<ResourceKey<CreativeModeTab>> keys = new ArrayList<>();
        for (Field field : CreativeModeTabs.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == ResourceKey.class) {
                try {
                    field.setAccessible(true);
                    keys.add((ResourceKey<CreativeModeTab>) field.get(null));
                } catch (IllegalAccessException exception) {
                    throw new IllegalStateException(exception);
                }
            }
        }
        return keys;
    }

    private static void construct(ClassLoader loader, String className, ModContainer container, Dist dist) {
        try {
            Class<?> modClass = Class.forName(className, true, loader);
            // Takes the first declared constructor of any visibility; FML instead requires exactly
            // one public constructor and fails otherwise.
            Constructor<?> constructor = modClass.getDeclaredConstructors()[0];
            Object[] args = Arrays.stream(constructor.getParameterTypes()).map(type -> {
                if (type == IEventBus.class) {
                    return container.getEventBus();
                } else if (type == ModContainer.class) {
                    return container;
                } else if (type == Dist.class) {
                    return dist;
                }
                throw new IllegalStateException("Mod constructor of " + className + " takes an unsupported " + type.getName());
            }).toArray();
            constructor.setAccessible(true);
            constructor.newInstance(args);
        } catch (ReflectiveOperationException exception) {
            Throwable cause = exception.getCause() != null ? exception.getCause() : exception;
            throw new IllegalStateException("Failed to construct mod " + container.getModId(), cause);
        }
    }

    /** The mods of every mods.toml on the classpath, checking their required dependencies, plus the host mods listed in host/mods.txt. */
    private static List<String> readModIds(ClassLoader loader) {
        Set<String> ids = new LinkedHashSet<>();
        List<String[]> required = new ArrayList<>();
        try {
            for (URL url : Collections.list(loader.getResources(MODS_TOML))) {
                try (InputStream in = url.openStream()) {
                    Config toml = new TomlParser().parse(in);
                    List<Config> mods = toml.getOrElse("mods", List.of());
                    for (Config mod : mods) {
                        String modId = mod.get("modId");
                        ids.add(modId);
                        List<Config> dependencies = toml.getOrElse(List.of("dependencies", modId), List.of());
                        for (Config dependency : dependencies) {
                            if ("required".equals(dependency.getOrElse("type", "required"))) {
                                required.add(new String[] {modId, dependency.get("modId")});
                            }
                        }
                    }
                }
            }
            Set<String> present = new LinkedHashSet<>(List.of("minecraft", "neoforge"));
            for (URL url : Collections.list(loader.getResources("host/mods.txt"))) {
                try (InputStream in = url.openStream()) {
                    new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().map(String::strip)
                            .filter(line -> !line.isEmpty() && !line.startsWith("#")).forEach(present::add);
                }
            }
            present.addAll(ids);
            for (String[] dependency : required) {
                if (!present.contains(dependency[1])) {
                    throw new IllegalStateException("Mod " + dependency[0] + " requires " + dependency[1] + ", which is not installed");
                }
            }
            present.forEach(ModList.get()::add);
            applyHostModsSetting();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return new ArrayList<>(ids);
    }

    /**
     * The host setting: the system property host.mods (comma separated ids, e.g. "stextras,ftbquests") makes those
     * host mods present in ModList as if installed. Read at load and again at each boot, so a later boot can change it.
     */
    public static void applyHostModsSetting() {
        SETTING_MODS.forEach(ModList.get()::remove);
        SETTING_MODS.clear();
        for (String id : System.getProperty("host.mods", "").split(",")) {
            if (!id.isBlank() && ModList.get().add(id.strip())) {
                SETTING_MODS.add(id.strip());
            }
        }
    }

    /** Scans the class files of every classpath folder (and of every jar holding a mods.toml) without loading them. */
    private static ScanResult scanClasspath() {
        ScanResult result = new ScanResult();
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
            Path root = Path.of(entry);
            if (Files.isDirectory(root)) {
                scanTree(root, result);
            } else if (entry.endsWith(".jar") && Files.isRegularFile(root)) {
                try (FileSystem jar = FileSystems.newFileSystem(root)) {
                    if (Files.exists(jar.getPath(MODS_TOML))) {
                        scanTree(jar.getPath("/"), result);
                    }
                } catch (IOException exception) {
                    throw new UncheckedIOException(exception);
                }
            }
        }
        return result;
    }

    private static void scanTree(Path root, ScanResult result) {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(path -> path.toString().endsWith(".class"))::iterator) {
                scanClass(Files.readAllBytes(file), result);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static void scanClass(byte[] bytes, ScanResult result) {
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            private String className;

            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                className = name.replace('/', '.');
            }

            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (MOD_DESC.equals(descriptor)) {
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String name, Object value) {
                            if ("value".equals(name)) {
                                result.modClasses.put((String) value, className);
                            }
                        }
                    };
                }
                if (SUBSCRIBER_DESC.equals(descriptor)) {
                    ScannedSubscriber subscriber = new ScannedSubscriber();
                    result.subscribers.put(className, subscriber);
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String name, Object value) {
                            if ("modid".equals(name)) {
                                subscriber.modId = (String) value;
                            }
                        }

                        @Override
                        public void visitEnum(String name, String descriptor, String value) {
                            if ("bus".equals(name)) {
                                subscriber.modBus = "MOD".equals(value);
                            }
                        }

                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            if (!"value".equals(name)) {
                                return null;
                            }
                            subscriber.dists.clear();
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visitEnum(String name, String descriptor, String value) {
                                    subscriber.dists.add(Dist.valueOf(value));
                                }
                            };
                        }
                    };
                }
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    private static final class ScanResult {
        final Map<String, String> modClasses = new LinkedHashMap<>();
        final Map<String, ScannedSubscriber> subscribers = new LinkedHashMap<>();
    }

    private static final class ScannedSubscriber {
        String modId = "";
        boolean modBus;
        final Set<Dist> dists = new LinkedHashSet<>(List.of(Dist.CLIENT, Dist.DEDICATED_SERVER));
    }
}
