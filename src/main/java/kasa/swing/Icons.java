/*
 * Loads icons by file name from the icons folder beside this class and caches them in a static
 * map. Each name is read once, and later calls return the same Icon object.
 */
package kasa.swing;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import kasa.library.Nat;

/**Ikony z resources (kasa/swing/icons), nacitane raz a drzane v pamati.
 */
public final class Icons {
	private static final Map<String, Icon> icons = new HashMap<>();

	private Icons() {
	}

	/**
	 * synchronized guards the shared HashMap, so two threads cannot load and store a name at the
	 * same time.
	 */
	public static synchronized Icon getIcon(String name) {
		Icon icon = icons.get(name);
		if(icon == null) {
			URL url = Icons.class.getResource("icons/" + name);
			// A missing resource throws instead of caching null, so a wrong name fails on every
			// call.
			if(url == null)
				throw new IllegalArgumentException(Nat.nox("Ikona %1 neexistuje", name));
			icon = new ImageIcon(url);
			icons.put(name, icon);
		}
		return icon;
	}
}
