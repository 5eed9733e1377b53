// Stand-in for Minecraft 1.21.1's EntityType: registered in BuiltInRegistries.ENTITY_TYPE; create(Level) builds the entity.
package net.minecraft.world.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<ItemEntity> ITEM = register("item",
            Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<Player> PLAYER = register("player",
            Builder.<Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F));
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb",
            Builder.<ExperienceOrb>of(ExperienceOrb::new, MobCategory.MISC).sized(0.5F, 0.5F));

    static {
        DefaultAttributes.put(PLAYER, Player.createAttributes().build());
        loadHostEntityTypes();
        loadHostLoot();
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    @Nullable
    private String descriptionId;
    private boolean burnsInDaylight;
    private final java.util.List<String[]> loot = new java.util.ArrayList<>();

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), builder.build(name));
    }

    @Nullable
    public T create(Level level) {
        // No feature flag check: Minecraft returns null when the type is not enabled in the
        // level's features.
        return factory.create(this, level);
    }

    /** Host: what a mob of this type killed by a player drops, rolled from host/entity_loot.txt (vanilla's loot tables). */
    java.util.List<net.minecraft.world.item.ItemStack> rollLoot(net.minecraft.util.RandomSource random) {
        java.util.List<net.minecraft.world.item.ItemStack> drops = new java.util.ArrayList<>();
        for (String[] entry : loot) {
            // Each line draws 0 to its third field inclusive with equal chance, independent of the
            // other lines; a third field of 2 gives 0, 1 or 2, and 0 adds nothing. No loot pools,
            // conditions or looting apply.
            int count = random.nextInt(Integer.parseInt(entry[2]) + 1);
            if (count > 0) {
                drops.add(new net.minecraft.world.item.ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(entry[1])), count));
            }
        }
        return drops;
    }

    private static void loadHostLoot() {
        try (InputStream in = EntityType.class.getResourceAsStream("/host/entity_loot.txt")) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    String[] f = line.strip().split("\\s+");
                    BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(f[0])).loot.add(f);
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Host: whether mobs of this type catch fire in daylight (vanilla hard-codes it per mob class). */
    boolean burnsInDaylight() {
        return burnsInDaylight;
    }

    public MobCategory getCategory() {
        return category;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
            descriptionId = id == null ? "entity.unregistered_sadface" : "entity." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    public String toShortString() {
        return BuiltInRegistries.ENTITY_TYPE.getKey(this).getPath();
    }

    public Holder.Reference<EntityType<?>> builtInRegistryHolder() {
        // Looked up on each call and throws for an unregistered type, whereas Minecraft keeps an
        // intrusive holder made with the type.
        return BuiltInRegistries.ENTITY_TYPE.getHolderOrThrow(BuiltInRegistries.ENTITY_TYPE.getResourceKey(this).orElseThrow());
    }

    public boolean is(TagKey<EntityType<?>> tag) {
        return builtInRegistryHolder().is(tag);
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id == null ? "unregistered entity type" : id.toString();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        @Nullable
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public EntityType<T> build(String id) {
            return new EntityType<>(factory, category, width, height);
        }
    }

    /**
     * Host: registers the vanilla and Tensura entity types this mod names, from host/entity_types.txt.
     * Line: id kind width height max_health attack_damage movement_speed armor [burns]. Kind: monster (a hostile
     * mob, Enemy), creature (a PathfinderMob), piglin (an AbstractPiglin), hoglin (a Hoglin). Trailing #tag
     * words bind the type to those entity type tags.
     */
    private static void loadHostEntityTypes() {
        Map<TagKey<EntityType<?>>, List<Holder<EntityType<?>>>> tags = new HashMap<>();
        try (InputStream in = EntityType.class.getResourceAsStream("/host/entity_types.txt")) {
            if (in == null) {
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\s+");
                ResourceLocation id = ResourceLocation.parse(f[0]);
                // An id already registered, such as item or player, is skipped so those keep their
                // own class and size.
                if (BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
                    continue;
                }
                float width = Float.parseFloat(f[2]);
                float height = Float.parseFloat(f[3]);
                // Any kind other than monster, piglin or hoglin, creature included, yields an
                // anonymous PathfinderMob in the CREATURE category.
                EntityType<? extends Mob> type = switch (f[1]) {
                    case "monster" -> new EntityType<Monster>((t, level) -> new Monster(t, level) {
                    }, MobCategory.MONSTER, width, height);
                    case "piglin" -> new EntityType<AbstractPiglin>((t, level) -> new AbstractPiglin(t, level) {
                    }, MobCategory.MONSTER, width, height);
                    case "hoglin" -> new EntityType<Hoglin>(Hoglin::new, MobCategory.MONSTER, width, height);
                    default -> new EntityType<PathfinderMob>((t, level) -> new PathfinderMob(t, level) {
                    }, MobCategory.CREATURE, width, height);
                };
                // The word burns counts only as the ninth field itself; tag words may follow it or
                // take its place, and the loop below passes over it as it lacks '#'.
                type.burnsInDaylight = f.length > 8 && f[8].equals("burns");
                Registry.register(BuiltInRegistries.ENTITY_TYPE, id, type);
                for (int i = 8; i < f.length; i++) {
                    if (f[i].startsWith("#")) tags.computeIfAbsent(TagKey.create(Registries.ENTITY_TYPE,
                            ResourceLocation.parse(f[i].substring(1))), tag -> new ArrayList<>()).add(type.builtInRegistryHolder());
                }
                DefaultAttributes.put(type, Mob.createMobAttributes()
                        .add(Attributes.MAX_HEALTH, Double.parseDouble(f[4]))
                        .add(Attributes.ATTACK_DAMAGE, Double.parseDouble(f[5]))
                        .add(Attributes.MOVEMENT_SPEED, Double.parseDouble(f[6]))
                        .add(Attributes.ARMOR, Double.parseDouble(f[7]))
                        .build());
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        ((MappedRegistry<EntityType<?>>) BuiltInRegistries.ENTITY_TYPE).bindTags(tags);
    }
}
