// Stand-in for Minecraft 1.21.1's BlockStateProperties: the shared properties this mod sets.
package net.minecraft.world.level.block.state.properties;

public class BlockStateProperties {
    public static final BooleanProperty HANGING = BooleanProperty.create("hanging");
    public static final DirectionProperty HORIZONTAL_FACING = DirectionProperty.create("facing");
}
