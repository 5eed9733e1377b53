// Stand-in for Minecraft 1.21.1's Blocks: the vanilla blocks listed in host/blocks.txt, registered into BuiltInRegistries.BLOCK.
package net.minecraft.world.level.block;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class Blocks {
    static {
        load();
    }

    public static final Block AIR = get("air");
    public static final Block STONE = get("stone");
    public static final Block GRASS_BLOCK = get("grass_block");
    public static final Block DIRT = get("dirt");
    public static final Block BEDROCK = get("bedrock");
    public static final Block WATER = get("water");
    public static final Block LAVA = get("lava");
    public static final Block NETHERRACK = get("netherrack");
    public static final Block END_STONE = get("end_stone");
    public static final Block AMETHYST_BLOCK = get("amethyst_block");
    public static final Block BLACK_CONCRETE = get("black_concrete");
    public static final Block CHAIN = get("chain");
    public static final Block CHISELED_POLISHED_BLACKSTONE = get("chiseled_polished_blackstone");
    public static final Block CHISELED_QUARTZ_BLOCK = get("chiseled_quartz_block");
    public static final Block CHISELED_SANDSTONE = get("chiseled_sandstone");
    public static final Block CRYING_OBSIDIAN = get("crying_obsidian");
    public static final Block CUT_SANDSTONE = get("cut_sandstone");
    public static final Block CUT_SANDSTONE_SLAB = get("cut_sandstone_slab");
    public static final Block GILDED_BLACKSTONE = get("gilded_blackstone");
    public static final Block LANTERN = get("lantern");
    public static final Block POLISHED_BLACKSTONE_BRICKS = get("polished_blackstone_bricks");
    public static final Block QUARTZ_BRICKS = get("quartz_bricks");
    public static final Block QUARTZ_PILLAR = get("quartz_pillar");
    public static final Block QUARTZ_SLAB = get("quartz_slab");
    public static final Block RED_NETHER_BRICKS = get("red_nether_bricks");
    public static final Block RED_NETHER_BRICK_STAIRS = get("red_nether_brick_stairs");
    public static final Block RED_WALL_BANNER = get("red_wall_banner");
    public static final Block SANDSTONE = get("sandstone");
    public static final Block SANDSTONE_STAIRS = get("sandstone_stairs");
    public static final Block SANDSTONE_WALL = get("sandstone_wall");
    public static final Block SEA_LANTERN = get("sea_lantern");
    public static final Block SMOOTH_QUARTZ = get("smooth_quartz");
    public static final Block SMOOTH_SANDSTONE = get("smooth_sandstone");
    public static final Block SOUL_LANTERN = get("soul_lantern");

    private static Block get(String path) {
        return BuiltInRegistries.BLOCK.get(ResourceLocation.withDefaultNamespace(path));
    }

    /**
     * Builds every block from host/blocks.txt when the class loads, one line per block giving its
     * id and then its flags; Minecraft constructs each block in code with its own settings.
     */
    private static void load() {
        try (InputStream in = Blocks.class.getClassLoader().getResourceAsStream("host/blocks.txt")) {
            if (in == null) {
                throw new IllegalStateException("host/blocks.txt is missing from the classpath");
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] parts = line.split("\\s+");
                List<String> flags = Arrays.asList(parts).subList(1, parts.length);
                // Every block starts at strength 1.5 and resistance 6, whatever it is, and
                // lanterns, slabs, walls and the like stay plain Block objects here, unlike in
                // Minecraft.
                BlockBehaviour.Properties properties = BlockBehaviour.Properties.of().strength(1.5F, 6.0F);
                String stairsBase = null;
                for (String flag : flags) {
                    switch (flag) {
                        case "air" -> properties.air();
                        case "nocollision" -> properties.noCollission();
                        case "noocclusion" -> properties.noOcclusion();
                        case "replaceable" -> properties.replaceable();
                        case "unbreakable" -> properties.strength(-1.0F, 3600000.0F);
                        default -> {
                            if (flag.startsWith("stairs:")) stairsBase = flag.substring(7);
                        }
                    }
                }
                if (flags.contains("air")) properties.strength(0.0F);
                Block block = stairsBase == null ? new Block(properties)
                        : new StairBlock(get(stairsBase).defaultBlockState(), properties);
                Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.parse(parts[0]), block);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
