/*
 * Builds {x, y, width, height} pixel rectangles that guild overlays should avoid: Tensura overlay
 * elements recorded this frame, Jade's tooltip and the hotbar band. place() then picks the spot
 * with the least overlap. Call beginFrame before recording, and reserved() only after recording,
 * since it reads the current list.
 */
package com.lanbetro.tensuraalltheadventure.client;

import com.lanbetro.tensuraalltheadventure.config.GuildClientConfig;

import io.github.manasmods.tensura.client.screen.widgets.OverlayElement;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Records screen areas used by other HUDs so guild overlays can be placed outside their pixels.
 */
public final class HudAvoidance {
	/**
	 * Rectangles recorded since the last beginFrame, each as {x, y, width, height}.
	 */
	private static final List<int[]> TENSURA = new ArrayList<>();

	private HudAvoidance() {
	}

	public static void beginFrame() {
		TENSURA.clear();
	}

	public static void record(OverlayElement element, float opacity) {
		if (element != null) recordAt(element, opacity, element.getPosX(), element.getPosY());
	}

	public static void recordAt(OverlayElement element, float opacity, float screenX, float screenY) {
		// Elements that are nearly transparent or have no size reserve nothing.
		if (opacity <= 0.01F || element == null || element.getWidth() <= 0.0F || element.getHeight() <= 0.0F) return;
		// Pads 3 pixels on every side, so a 20x10 element at (50, 40) reserves {47, 37, 26, 16}.
		TENSURA.add(new int[] {
				(int) Math.floor(screenX) - 3,
				(int) Math.floor(screenY) - 3,
				(int) Math.ceil(element.getWidth()) + 6,
				(int) Math.ceil(element.getHeight()) + 6
		});
	}

	public static List<int[]> reserved(int screenWidth, int screenHeight) {
		List<int[]> reserved = new ArrayList<>();
		if (GuildClientConfig.AVOID_TENSURA_HUD.get()) reserved.addAll(TENSURA);
		if (GuildClientConfig.AVOID_JADE.get()) {
			int[] jade = JadeHudAvoidance.bounds();
			if (jade != null) reserved.add(jade);
		}
		// Bottom-centre area of the hotbar and status bars.
		reserved.add(new int[] {Math.max(0, screenWidth / 2 - 98), screenHeight - 53, 196, 53});
		return reserved;
	}

	public static int[] place(int x, int y, int w, int h, int screenWidth, int screenHeight, int minimumTop, List<int[]> reserved) {
		int maxX = Math.max(0, screenWidth - w);
		int maxY = Math.max(0, screenHeight - h);
		minimumTop = Math.clamp(minimumTop, 0, maxY);
		// Candidates are the requested spot, the screen edges and positions 6 pixels past each
		// side of every reserved rectangle. The ordered set tries the requested spot first, and
		// since only a strictly lower score replaces it, it wins ties.
		Set<Integer> xs = new LinkedHashSet<>(List.of(x, 0, maxX));
		Set<Integer> ys = new LinkedHashSet<>(List.of(y, minimumTop, maxY));
		for (int[] rect : reserved) {
			xs.add(rect[0] - w - 6);
			xs.add(rect[0] + rect[2] + 6);
			ys.add(rect[1] - h - 6);
			ys.add(rect[1] + rect[3] + 6);
		}

		long bestScore = Long.MAX_VALUE;
		int[] best = new int[] {Math.clamp(x, 0, maxX), Math.clamp(y, minimumTop, maxY)};
		for (int candidateX : xs) {
			for (int candidateY : ys) {
				int px = Math.clamp(candidateX, 0, maxX);
				int py = Math.clamp(candidateY, minimumTop, maxY);
				long overlap = 0L;
				for (int[] rect : reserved) {
					overlap += (long) Math.max(0, Math.min(px + w, rect[0] + rect[2]) - Math.max(px, rect[0]))
							* Math.max(0, Math.min(py + h, rect[1] + rect[3]) - Math.max(py, rect[1]));
				}
				// Overlap area is weighted by 100000, so any overlap outweighs moving across a
				// screen under 100000 pixels. A free spot 40 pixels away scores 40, while one
				// overlapping pixel scores over 100000.
				long score = overlap * 100_000L + Math.abs(px - x) + Math.abs(py - y);
				if (score < bestScore) {
					bestScore = score;
					best = new int[] {px, py};
				}
			}
		}
		return best;
	}
}
