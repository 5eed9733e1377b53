/*
 * Every 20 game ticks, tick() gathers the entity UUID strings tied to the player's unexpired,
 * unfinished contracts, finds the living rendered entities among them within the configured ping
 * range, and stores them as a marked UUID set, a target list and the nearest one. The query
 * methods read only these stored results, so they can be up to 20 ticks old and are empty before
 * the first scan. tick() also spins particle rings over each target and plays a ping at the
 * nearest one on a cooldown. clear() resets all of it, and tick calls it when the level changes or
 * is gone.
 */
package com.lanbetro.tensuraalltheadventure.client;

import com.lanbetro.tensuraalltheadventure.client.data.ClientAdventureData;
import com.lanbetro.tensuraalltheadventure.config.GuildClientConfig;
import com.lanbetro.tensuraalltheadventure.data.ContractSnapshot;
import com.lanbetro.tensuraalltheadventure.registry.ModSounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Marks the adventure-managed creatures currently relevant to the active contracts. */
public final class EncounterCues {
	/**
	 * The level the stored results were scanned in; isMarked rejects entities from any other
	 * level.
	 */
	private static ClientLevel lastLevel;
	/**
	 * Long.MIN_VALUE means no scan yet: the throttle check skips negative values, so the first
	 * tick after clear() scans at once.
	 */
	private static long lastScan = Long.MIN_VALUE;
	/**
	 * Game time before which no ping plays; 0 lets the first ping play as soon as a target is
	 * found.
	 */
	private static long nextPing;
	private static LivingEntity nearest;
	/**
	 * Both collections are replaced with immutable copies on each scan and are never changed in
	 * place.
	 */
	private static Set<UUID> marked = Set.of();
	private static List<LivingEntity> targets = List.of();

	private EncounterCues() {
	}

	/**
	 * Narrows the last scan's targets, which cover all contracts, to this contract's encounter or
	 * expedition UUIDs, then picks the closest by squared distance to the player now. Returns null
	 * if no player, no contract or no match.
	 */
	public static LivingEntity nearestFor(ContractSnapshot contract) {
		LocalPlayer player = Minecraft.getInstance().player;
		if (contract == null || player == null) return null;
		return targets.stream()
				.filter(LivingEntity::isAlive)
				.filter(entity -> entity.getUUID().toString().equals(contract.encounterEntityUuid())
						|| contract.expeditionEntityUuids().contains(entity.getUUID().toString()))
				.min(Comparator.comparingDouble(player::distanceToSqr))
				.orElse(null);
	}

	/**
	 * Also false when markers are disabled or the GUI is hidden, so callers need no extra config
	 * check.
	 */
	public static boolean isMarked(Entity entity) {
		Minecraft minecraft = Minecraft.getInstance();
		return minecraft.player != null && entity.level() == lastLevel
				&& entity instanceof LivingEntity living && living.isAlive()
				&& marked.contains(entity.getUUID())
				&& GuildClientConfig.TARGET_MARKERS.get() && !minecraft.options.hideGui;
	}

	/**
	 * The stored nearest may have died since the scan, so it is filtered here.
	 */
	public static LivingEntity nearest() {
		return nearest != null && nearest.isAlive() ? nearest : null;
	}

	public static void clear() {
		lastLevel = null;
		lastScan = Long.MIN_VALUE;
		nextPing = 0L;
		nearest = null;
		marked = Set.of();
		targets = List.of();
	}

	public static void tick() {
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft.level;
		LocalPlayer player = minecraft.player;
		if (level == null || player == null) {
			clear();
			return;
		}
		// Clearing before storing the new level drops targets from the old one and resets
		// lastScan, so the new level is scanned immediately.
		if (level != lastLevel) {
			clear();
			lastLevel = level;
		}
		// While paused, level bookkeeping still runs but the stored results stay frozen.
		if (minecraft.isPaused()) return;

		long now = level.getGameTime();
		// With lastScan 100, a tick at 119 returns and a tick at 120 scans.
		if (lastScan >= 0L && now - lastScan < 20L) return;
		lastScan = now;

		Set<String> owned = new HashSet<>();
		for (ContractSnapshot contract : ClientAdventureData.profile().activeContractEntries()) {
			// Expired contracts and those whose progress has reached requiredKills add no targets.
			if (contract.expiresAt() <= now || contract.progress() >= contract.requiredKills()) continue;
			// Only guild-threat contracts add their encounter UUID, and a blank one is skipped.
			if (contract.guildThreat() && !contract.encounterEntityUuid().isBlank()) owned.add(contract.encounterEntityUuid());
			if (contract.fieldExpedition()) owned.addAll(contract.expeditionEntityUuids());
		}

		Set<UUID> visible = new HashSet<>();
		List<LivingEntity> livingTargets = new ArrayList<>();
		nearest = null;
		double pingRange = GuildClientConfig.PING_RANGE.get();
		// Squared distances are compared throughout; a range of 32 gives 1024. A target exactly at
		// the edge is marked, but because the test below is strict it cannot become nearest.
		double nearestDistance = pingRange * pingRange;
		for (Entity entity : level.entitiesForRendering()) {
			if (!(entity instanceof LivingEntity living) || !living.isAlive() || !owned.contains(living.getUUID().toString())) continue;
			double distance = player.distanceToSqr(living);
			if (distance > pingRange * pingRange) continue;
			visible.add(living.getUUID());
			livingTargets.add(living);
			if (distance < nearestDistance) {
				nearestDistance = distance;
				nearest = living;
			}
			if (GuildClientConfig.TARGET_MARKERS.get() && !minecraft.options.hideGui) {
				// The ring floats 0.65 blocks above the top of the bounding box.
				double y = living.getY() + living.getBbHeight() + 0.65;
				for (int i = 0; i < 8; i++) {
					// Eight points 45 degrees apart, offset by 0.03 radians per game tick; since
					// rings are drawn only every 20 ticks, each ring is turned 0.6 radians from
					// the last.
					double angle = i / 8.0 * Math.PI * 2.0 + now * 0.03;
					level.addParticle(ParticleTypes.END_ROD, living.getX() + Math.cos(angle) * 0.6, y,
							living.getZ() + Math.sin(angle) * 0.6, 0.0, 0.025, 0.0);
				}
				level.addParticle(ParticleTypes.END_ROD, living.getX(), y + 0.45, living.getZ(), 0.0, 0.03, 0.0);
			}
		}
		marked = Set.copyOf(visible);
		targets = List.copyOf(livingTargets);
		if (nearest != null && GuildClientConfig.TARGET_PING.get() && GuildClientConfig.PING_VOLUME.get() > 0.0 && now >= nextPing) {
			// Seconds become ticks, so 3 seconds gives 60. The cooldown is only checked on scans,
			// so the real gap is rounded up to the next scan.
			nextPing = now + GuildClientConfig.PING_SECONDS.get() * 20L;
			// Played locally only, at the nearest target's mid-height, at pitch 1.
			level.playLocalSound(nearest.getX(), nearest.getY() + nearest.getBbHeight() / 2.0F, nearest.getZ(),
					ModSounds.TARGET_PING.get(), SoundSource.PLAYERS,
					GuildClientConfig.PING_VOLUME.get().floatValue(), 1.0F, false);
		}
	}
}
