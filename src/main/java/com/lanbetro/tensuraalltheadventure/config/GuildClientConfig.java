/*
 * Defines the client-only ModConfigSpec for the Guild sidebar tab, the on-screen quest tracker and
 * encounter cues, split into the menu, quest_tracker and encounter_cues sections. The sidebar slot
 * and conflict behavior are read through accessors that fall back to the declared defaults instead
 * of failing. The other values are read directly from their public fields.
 */
package com.lanbetro.tensuraalltheadventure.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class GuildClientConfig {
	public static final ModConfigSpec SPEC;
	public static final ModConfigSpec.EnumValue<SidebarSlot> SIDEBAR_SLOT;
	public static final ModConfigSpec.EnumValue<ConflictBehavior> CONFLICT_BEHAVIOR;
	public static final ModConfigSpec.BooleanValue TRACKER_ENABLED;
	public static final ModConfigSpec.BooleanValue TRACKER_COLLAPSED;
	public static final ModConfigSpec.BooleanValue AVOID_JADE;
	public static final ModConfigSpec.BooleanValue AVOID_TENSURA_HUD;
	public static final ModConfigSpec.BooleanValue TARGET_MARKERS;
	public static final ModConfigSpec.BooleanValue TARGET_PING;
	public static final ModConfigSpec.EnumValue<TrackerAnchor> TRACKER_ANCHOR;
	public static final ModConfigSpec.IntValue TRACKER_X;
	public static final ModConfigSpec.IntValue TRACKER_Y;
	public static final ModConfigSpec.IntValue TRACKER_TOP_CLEARANCE;
	public static final ModConfigSpec.IntValue TRACKER_ROWS;
	public static final ModConfigSpec.IntValue PING_SECONDS;
	public static final ModConfigSpec.IntValue PING_RANGE;
	public static final ModConfigSpec.DoubleValue TRACKER_SCALE;
	public static final ModConfigSpec.DoubleValue TRACKER_OPACITY;
	public static final ModConfigSpec.DoubleValue PING_VOLUME;

	/**
	 * Names the screen corner that offset_x and offset_y measure from. TRACKER_TOP_CLEARANCE
	 * applies only to the two TOP_ anchors.
	 */
	public enum TrackerAnchor { TOP_RIGHT, TOP_LEFT, BOTTOM_RIGHT, BOTTOM_LEFT }

	static {
		// The pushes and pops must pair up, so that every key lands in its intended section before
		// build() on the last line.
		var builder = new ModConfigSpec.Builder();
		builder.push("menu");
		SIDEBAR_SLOT = builder
				.comment(
						"Right-side Tensura menu slot used by the Adventurer's Guild tab.",
						"Slot 1 is unavailable because it belongs to Tensura.",
						"Tensura Bestiary normally uses Slot 2, so this defaults to Slot 3.",
						"Allowed values: SLOT_2, SLOT_3, SLOT_4, DISABLED.",
						"Default: SLOT_3")
				.defineEnum("sidebar_slot", SidebarSlot.SLOT_3);
		// Its effect depends on which slot SIDEBAR_SLOT requests. NEXT_AVAILABLE moves to another
		// allowed slot, while HIDE drops the button.
		CONFLICT_BEHAVIOR = builder.comment(
						"What to do when another addon occupies the requested slot.",
						"NEXT_AVAILABLE searches the remaining allowed slots without using Slot 1.",
						"HIDE leaves the Guild accessible through its G keybind.",
						"Default: NEXT_AVAILABLE")
				.defineEnum("conflict_behavior", ConflictBehavior.NEXT_AVAILABLE);
		builder.pop();
		// pop() closed menu, so this comment and the push apply to a new top-level quest_tracker
		// section.
		builder.comment("Client presentation only. Positions use scaled GUI pixels. H collapses/expands the tracker.")
				.push("quest_tracker");
		TRACKER_ENABLED = builder.define("enabled", true);
		TRACKER_COLLAPSED = builder.define("start_collapsed", false);
		TRACKER_ANCHOR = builder.defineEnum("anchor", TrackerAnchor.BOTTOM_RIGHT);
		TRACKER_X = builder.comment("Distance from the chosen horizontal screen edge.")
				.defineInRange("offset_x", 8, 0, 2000);
		TRACKER_Y = builder.comment("Distance from the chosen vertical screen edge. Top anchors also respect minimum_top_clearance.")
				.defineInRange("offset_y", 54, 0, 2000);
		// With offset_y 54 and clearance 104, a top anchor still sits at least 104 GUI pixels from
		// the top edge.
		TRACKER_TOP_CLEARANCE = builder.comment(
				"Minimum distance from the top edge for TOP_RIGHT and TOP_LEFT anchors, in GUI pixels.",
				"Default 104 leaves room for the minimap and its coordinate line at the reported layout.",
				"Works with existing offset_y settings. Increase for larger minimaps; set 0 to use offset_y alone.",
				"Does not change tracker scale or bottom anchors. Reduced only when the screen cannot fit the header.")
				.defineInRange("minimum_top_clearance", 104, 0, 2000);
		// The range upper bound of 8 equals the default, so the config can lower the row count but
		// never raise it.
		TRACKER_ROWS = builder.comment("Maximum visible contracts. Automatically fits smaller screens. G opens the complete list.")
				.defineInRange("maximum_rows", 8, 1, 8);
		TRACKER_SCALE = builder.defineInRange("scale", 0.85D, 0.5D, 1.5D);
		TRACKER_OPACITY = builder.comment(
				"Panel strength from 0.1 to 1.0. Backdrop uses 60% of this value; subtle header/card tints share it.",
				"Text stays opaque for readability. Existing 0.82 produces about 49% backdrop opacity.")
				.defineInRange("background_opacity", 0.82D, 0.1D, 1.0D);
		AVOID_JADE = builder.comment("Move away from Jade's actual visible tooltip rectangle when it overlaps.")
				.define("avoid_jade", true);
		AVOID_TENSURA_HUD = builder.comment("Avoid the current Tensura Appraisal, status, resource and ability panel rectangles.")
				.define("avoid_tensura_hud", true);
		// Closes quest_tracker and opens encounter_cues as a sibling section.
		builder.pop().push("encounter_cues");
		TARGET_MARKERS = builder.comment("Owner-only outline through terrain plus particles above living generated Guild targets. Outlines work even with particles reduced.")
				.define("visual_markers", true);
		TARGET_PING = builder.comment("One positional sound from the nearest owned quest target, per interval. Never one sound per mob.")
				.define("ping_enabled", true);
		// The default pings once every 8 seconds, from a target within 96 blocks, at 0.65 volume.
		PING_SECONDS = builder.defineInRange("ping_interval_seconds", 8, 2, 60);
		PING_RANGE = builder.defineInRange("range_blocks", 96, 8, 256);
		PING_VOLUME = builder.defineInRange("ping_volume", 0.65D, 0.0D, 1.0D);
		builder.pop();
		SPEC = builder.build();
	}

	private GuildClientConfig() {
	}

	/**
	 * Returns SLOT_3 when the stored value is null or get() throws IllegalStateException, such as
	 * on a read before the config is loaded. Callers therefore always receive a slot.
	 */
	public static SidebarSlot sidebarSlot() {
		try {
			SidebarSlot configured = SIDEBAR_SLOT.get();
			return configured == null ? SidebarSlot.SLOT_3 : configured;
		} catch (IllegalStateException exception) {
			return SidebarSlot.SLOT_3;
		}
	}

	/**
	 * Uses the same fallback pattern as sidebarSlot. A null value or an IllegalStateException from
	 * get() yields NEXT_AVAILABLE.
	 */
	public static ConflictBehavior conflictBehavior() {
		try {
			ConflictBehavior configured = CONFLICT_BEHAVIOR.get();
			return configured == null ? ConflictBehavior.NEXT_AVAILABLE : configured;
		} catch (IllegalStateException exception) {
			return ConflictBehavior.NEXT_AVAILABLE;
		}
	}
}
