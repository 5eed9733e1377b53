// Stand-in for Minecraft 1.21.1's ClientLevel: the client's view of the level its player is in; in the integrated game it mirrors that server level's time, blocks, biomes and entities.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Scoreboard;

public class ClientLevel extends Level {
    private static final AABB EVERYWHERE = new AABB(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
    private final ServerLevel serverLevel;

    public ClientLevel(ServerLevel serverLevel) {
        super(serverLevel.dimension(), serverLevel.dimensionType(), List.of(), null, true);
        this.serverLevel = serverLevel;
    }

    /** The integrated server's level this client level shows. */
    public ServerLevel serverLevel() {
        return serverLevel;
    }

    @Override
    public long getGameTime() {
        return serverLevel.getGameTime();
    }

    @Override
    public long getDayTime() {
        return serverLevel.getDayTime();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return serverLevel.getBlockState(pos);
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        return serverLevel.getBiome(pos);
    }

    public Iterable<Entity> entitiesForRendering() {
        return loadedEntities();
    }

    @Override
    protected List<Entity> loadedEntities() {
        // The server level's own bookkeeping runs as server code (see Entity.level()).
        return Minecraft.callAs(false, () -> serverLevel.getEntities((Entity) null, EVERYWHERE));
    }

    @Override
    public Scoreboard getScoreboard() {
        return serverLevel.getScoreboard();
    }
}
