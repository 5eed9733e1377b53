// Stand-in for Minecraft 1.21.1's Items: the vanilla items listed in host/items.txt, registered into BuiltInRegistries.ITEM.
package net.minecraft.world.item;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class Items {
    static {
        load();
    }

    public static final Item AIR = get("air");
    public static final Item AMETHYST_SHARD = get("amethyst_shard");
    public static final Item APPLE = get("apple");
    public static final Item ENCHANTED_BOOK = get("enchanted_book");
    public static final Item EXPERIENCE_BOTTLE = get("experience_bottle");
    public static final Item GOLDEN_HELMET = get("golden_helmet");
    public static final Item GOLDEN_SWORD = get("golden_sword");
    public static final Item GOLD_NUGGET = get("gold_nugget");
    public static final Item IRON_SWORD = get("iron_sword");
    public static final Item LAPIS_LAZULI = get("lapis_lazuli");
    public static final Item NAME_TAG = get("name_tag");
    public static final Item NETHER_STAR = get("nether_star");
    public static final Item PAPER = get("paper");
    public static final Item TOTEM_OF_UNDYING = get("totem_of_undying");
    public static final Item WRITABLE_BOOK = get("writable_book");

    private static Item get(String path) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(path));
    }

    private static void load() {
        try (InputStream in = Items.class.getClassLoader().getResourceAsStream("host/items.txt")) {
            if (in == null) {
                throw new IllegalStateException("host/items.txt is missing from the classpath");
            }
            Blocks.AIR.defaultBlockState();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] parts = line.split("\\s+");
                Item.Properties properties = new Item.Properties();
                for (int i = 1; i < parts.length; i++) {
                    String[] flag = parts[i].split(":", 2);
                    switch (flag[0]) {
                        case "stack" -> properties.stacksTo(Integer.parseInt(flag[1]));
                        case "rarity" -> properties.rarity(Rarity.valueOf(flag[1].toUpperCase(Locale.ROOT)));
                        case "attack" -> properties.attributes(ItemAttributeModifiers.builder()
                                .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(Item.BASE_ATTACK_DAMAGE_ID,
                                        Double.parseDouble(flag[1]), AttributeModifier.Operation.ADD_VALUE),
                                        EquipmentSlotGroup.MAINHAND)
                                .build());
                        default -> throw new IllegalStateException("Unknown item flag " + parts[i] + " in host/items.txt");
                    }
                }
                ResourceLocation id = ResourceLocation.parse(parts[0]);
                Block block = BuiltInRegistries.BLOCK.get(id);
                // Each entry becomes a plain Item or BlockItem here, so swords, armour, totems and
                // books lack the behaviour of Minecraft's own item classes; a sword gets only the
                // attack modifier its flag sets.
                Item item = block != Blocks.AIR && BuiltInRegistries.BLOCK.containsKey(id) ? new BlockItem(block, properties)
                        : new Item(properties);
                Registry.register(BuiltInRegistries.ITEM, id, item);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
