// Stand-in for Tensura's ResetScrollItem: a scroll used for 40 ticks that resets race, skills or everything.
package io.github.manasmods.tensura.item.misc;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.menu.ReincarnationMenu;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ResetScrollItem extends Item {
    private final ResetType resetType;

    public ResetScrollItem(ResetType resetType, Properties properties) {
        super(properties);
        this.resetType = resetType;
    }

    public ResetType getResetType() {
        return resetType;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 40;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (level.isClientSide() || getUseDuration(stack, entity) - timeLeft < 10
                || !(entity instanceof ServerPlayer player) || isBanned()) {
            return;
        }
        if (!player.hasInfiniteMaterials()) stack.shrink(1);
        switch (resetType) {
            case RESET_RACE -> RaceAPI.getRaceFrom(player).setRace(null);
            case RESET_SKILL -> forgetSkills(player);
            case RESET_ALL -> resetEverything(player);
        }
    }

    private boolean isBanned() {
        return ReincarnationMenu.PLAYER_CONFIG.ResetScroll.bannedScrolls.contains(BuiltInRegistries.ITEM.getKey(this).toString());
    }

    public static void resetEverything(ServerPlayer player) {
        forgetSkills(player);
        RaceAPI.getRaceFrom(player).setRace(null);
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        existence.setGainedEP(0.0D);
        existence.setTrueDemonLord(false);
        existence.setTrueHero(false);
        existence.markDirty();
    }

    private static void forgetSkills(ServerPlayer player) {
        Skills skills = SkillAPI.getSkillsFrom(player);
        for (ManasSkillInstance instance : skills.getLearnedSkills()) {
            skills.forgetSkill(instance.getSkillId());
        }
        skills.markDirty();
    }

    public enum ResetType {
        RESET_RACE,
        RESET_SKILL,
        RESET_ALL
    }
}
