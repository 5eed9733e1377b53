// Stand-in for Minecraft 1.21.1's BlockState: a block with property values; equal when block and values match.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    /**
     * Accepts any property and builds a new state each time, where Minecraft throws for a property
     * the block lacks.
     */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
        copy.put(property, value);
        return new BlockState(owner, copy);
    }

    public boolean isAir() {
        return owner.properties().isAir;
    }

    public boolean canOcclude() {
        return owner.properties().canOcclude;
    }

    public boolean canBeReplaced() {
        return owner.properties().replaceable;
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        // A full cube or nothing, where Minecraft uses each block's own shape.
        return owner.properties().hasCollision ? Shapes.block() : Shapes.empty();
    }

    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction direction) {
        // The face is ignored, unlike Minecraft's per-face shape test.
        return owner.properties().hasCollision && owner.properties().canOcclude;
    }

    public FluidState getFluidState() {
        return (owner == Blocks.WATER ? Fluids.WATER : owner == Blocks.LAVA ? Fluids.LAVA : Fluids.EMPTY).defaultFluidState();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof BlockState other && other.owner == owner && other.values.equals(values);
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(owner) + values.hashCode();
    }

    @Override
    public String toString() {
        return owner + (values.isEmpty() ? "" : values.toString());
    }
}
