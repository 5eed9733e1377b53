// Stand-in for Minecraft 1.21.1's ServerPlayerGameMode: a server player's game mode and the abilities it grants.
package net.minecraft.server.level;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    @Nullable
    private GameType previousGameModeForPlayer;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public boolean changeGameModeForPlayer(GameType gameType) {
        if (gameType == gameModeForPlayer) {
            return false;
        }
        setGameModeForPlayer(gameType, gameModeForPlayer);
        player.onUpdateAbilities();
        return true;
    }

    protected void setGameModeForPlayer(GameType gameType, @Nullable GameType previous) {
        previousGameModeForPlayer = previous;
        gameModeForPlayer = gameType;
        Abilities abilities = player.getAbilities();
        boolean creative = gameType == GameType.CREATIVE;
        boolean spectator = gameType == GameType.SPECTATOR;
        abilities.mayfly = creative || spectator;
        abilities.instabuild = creative;
        abilities.invulnerable = creative || spectator;
        abilities.flying = spectator || creative && abilities.flying;
        abilities.mayBuild = gameType != GameType.ADVENTURE && !spectator;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    @Nullable
    public GameType getPreviousGameModeForPlayer() {
        return previousGameModeForPlayer;
    }

    public boolean isCreative() {
        return gameModeForPlayer == GameType.CREATIVE;
    }

    /** The player right-clicks with the stack in the hand (the server's use-item packet): the item's use, then the hand holds its result; creative keeps the count. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR || player.getCooldowns().isOnCooldown(stack.getItem())) {
            return InteractionResult.PASS;
        }
        int count = stack.getCount();
        InteractionResultHolder<ItemStack> holder = stack.use(level, player, hand);
        ItemStack result = holder.getObject();
        if (result == stack && result.getCount() == count) {
            return holder.getResult();
        }
        player.setItemInHand(hand, result);
        if (isCreative() && result != ItemStack.EMPTY) {
            result.setCount(count);
        }
        if (result.isEmpty()) {
            player.setItemInHand(hand, ItemStack.EMPTY);
        }
        return holder.getResult();
    }

    /**
     * The player right-clicks a block face with the stack (the use-item-on packet). A block item places its block in
     * front of the face; NeoForge posts BlockEvent.EntityPlaceEvent after and undoes the placement when it is
     * cancelled. Survival uses up one item.
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
            BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos().relative(hit.getDirection());
        if (gameModeForPlayer == GameType.SPECTATOR || !(stack.getItem() instanceof BlockItem item)
                || !level.getBlockState(pos).canBeReplaced()) {
            return InteractionResult.PASS;
        }
        BlockState previous = level.getBlockState(pos);
        BlockState placed = item.getBlock().defaultBlockState();
        level.setBlock(pos, placed, Block.UPDATE_ALL);
        if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, placed,
                level.getBlockState(hit.getBlockPos()), player)).isCanceled()) {
            level.setBlock(pos, previous, Block.UPDATE_ALL);
            return InteractionResult.FAIL;
        }
        if (!isCreative()) {
            stack.shrink(1);
        }
        return InteractionResult.SUCCESS;
    }

    /** The player breaks the block: NeoForge posts BlockEvent.BreakEvent first, and a cancelled event keeps the block. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) {
            return false;
        }
        return level.destroyBlock(pos, !isCreative());
    }
}
