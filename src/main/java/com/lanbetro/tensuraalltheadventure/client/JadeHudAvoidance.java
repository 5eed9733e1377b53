/*
 * Reads Jade's overlay class by reflection on each call and returns its rectangle, with width and
 * height multiplied by its scale, or null while it is hidden. Any reflective or linkage failure
 * sets a flag so every later call returns null without retrying.
 */
package com.lanbetro.tensuraalltheadventure.client;

/** Reads Jade's public overlay rectangle without making Jade a hard dependency. */
public final class JadeHudAvoidance {
	private static boolean unavailable;
	/**
	 * Looked up once and then reused.
	 */
	private static Class<?> overlay;

	private JadeHudAvoidance() {
	}

	public static int[] bounds() {
		if (unavailable) return null;
		try {
			if (overlay == null) overlay = Class.forName("snownee.jade.overlay.OverlayRenderer");
			if (!overlay.getField("shown").getBoolean(null)) return null;
			Object tooltip = overlay.getField("rect").get(null);
			Object rect = tooltip.getClass().getField("rect").get(tooltip);
			double scale = ((Number) tooltip.getClass().getField("scale").get(tooltip)).doubleValue();
			// Only width and height are scaled and rounded up; x and y are used as read.
			return new int[] {number(rect, "getX"), number(rect, "getY"),
					(int) Math.ceil(number(rect, "getWidth") * scale),
					(int) Math.ceil(number(rect, "getHeight") * scale)};
		} catch (ReflectiveOperationException | LinkageError ignored) {
			// Nothing in this class resets the flag.
			unavailable = true;
			return null;
		}
	}

	/**
	 * Calls the named no-argument method and truncates its numeric result to an int.
	 */
	private static int number(Object target, String method) throws ReflectiveOperationException {
		return ((Number) target.getClass().getMethod(method).invoke(target)).intValue();
	}
}
