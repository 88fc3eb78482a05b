// Stand-in for the Studio host's colour helpers.
package com.evvania.katalon.composer.components.util;

import org.eclipse.swt.graphics.Color;

public class ColorUtil {

	public static final Color BLACK_COLOR = new Color(0, 0, 0);

	/** A colour from "#RRGGBB". */
	public static Color getColor(String hex) {
		int rgb = Integer.parseInt(hex.substring(1), 16);
		return new Color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
	}

	public static Color getWhiteBackgroundColor() {
		return new Color(255, 255, 255);
	}
}
