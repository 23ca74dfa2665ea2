/*
 * Holds the game's shared state: the loaded assets, the localized text, the play clock, and the
 * button history and milestone log that are saved between runs. The constructor loads the
 * preloader atlas at once and queues every other asset. onDataLoaded then takes the atlas and
 * data.json and restores the saved state from the local file via load(). After that, setLanguage
 * picks the text and milestone-name subtrees that the text getters read. getTime stamps each
 * history and milestone entry, and onPause stores the clock and writes the file.
 */
package com.talvemex.tinyescape.e2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.ShaderProgramLoader;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.TimeUtils;
import com.talvemex.tinyescape.e2.loader.JsonLoader;

import java.util.ArrayList;
import java.util.Iterator;

public class Data {
	public static final String DATA_FILE = "tinyescape.dat";

	/**
	 * Only EN and NL are handled by setLanguage; any other value leaves the previous text and
	 * milestone subtrees in place.
	 */
	public static enum LAN {EN, NL};

	public static enum BUTTON {LEFT, RIGHT, UP, DOWN, LOOK, USE, ITEM1, ITEM2, BLOCK_1, BLOCK_2, BLOCK_3, BLOCK_4, BLOCK_5, BLOCK_6, BLOCK_7, BLOCK_8, BLOCK_9, BLOCK_10, BLOCK_11, BLOCK_12, BLOCK_13, BLOCK_14, BLOCK_15, BLOCK_16, LOCK_1, LOCK_2, LOCK_3, LOCK_4, LOCK_5, LOCK_6, LOCK2_LEFT, LOCK2_RIGHT, LOCK2_RESET};

	public static enum MILESTONE {GUN, PERISCOPE, SHOOT, FEED, FEED_1ST, CRUMBS_1ST, CRUMBS, TREE, DRAWING, ROD, KNIFE_SHOT, KNIFE, WOODENBOX_1ST, WOODENBOX, ROPE, CRATE, LOCK1_SOLVED, LOCK2_SOLVED, REMOTE, ESCAPE};

	/**
	 * One logged button press: the button and the play-clock time in milliseconds from getTime
	 * when it was pressed.
	 */
	public static class HistoryItem {
		public BUTTON b;
		public long t;
	}

	/**
	 * One reached milestone and the play-clock time in milliseconds when it was first logged.
	 */
	public static class MilestoneItem {
		public MILESTONE m;
		public long t;
	}

	/**
	 * The exact shape written to and read from DATA_FILE by libGDX Json, so renaming or retyping a
	 * field changes the saved format.
	 */
	public static class Datastore {
		public LAN lan;
		public boolean sound;
		public long time;
		public ArrayList<HistoryItem> history;
		public ArrayList<MilestoneItem> milestones;
	}

	public TextureAtlas atlas;

	private Main main;
	private JsonValue milestone;
	private JsonValue lan;
	private ArrayList<HistoryItem> history;
	private ArrayList<MilestoneItem> milestones;
	
	private boolean sound;
	/**
	 * Wall-clock millisecond that play time counts from; it is pushed back by prevTime so the
	 * clock resumes instead of restarting.
	 */
	private long startTime;
	/**
	 * Play time already accumulated when the clock was last paused or loaded.
	 */
	private long prevTime;
	/**
	 * Only decides whether onResume restarts the clock; getTime itself does not read it.
	 */
	private boolean timing;
	
	private LAN currLan;
	private Json json;
	public JsonValue data;

	public AssetManager assets;

	public Data(Main main) {
		this.main = main;

		sound = true;

		// Starts from an empty history and a zeroed clock; with false nothing is written, so an
		// existing save file is untouched until load() reads it.
		reset(false);

		json = new Json();
		// With prototypes off, libGDX Json writes every field, including those equal to their
		// defaults, so each saved field is present on reload.
		json.setUsePrototypes(false);

		assets = new AssetManager();
		assets.setLoader(JsonValue.class, new JsonLoader(new InternalFileHandleResolver()));
		assets.load("gfx/preloader.txt", TextureAtlas.class);
		// finishLoading blocks until the preloader atlas is ready, so it can be shown while the
		// queued assets below load asynchronously.
		assets.finishLoading();

		assets.load("data.json", JsonValue.class);
		assets.load("gfx/04b03.fnt", BitmapFont.class);
		assets.load("gfx/spritesheet.txt", TextureAtlas.class);
		// The anonymous parameter pairs this fragment shader with its own vertex shader file
		// instead of the loader's default lookup.
		assets.load("gfx/ripple.frag", ShaderProgram.class, new ShaderProgramLoader.ShaderProgramParameter() {{vertexFile = "gfx/main.vert";}});
		assets.load("gfx/blur.frag", ShaderProgram.class, new ShaderProgramLoader.ShaderProgramParameter() {{vertexFile = "gfx/blur.vert";}});
		assets.load("sfx/talvemex_ambiance.mp3", Sound.class);
		assets.load("sfx/talvemex_ring.mp3", Sound.class);
		assets.load("sfx/santa_walk.mp3", Sound.class);
		assets.load("sfx/santa_jump.mp3", Sound.class);
		assets.load("sfx/santa_fall.mp3", Sound.class);
		assets.load("sfx/lightswitch.mp3", Sound.class);
		assets.load("sfx/bird.mp3", Sound.class);
		assets.load("sfx/itemfound.mp3", Sound.class);
		assets.load("sfx/put.mp3", Sound.class);
		assets.load("sfx/door.mp3", Sound.class);
		assets.load("sfx/present.mp3", Sound.class);
		assets.load("sfx/curtain.mp3", Sound.class);
		assets.load("sfx/candle.mp3", Sound.class);
		assets.load("sfx/codepanel1_enter.mp3", Sound.class);
		assets.load("sfx/codepanel1_found.mp3", Sound.class);
		assets.load("sfx/codepanel2_enter.mp3", Sound.class);
		assets.load("sfx/tree_off.mp3", Sound.class);
		assets.load("sfx/highfive.mp3", Sound.class);
		assets.load("sfx/helium.mp3", Sound.class);
		assets.load("sfx/drawer1.mp3", Sound.class);
		assets.load("sfx/drawer2.mp3", Sound.class);
		assets.load("sfx/score.mp3", Sound.class);
		assets.load("sfx/settings.mp3", Sound.class);
		assets.load("sfx/settings_btn.mp3", Sound.class);
		assets.load("sfx/flash.mp3", Sound.class);
	}

	/**
	 * Must run only after the queued assets have finished loading, because AssetManager.get throws
	 * for an asset that is not loaded yet.
	 */
	public void onDataLoaded() {
		atlas = assets.get("gfx/spritesheet.txt", TextureAtlas.class);
		data = assets.get("data.json", JsonValue.class);

		load();
	}

	public void setLanguage(LAN lan) {
		currLan = lan;

		JsonValue txt = data.get("text");
		JsonValue ms = data.get("milestones");

		if (lan == LAN.EN) {
			this.lan = txt.get("en");
			milestone = ms.get("en");
		}
		else if (lan == LAN.NL) {
			this.lan = txt.get("nl");
			milestone = ms.get("nl");
		}
	}

	public LAN getLanguage() {
		return currLan;
	}

	public boolean getSound() {
		return sound;
	}

	public void setSound(boolean enabled) {
		sound = enabled;
	}

	public String getEpisode() {
		return "TINY ESCAPE #" + data.get("app").getInt("episode");
	}

	public int getEpisodeNo() {
		return data.get("app").getInt("episode");
	}

	public String getTitle() {
		JsonValue l = data.get("app");
		// For episode 2 and title "abc" this yields "#2 ABC".
		return "#" + l.getInt("episode") + " " + l.getString("title").toUpperCase();
	}

	public String getMilestoneName(MILESTONE m) {
		return milestone.getString(m.name());
	}

	/**
	 * Returns the time of the first matching entry, or 0 if the milestone has not been logged.
	 */
	public long getMilestoneTime(MILESTONE m) {
		Iterator<MilestoneItem> i = milestones.iterator();
		while (i.hasNext()) {
			MilestoneItem mi = i.next();
			if (mi.m == m) {
				return mi.t;
			}
		}

		return 0;
	}

	public JsonValue getText(String key) {
		return lan.get(key);
	}

	public String getRandomText(String key) {
		JsonValue text = lan.get(key);
		String[] arr = text.asStringArray();
		// Picks one entry of a JSON string array, using Util.randomInt with bounds 0 and length −
		// 1 as the index range.
		return arr[Util.randomInt(0, arr.length - 1)];
	}

	public JsonValue getRandomText(String[] keys) {
		String key = keys[Util.randomInt(0, keys.length - 1)];
		return getText(key);
	}

	public ArrayList<HistoryItem> getHistory() {
		return history;
	}

	public ArrayList<MilestoneItem> getMilestones() {
		return milestones;
	}

	public void addHistory(BUTTON event) {
		HistoryItem item = new HistoryItem();
		item.b = event;
		item.t = getTime();

		history.add(item);
	}

	public void addMilestone(MILESTONE event, boolean unique) {
		// In history mode milestones are not logged, so replaying the history does not add entries
		// again.
		if (main.historyMode) return;
		// With unique set, a milestone already in the list is ignored, so only its first time is
		// kept.
		if (unique) {
			Iterator<MilestoneItem> i = milestones.iterator();

			while (i.hasNext()) {
				MilestoneItem item = i.next();
				if (item.m == event) {
					return;
				}
			}
		}

		MilestoneItem item = new MilestoneItem();
		item.m = event;
		item.t = getTime();

		milestones.add(item);
	}

	public void playSound(String sound) {
		// The name must match one of the sfx files queued in the constructor, because get throws
		// for an asset that was never loaded.
		if (!this.sound || main.historyMode) return;
		assets.get("sfx/" + sound + ".mp3", Sound.class).play();
	}

	public void startTime() {
		// Example: with prevTime 5000 and the wall clock at 100000, startTime becomes 95000, so at
		// 101000 getTime returns 6000.
		startTime = TimeUtils.millis() - prevTime;
		timing = true;
	}

	public void stopTime() {
		timing = false;
	}

	public long getTime() {
		long elapsed = prevTime;
		// Zero means the clock has not been started since reset or load, so elapsed stays at the
		// time already played.
		if (startTime != 0) {
			elapsed = TimeUtils.timeSinceMillis(startTime);
		}

		// Caps the reported time at 359999000 ms, so any longer play time reads as that value.
		return elapsed <= 359999000 ? elapsed : 359999000;
	}

	public void onPause() {
		// Until the save is loaded there is nothing of it to store, and saving would overwrite it.
		if (data == null) return;
		// Freezes the elapsed time into prevTime so that onResume, through startTime(), can
		// continue from it without counting the paused span.
		prevTime = getTime();
		save();
	}

	public void onResume() {
		if (timing) {
			startTime();
		}
	}

	public void save() {
		Datastore ds = new Datastore();
		ds.lan = currLan;
		ds.sound = sound;
		ds.time = getTime();
		ds.history = history;
		ds.milestones = milestones;
		// The false argument makes writeString replace the file rather than append to it.
		Gdx.files.local(DATA_FILE).writeString(json.toJson(ds), false);
	}

	public void load() {
		FileHandle file = Gdx.files.local(DATA_FILE);

		if (file.exists()) {
			try {
				// Any exception while reading or parsing is swallowed. Fields assigned before the
				// failure keep their new values, and the rest keep what reset set.
				Datastore ds = json.fromJson(Datastore.class, file);
				setLanguage(ds.lan);
				history = ds.history;
				milestones = ds.milestones;
				sound = ds.sound;
				prevTime = ds.time;
			} catch (Exception e) {}
		}
	}

	public void reset(boolean writeData) {
		stopTime();
		prevTime = startTime = 0;
		timing = false;
		history = new ArrayList<HistoryItem>();
		milestones = new ArrayList<MilestoneItem>();

		// Saving here overwrites the file with the empty state, keeping the current language and
		// sound setting.
		if (writeData) {
			save();
		}
	}

	public void dispose() {
		if (atlas != null) {
			atlas.dispose();
		}

		if (assets != null) {
			assets.dispose();
		}
	}
}
