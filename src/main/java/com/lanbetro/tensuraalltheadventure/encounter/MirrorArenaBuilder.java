/*
 * Builds a circular arena of radius 50 around a center position in a server level, writing every
 * block at an offset from that center. One pass over each column within radius 50.8 clears the air
 * above, lays bedrock and a patterned floor, then adds seating, a balcony ring and an arched outer
 * wall according to distance from center. A second pass places pillars, buttresses and lanterns at
 * 24 angular bays, and a third cuts four tunnels and gates on the ±x and ±z axes, overwriting
 * earlier blocks. All writes go through put, which skips blocks already in the target state.
 */
package com.lanbetro.tensuraalltheadventure.encounter;

import com.lanbetro.tensuraalltheadventure.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class MirrorArenaBuilder {
    public static final int RADIUS = 50;
    /**
     * Radius within which floor() draws the start pad (sea lantern core, star, gilded and chiseled
     * rims) instead of the arena floor pattern.
     */
    public static final double START_PAD_RADIUS = 6.8;

    private final ServerLevel level;
    private final BlockPos center;
    /**
     * Reused by every put call, so no position is allocated per block; the static build method
     * gives each build its own builder.
     */
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

    private MirrorArenaBuilder(ServerLevel level, BlockPos center) {
        this.level = level;
        this.center = center;
    }

    public static void build(ServerLevel level, BlockPos center) {
        new MirrorArenaBuilder(level, center).build();
    }

    private void build() {
        // Bounds of ±51 reach every column up to r = 50.8; for example (36,36) has r ≈ 50.9 and is
        // skipped.
        for (int x = -RADIUS - 1; x <= RADIUS + 1; x++) {
            for (int z = -RADIUS - 1; z <= RADIUS + 1; z++) {
                double r = Math.hypot(x, z);
                if (r > RADIUS + 0.8) continue;

                // Clears the full height first, so the features placed below in the same column
                // replace this air.
                for (int y = 1; y <= 34; y++) put(x, y, z, Blocks.AIR);
                put(x, -1, z, Blocks.BEDROCK);
                put(x, 0, z, floor(x, z, r));

                if (r > 34.0 && r < 42.0) {
                    // Seating rises one step per 1.3 blocks of radius; r = 36 gives tier 2
                    // (sandstone at y=1, stairs at y=2), and from r = 40.5 to 42 the cap of 6
                    // holds.
                    int tier = Math.min(6, 1 + (int) ((r - 34.0) / 1.3));
                    // Columns within 2 of an axis form the four aisles and get red nether brick
                    // stairs.
                    boolean aisle = Math.abs(x) <= 2 || Math.abs(z) <= 2;
                    for (int y = 1; y < tier; y++) put(x, y, z, Blocks.SANDSTONE);
                    // Faces by the dominant axis; x=38, z=5 gives WEST. When |x| equals |z|, the z
                    // branch decides.
                    Direction inward = Math.abs(x) > Math.abs(z) ? (x > 0 ? Direction.WEST : Direction.EAST) : (z > 0 ? Direction.NORTH : Direction.SOUTH);
                    BlockState stairs = (aisle ? Blocks.RED_NETHER_BRICK_STAIRS : Blocks.SANDSTONE_STAIRS).defaultBlockState().setValue(StairBlock.FACING, inward);
                    put(x, tier, z, stairs);
                }

                if (r >= 42.0 && r < 46.0) {
                    for (int y = 1; y <= 6; y++) put(x, y, z, y == 6 ? Blocks.SMOOTH_QUARTZ : Blocks.SANDSTONE);
                    // The railing sits only on the inner edge and leaves gaps within 3 of each
                    // axis, where the tunnels pass.
                    if (r < 42.7 && Math.abs(x) > 3 && Math.abs(z) > 3) put(x, 7, z, Blocks.SANDSTONE_WALL);
                }
                if (r >= 43.5 && r < 46.0) {
                    put(x, 15, z, Blocks.CUT_SANDSTONE);
                    put(x, 16, z, Blocks.QUARTZ_SLAB);
                    put(x, 26, z, Blocks.CUT_SANDSTONE);
                    put(x, 27, z, Blocks.QUARTZ_SLAB);
                }

                if (r >= 46.0) {
                    // Outer wall with two rows of arches, one arch per 15-degree bay.
                    double angle = Math.atan2(z, x);
                    double bayCenter = Math.PI / 24.0;
                    // local is the angle from the nearest bay center, and bay centers sit halfway
                    // between the pillar angles. across turns it into a sideways distance at
                    // radius 48; local = 0.05 rad gives across ≈ 2.4.
                    double local = Math.IEEEremainder(angle - bayCenter, Math.PI / 12.0);
                    double across = Math.abs(Math.sin(local) * 48.0);
                    for (int y = 1; y <= 27; y++) {
                        // The row within an arch, counted from y=7 for the lower row and y=16 for
                        // the upper; below y=7 it is negative, so no arch is cut.
                        int archRow = y >= 16 ? y - 16 : y - 7;
                        // Half-width of the opening: 2.7 up to row 5, then 1.8 and 0.8 to round
                        // the top, and negative above row 7 so no opening is cut there.
                        double span = archRow <= 5 ? 2.7 : archRow == 6 ? 1.8 : archRow == 7 ? 0.8 : -1.0;
                        boolean opening = archRow >= 1 && archRow <= 7 && across < span;
                        // The frame reaches 1.2 past the opening, and at least 1.8, through row 8.
                        // Row 0 is frame only, because opening needs row 1 or higher.
                        boolean frame = archRow >= 0 && archRow <= 8 && across < Math.max(1.8, span + 1.2);
                        Block block = opening ? Blocks.AIR : frame ? Blocks.QUARTZ_BRICKS :
                                y == 6 || y == 15 || y == 24 ? Blocks.RED_NETHER_BRICKS :
                                y == 7 || y == 16 || y == 25 || y == 27 ? Blocks.CUT_SANDSTONE :
                                        y <= 2 ? Blocks.POLISHED_BLACKSTONE_BRICKS : Blocks.SMOOTH_SANDSTONE;
                        put(x, y, z, block);
                    }
                    // Only the outermost ring, r > 49.1, gets the parapet slab.
                    if (r > RADIUS - 0.9) put(x, 28, z, Blocks.CUT_SANDSTONE_SLAB);
                }
            }
        }

        for (int bay = 0; bay < 24; bay++) {
            double a = bay * Math.PI / 12.0;
            // Bays 0, 6, 12 and 18 lie on the axes, where the gates stand, so they get no pillar
            // or buttress.
            if (bay % 6 != 0) {
                int pillarX = (int) Math.round(Math.cos(a) * 45.0);
                int pillarZ = (int) Math.round(Math.sin(a) * 45.0);
                column(pillarX, pillarZ, 7, 25);
                int buttressX = (int) Math.round(Math.cos(a) * 49.0);
                int buttressZ = (int) Math.round(Math.sin(a) * 49.0);
                buttress(buttressX, buttressZ);
            }
            // Lanterns are offset half a bay, so they hang between pillars. At radius 45 the sea
            // lantern replaces the balcony block at y=15.
            int rx = (int) Math.round(Math.cos(a + Math.PI / 24.0) * 45.0);
            int rz = (int) Math.round(Math.sin(a + Math.PI / 24.0) * 45.0);
            put(rx, 15, rz, Blocks.SEA_LANTERN);
            put(rx, 14, rz, Blocks.CHAIN);
            put(rx, 13, rz, Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true));
        }

        // Runs last, so tunnel air and gate blocks cut through the seating, balcony and wall
        // already placed on the axes.
        for (boolean alongX : new boolean[]{true, false}) {
            for (int sign : new int[]{-1, 1}) {
                tunnel(alongX, sign);
                gate(alongX, sign);
            }
        }
    }

    /**
     * Checks run in order, so the start pad, then the rings, take precedence over the axis
     * stripes, the diagonals and the checkerboard.
     */
    private Block floor(int x, int z, double r) {
        double a = Math.atan2(z, x);
        if (r <= START_PAD_RADIUS) {
            if (r > 6.1) return Blocks.CHISELED_POLISHED_BLACKSTONE;
            if (r > 5.4) return Blocks.GILDED_BLACKSTONE;
            // An eight-pointed star: its radius is 4.8 where the angle is a multiple of π/4 and
            // falls to 2.0 halfway between.
            double star = 2.0 + 2.8 * Math.pow(Math.abs(Math.cos(a * 4.0)), 3.0);
            if (r < 1.2) return Blocks.SEA_LANTERN;
            if (r < star) return r < 2.0 ? Blocks.AMETHYST_BLOCK : Blocks.SMOOTH_QUARTZ;
            return Blocks.POLISHED_BLACKSTONE_BRICKS;
        }
        if (r >= 31.7 && r < 33.7) return Blocks.POLISHED_BLACKSTONE_BRICKS;
        if (r >= 30.8 && r < 31.7) return Blocks.GILDED_BLACKSTONE;
        if (r >= 28.5 && r < 29.25) return Blocks.RED_NETHER_BRICKS;
        if (r >= 16.5 && r < 17.25) return Blocks.CUT_SANDSTONE;
        if (Math.abs(x) <= 1 || Math.abs(z) <= 1) {
            // Axis stripes are 3 wide out to r < 30.8, with a sea lantern wherever |x|+|z| is a
            // multiple of 10, for example (0,10) or (1,9).
            if (r < 30.8) return (Math.abs(x) + Math.abs(z)) % 10 == 0 ? Blocks.SEA_LANTERN : Blocks.SMOOTH_QUARTZ;
        }
        if (Math.abs(Math.abs(x) - Math.abs(z)) == 0 && r < 29.0) return Blocks.CUT_SANDSTONE;
        // A checkerboard of 4×4 squares; floorDiv keeps the squares 4 wide on the negative side of
        // each axis too.
        return (Math.floorDiv(x, 4) + Math.floorDiv(z, 4)) % 2 == 0 ? Blocks.SMOOTH_SANDSTONE : Blocks.SANDSTONE;
    }

    private void column(int x, int z, int bottom, int top) {
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            put(x + dx, bottom, z + dz, Blocks.CHISELED_QUARTZ_BLOCK);
            put(x + dx, top, z + dz, Blocks.CHISELED_QUARTZ_BLOCK);
            put(x + dx, top + 1, z + dz, Blocks.QUARTZ_SLAB);
        }
        // A one-block shaft between the 3×3 caps; the sea lantern at top+2 sits on the center
        // slab.
        for (int y = bottom + 1; y < top; y++) put(x, y, z, Blocks.QUARTZ_PILLAR);
        put(x, top + 2, z, Blocks.SEA_LANTERN);
    }

    private void buttress(int x, int z) {
        // Buttresses stand at radius 49 inside the wall, with gilded bands at the wall's banding
        // rows.
        for (int y = 1; y <= 28; y++) put(x, y, z, y == 8 || y == 17 || y == 26 ? Blocks.GILDED_BLACKSTONE : Blocks.CHISELED_SANDSTONE);
        put(x, 29, z, Blocks.SANDSTONE_WALL);
        put(x, 30, z, Blocks.SOUL_LANTERN);
    }

    private void tunnel(boolean alongX, int sign) {
        for (int depth = 34; depth <= 47; depth++) for (int across = -3; across <= 3; across++) {
            // Roof height is 8 on the center line and 5 at the edges, so the tunnel is pointed;
            // its floor is smooth quartz and its roof two blocks thick.
            int height = 8 - Math.abs(across);
            gatePut(alongX, sign, depth, across, 0, Blocks.SMOOTH_QUARTZ.defaultBlockState());
            for (int y = 1; y < height; y++) gatePut(alongX, sign, depth, across, y, Blocks.AIR.defaultBlockState());
            gatePut(alongX, sign, depth, across, height, Blocks.CUT_SANDSTONE.defaultBlockState());
            gatePut(alongX, sign, depth, across, height + 1, Blocks.SMOOTH_SANDSTONE.defaultBlockState());
        }
    }

    private void gate(boolean alongX, int sign) {
        for (int u = -9; u <= 9; u++) for (int y = 1; y <= 25; y++) {
            int abs = Math.abs(u);
            // The opening is 7 wide up to y=11, then narrows to 5 at y=12 and 3 at y=13.
            boolean opening = abs <= 3 && y <= 11 || abs <= 2 && y == 12 || abs <= 1 && y == 13;
            Block block = opening ? ModBlocks.TRIAL_GATE_PORTAL.get() : null;
            if (!opening) {
                if (abs == 4 && y <= 14) block = Blocks.QUARTZ_PILLAR;
                else if (y == 14 && abs <= 5 || y == 15 && abs <= 6) block = Blocks.CHISELED_QUARTZ_BLOCK;
                else if (y == 16 && abs <= 7) block = Blocks.RED_NETHER_BRICKS;
                else if (y >= 17 && y <= 22 && abs <= 23 - y) block = y == 22 ? Blocks.GILDED_BLACKSTONE : Blocks.SMOOTH_QUARTZ;
                else if (abs == 8 && y <= 20) block = Blocks.QUARTZ_PILLAR;
                else if (y == 21 && abs >= 6) block = Blocks.CHISELED_QUARTZ_BLOCK;
            }
            // Cells left null keep whatever the wall pass placed there.
            if (block == null) continue;
            gatePut(alongX, sign, 47, u, y, block.defaultBlockState());
            // Each portal block gets black concrete one step further out, at depth 48.
            if (opening) gatePut(alongX, sign, 48, u, y, Blocks.BLACK_CONCRETE.defaultBlockState());
        }
        for (int side : new int[]{-1, 1}) {
            gatePut(alongX, sign, 46, side * 6, 15, Blocks.SEA_LANTERN.defaultBlockState());
            gatePut(alongX, sign, 46, side * 6, 14, Blocks.CHAIN.defaultBlockState());
            for (int y = 9; y <= 15; y++) gatePut(alongX, sign, 47, side * 6, y, Blocks.QUARTZ_BRICKS.defaultBlockState());
            // The facing points back toward the arena center; a gate at z = +47 gets NORTH.
            Direction banner = alongX ? (sign > 0 ? Direction.NORTH : Direction.SOUTH) : (sign > 0 ? Direction.WEST : Direction.EAST);
            gatePut(alongX, sign, 46, side * 6, 13, Blocks.RED_WALL_BANNER.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, banner));
            gatePut(alongX, sign, 46, side * 6, 9, Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState());
            gatePut(alongX, sign, 46, side * 6, 10, Blocks.SOUL_LANTERN.defaultBlockState());
        }
        gatePut(alongX, sign, 47, 0, 23, Blocks.CRYING_OBSIDIAN.defaultBlockState());
        gatePut(alongX, sign, 47, 0, 24, Blocks.SEA_LANTERN.defaultBlockState());
        gatePut(alongX, sign, 47, 0, 25, Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState());
    }

    // Maps gate-local coordinates (distance from center, sideways offset u) onto arena x/z.
    private void gatePut(boolean alongX, int sign, int radius, int u, int y, BlockState state) {
        // With alongX the gate spans x at z = sign·radius; alongX true, sign −1, radius 47, u = 3
        // maps to (3, −47).
        int x = alongX ? u : sign * radius;
        int z = alongX ? sign * radius : u;
        put(x, y, z, state);
    }

    private void put(int x, int y, int z, Block block) { put(x, y, z, block.defaultBlockState()); }

    private void put(int x, int y, int z, BlockState state) {
        cursor.set(center.getX() + x, center.getY() + y, center.getZ() + z);
        // Unchanged blocks are skipped. UPDATE_CLIENTS sends the change to clients without the
        // neighbor-update flag.
        if (!level.getBlockState(cursor).equals(state)) level.setBlock(cursor, state, Block.UPDATE_CLIENTS);
    }
}
