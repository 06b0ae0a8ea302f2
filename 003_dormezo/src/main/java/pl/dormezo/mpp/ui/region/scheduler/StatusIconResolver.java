/*
 * Maps a color name, compared case-insensitively, to the matching bullet icon, and falls back to
 * the white bullet for white and for any unrecognized name.
 */
package pl.dormezo.mpp.ui.region.scheduler;

import com.vaadin.server.Resource;

import pl.dormezo.mpp.ui.UITheme;

class StatusIconResolver {

	private StatusIconResolver() {

	}

	static Resource getIcon(String iconColor) {
		switch (iconColor.toLowerCase()) {
			case "black":
				return UITheme.ICON_BULLET_BLACK;
			case "blue":
				return UITheme.ICON_BULLET_BLUE;
			case "red":
				return UITheme.ICON_BULLET_RED;
			case "yellow":
				return UITheme.ICON_BULLET_YELLOW;
			case "green":
				return UITheme.ICON_BULLET_GREEN;
			case "white":
			default:
				return UITheme.ICON_BULLET_WHITE;
		}
	}
}
