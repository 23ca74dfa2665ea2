package com.talvemex.tinyescape.e2;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3WindowConfiguration;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.talvemex.tinyescape.e2.scene.SceneManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs the real game as DesktopLauncher does, Main in an Lwjgl3Application window of 480 x 552,
 * and plays it as a player would: key presses and touches through Control, then real time for the
 * tweens. Each start() is a new start of the program, a new Main in a new window, with the save
 * file a test gives. The fork's working directory holds tinyescape.dat.
 */
public class Play {
	static final File SAVE = new File(Data.DATA_FILE);
	static Main main;
	private static Thread gameThread;
	private static Lwjgl3Window window;

	static synchronized void open() throws Exception {
		if (gameThread != null) return;
		final CountDownLatch ready = new CountDownLatch(1);
		Thread thread = new Thread(() -> {
			Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
			config.setWindowedMode(Main.WIDTH * 3, Main.HEIGHT * 3);
			config.setForegroundFPS(60);
			new Lwjgl3Application(new ApplicationAdapter() {
				@Override public void create() { gameThread = Thread.currentThread(); ready.countDown(); }
			}, config);
		});
		thread.setDaemon(true);
		thread.start();
		ready.await();
	}

	/** Hosts one Main in its own window, so each start gets a GL context of its own. */
	static class Host extends ApplicationAdapter {
		final Main game;
		Host(Main game) { this.game = game; }
		@Override public void create() { game.create(); }
		@Override public void resize(int w, int h) { game.resize(w, h); }
		@Override public void render() { game.render(); }
		// A closing window pauses its game; only the current game saves.
		@Override public void pause() { if (game == main) game.pause(); }
		@Override public void dispose() { game.dispose(); }
	}

	/** A new start with the given save ("EN" and a history of button names), or none if null. */
	static void start(String lan, String history) throws Exception {
		open();
		if (lan == null) SAVE.delete();
		else {
			StringBuilder items = new StringBuilder();
			for (String b : history.trim().split("\\s+")) {
				if (!b.isEmpty()) items.append(items.length() > 0 ? "," : "").append("{b:").append(b).append(",t:1000}");
			}
			Files.write(SAVE.toPath(), ("{lan:" + lan + ",sound:true,time:60000,history:[" + items + "],milestones:[]}").getBytes());
		}
		restart();
	}

	/** A new start with the save file as it is: a new Main in a new window. */
	static void restart() throws Exception {
		restart(null);
	}

	/** A new start that runs the call on the game thread as soon as the preloader shows. */
	static void restart(Callable<Boolean> whileLoading) throws Exception {
		Lwjgl3Window old = on(() -> {
			Lwjgl3Window previous = window;
			Lwjgl3WindowConfiguration config = new Lwjgl3WindowConfiguration();
			config.setTitle("Tiny Escape");
			config.setWindowedMode(Main.WIDTH * 3, Main.HEIGHT * 3);
			main = new Main();
			window = ((Lwjgl3Application) Gdx.app).newWindow(new Host(main), config);
			return previous;
		});
		if (whileLoading != null) {
			until(() -> get(main, "preloader") != null, 10);
			if (!on(whileLoading)) throw new AssertionError("loaded before the call");
		}
		until(() -> main.getControl() != null && get(main, "preloader") == null, 30);
		if (old != null) on(() -> { old.closeWindow(); return null; });
		sleep(1);
	}

	/** Runs the call on the game's thread between two frames and returns its result. */
	static <T> T on(Callable<T> call) throws Exception {
		if (Thread.currentThread() == gameThread) return call.call();
		final AtomicReference<T> result = new AtomicReference<T>();
		final AtomicReference<Exception> error = new AtomicReference<Exception>();
		final CountDownLatch done = new CountDownLatch(1);
		Gdx.app.postRunnable(() -> {
			try { result.set(call.call()); } catch (Exception e) { error.set(e); }
			done.countDown();
		});
		if (!done.await(60, java.util.concurrent.TimeUnit.SECONDS)) throw new AssertionError("game thread stopped");
		if (error.get() != null) throw error.get();
		return result.get();
	}

	static void until(Callable<Boolean> condition, float seconds) throws Exception {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (!on(condition)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(50);
		}
	}

	static void sleep(float seconds) throws InterruptedException {
		Thread.sleep((long) (seconds * 1000));
	}

	/** Presses the keys one after the other, each after the game takes input again. */
	static void keys(int... keycodes) throws Exception {
		for (int key : keycodes) {
			until(() -> (Boolean) get(main.getControl(), "enabled"), 10);
			on(() -> main.getControl().keyDown(key));
			sleep(0.4f);
		}
	}

	/** Touches the scene camera's point (x, y). */
	static void touch(float x, float y) throws Exception {
		touch(x, y, 1);
	}

	/** Touches (x, y) the given number of times within one frame. */
	static void touch(float x, float y, int times) throws Exception {
		on(() -> {
			Vector3 v = main.getRenderer().sceneCamera.project(new Vector3(x, y, 0));
			for (int i = 0; i < times; i++) main.getControl().touchDown((int) v.x, (int) (Gdx.graphics.getHeight() - v.y), 0, 0);
			return null;
		});
		sleep(0.5f);
	}

	static void touch(Rectangle r) throws Exception {
		touch(r.x + r.width / 2, r.y + r.height / 2);
	}

	static void touchButton(Control.BUTTON id) throws Exception {
		touch(on(() -> ((Control.ControlButton) ((java.util.Map<?, ?>) get(main.getControl(), "btns")).get(id)).bb));
	}

	static String balloon() throws Exception {
		return on(() -> {
			TextBalloon b = (TextBalloon) get(main, "balloon");
			int index = (Integer) get(b, "index");
			return index < 0 ? "" : ((com.badlogic.gdx.utils.Array<?>) get(b, "text")).get(index).toString();
		});
	}

	static String text(String key) throws Exception {
		return on(() -> main.getData().getText(key).isArray() ? main.getData().getText(key).asStringArray()[0] : main.getData().getText(key).asString());
	}

	static Settings settings() throws Exception { return on(() -> (Settings) get(main, "settings")); }
	static SceneManager scenes() throws Exception { return on(() -> (SceneManager) get(main, "scenes")); }
	static State state() throws Exception { return on(() -> (State) get(main, "state")); }
	static Player player() throws Exception { return on(() -> (Player) get(main, "player")); }
	static Inventory inventory() throws Exception { return on(() -> (Inventory) get(main, "inventory")); }

	static String item(int slot) throws Exception {
		return on(() -> inventory().getItem(slot) == null ? null : inventory().getItem(slot).id);
	}

	static Object get(Object o, String name) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new RuntimeException("no field " + name);
	}
}
