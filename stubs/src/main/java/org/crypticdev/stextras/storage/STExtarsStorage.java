// Stand-in for S.T.Extras' STExtarsStorage: per-player essence, boss kills and skill locks, in memory.
package org.crypticdev.stextras.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class STExtarsStorage {
    private STExtarsStorage() {
    }

    public static final class Player {
        private static final Map<UUID, Integer> ESSENCE = new HashMap<>();
        private static final Map<UUID, Integer> BOSS_KILLS = new HashMap<>();
        private static final Map<UUID, List<ResourceLocation>> LOCKED = new HashMap<>();

        private Player() {
        }

        public static synchronized int getReincarnationEssence(ServerPlayer player) {
            return ESSENCE.getOrDefault(player.getUUID(), 0);
        }

        public static synchronized void setReincarnationEssence(ServerPlayer player, int essence) {
            ESSENCE.put(player.getUUID(), essence);
        }

        public static synchronized int getBossKills(ServerPlayer player) {
            return BOSS_KILLS.getOrDefault(player.getUUID(), 0);
        }

        public static synchronized void setBossKills(ServerPlayer player, int kills) {
            BOSS_KILLS.put(player.getUUID(), kills);
        }

        public static synchronized boolean isSkillLocked(ServerPlayer player, ResourceLocation skill) {
            return LOCKED.getOrDefault(player.getUUID(), List.of()).contains(skill);
        }

        public static boolean isSkillAdminLocked(ServerPlayer player, ResourceLocation skill) {
            return false;
        }

        public static boolean canLockSkill(ServerPlayer player, ResourceLocation skill) {
            return hasAvailableSkillLockSlot(player) && !isSkillLocked(player, skill);
        }

        public static boolean canUnlockSkill(ServerPlayer player, ResourceLocation skill) {
            return isSkillLocked(player, skill);
        }

        public static synchronized boolean lockSkill(ServerPlayer player, ResourceLocation skill) {
            if (!canLockSkill(player, skill)) return false;
            LOCKED.computeIfAbsent(player.getUUID(), uuid -> new ArrayList<>()).add(skill);
            return true;
        }

        public static synchronized boolean unlockSkill(ServerPlayer player, ResourceLocation skill) {
            return LOCKED.getOrDefault(player.getUUID(), new ArrayList<>()).remove(skill);
        }

        public static synchronized boolean hasAvailableSkillLockSlot(ServerPlayer player) {
            return getLockedSkills(player).size() < getMaxLocksForSoulGradeLevel(0);
        }

        public static synchronized List<ResourceLocation> getLockedSkills(ServerPlayer player) {
            return List.copyOf(LOCKED.getOrDefault(player.getUUID(), List.of()));
        }

        public static List<ResourceLocation> getAdminLockedSkills(ServerPlayer player) {
            return List.of();
        }

        public static int getMaxLocksForSoulGradeLevel(int soulGradeLevel) {
            return 1 + Math.max(0, soulGradeLevel);
        }
    }
}
