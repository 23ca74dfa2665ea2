package com.talvemex.tinyescape.e2;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

/**
 * Hosts Main on the desktop, in a window of the game's 160:184 shape. It hands Main no Bridge.
 */
public class DesktopLauncher {
	public static void main(String[] args) {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("Tiny Escape");
		config.setWindowedMode(Main.WIDTH * 3, Main.HEIGHT * 3);
		new Lwjgl3Application(new Main(), config);
	}
}
