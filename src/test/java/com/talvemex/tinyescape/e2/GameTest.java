/*
 * Plays the game end to end through Play: each test starts the program with a save holding a
 * language and a button history, which the game replays to reach a given point. It then presses
 * keys or touches close-ups and reads scene, tiles, State, inventory, balloon text or the save
 * file by reflection. Every read of game objects goes through on(), so it runs on the game thread
 * between frames. The history constants are meant to follow one another: each begins where the one
 * before it leaves the player, and UP_TO_CRUMBS chains them in play order.
 */
package com.talvemex.tinyescape.e2;

import static com.badlogic.gdx.Input.Keys.A;
import static com.badlogic.gdx.Input.Keys.D;
import static com.badlogic.gdx.Input.Keys.DOWN;
import static com.badlogic.gdx.Input.Keys.LEFT;
import static com.badlogic.gdx.Input.Keys.RIGHT;
import static com.badlogic.gdx.Input.Keys.S;
import static com.badlogic.gdx.Input.Keys.UP;
import static com.talvemex.tinyescape.e2.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.tinyescape.e2.entity.AnimationEntity;
import com.talvemex.tinyescape.e2.entity.Entity;
import com.talvemex.tinyescape.e2.entity.Lock2;
import com.talvemex.tinyescape.e2.entity.SpriteEntity;
import com.talvemex.tinyescape.e2.scene.Scene;
import com.talvemex.tinyescape.e2.scene.Scene1;
import com.talvemex.tinyescape.e2.scene.Scene2;
import com.talvemex.tinyescape.e2.scene.Scene3;
import com.talvemex.tinyescape.e2.scene.Scene4;

import java.io.FileReader;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** The game's jobs, played through Main as the desktop start runs it. */
public class GameTest {
	// Button histories, as the game saves them, that take a new start to a given point.
	static final String SCENE1 = "USE LEFT USE LEFT USE LEFT LEFT LEFT RIGHT LOOK USE RIGHT UP UP UP UP UP UP UP UP ";
	/**
	 * Walks from where SCENE1 ends to the locker and uses it, which leaves the lock1 close-up open
	 * for its taps.
	 */
	static final String TO_LOCKER = "RIGHT RIGHT UP UP UP UP UP LEFT LEFT LEFT LEFT UP USE ";
	/**
	 * The history form of the taps in lockOneOpensOnlyOnItsCode: 2, 6, 3, 2, 4 and 7 presses on
	 * wheels one to six.
	 */
	static final String LOCK1_CODE = "LOCK_1 LOCK_1 LOCK_2 LOCK_2 LOCK_2 LOCK_2 LOCK_2 LOCK_2 LOCK_3 LOCK_3 LOCK_3 LOCK_4 LOCK_4 "
			+ "LOCK_5 LOCK_5 LOCK_5 LOCK_5 LOCK_6 LOCK_6 LOCK_6 LOCK_6 LOCK_6 LOCK_6 LOCK_6 ";
	/**
	 * The only spot the loaded gun hits the knife from; the gun test presses this same walk as
	 * keys.
	 */
	static final String TO_GUN_SPOT = "RIGHT RIGHT RIGHT RIGHT DOWN DOWN RIGHT RIGHT RIGHT RIGHT DOWN DOWN RIGHT RIGHT UP UP UP UP UP LEFT ";
	/**
	 * The two uses leave the gun loaded, and ITEM1 then fires it from the spot, knocking the knife
	 * down.
	 */
	static final String GUN = "USE USE " + TO_GUN_SPOT + "ITEM1 ";
	static final String KNIFE = "DOWN DOWN DOWN DOWN DOWN LEFT LEFT LEFT LEFT LEFT UP UP LEFT USE ";
	/**
	 * Uses the knife from slot one on the rope, which puts the rope in slot one.
	 */
	static final String ROPE = "DOWN DOWN DOWN DOWN DOWN LEFT LEFT LEFT UP ITEM1 ";
	/**
	 * Lays the rope on the tree, then climbs two tiles and takes the rod.
	 */
	static final String TREE = "RIGHT RIGHT RIGHT UP UP UP UP UP RIGHT RIGHT UP ITEM1 UP UP USE ";
	/**
	 * Ends in Scene3, the periscope view, with the periscope used from slot two.
	 */
	static final String PERISCOPE = "DOWN DOWN DOWN RIGHT RIGHT RIGHT DOWN DOWN USE UP LEFT LEFT LEFT LEFT DOWN DOWN DOWN LEFT LEFT ITEM2 ";
	/**
	 * Moves the periscope to its target and uses it twice, which returns to Scene2.
	 */
	static final String SCENE3 = "RIGHT RIGHT UP UP USE USE ";
	/**
	 * Pushes the crate four times to its left end (crate 4 down to 0) and walks onto the ledge and
	 * back.
	 */
	static final String CRATE = "RIGHT RIGHT UP UP UP UP RIGHT RIGHT RIGHT RIGHT UP UP UP LEFT USE LEFT USE LEFT USE LEFT USE LEFT LEFT LEFT RIGHT RIGHT RIGHT ";
	static final String BED = "DOWN DOWN DOWN DOWN RIGHT RIGHT RIGHT RIGHT RIGHT RIGHT UP UP UP UP UP RIGHT RIGHT UP USE RIGHT RIGHT UP USE ";
	static final String CRUMBS = "LEFT LEFT LEFT DOWN DOWN DOWN DOWN DOWN LEFT LEFT LEFT LEFT LEFT DOWN DOWN DOWN RIGHT RIGHT ITEM2 ";
	static final String UP_TO_CRUMBS = SCENE1 + TO_LOCKER + LOCK1_CODE + GUN + KNIFE + ROPE + TREE + PERISCOPE + SCENE3 + CRATE + BED + CRUMBS;
	/**
	 * FISH as key codes, with D pressing ITEM1, so the bird's reaction can be awaited after the
	 * crumbs.
	 */
	static final int[] BIRD_AND_FISH = {LEFT, LEFT, UP, UP, UP, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, UP, UP, RIGHT, RIGHT, DOWN, D};
	static final String FISH = "LEFT LEFT UP UP UP RIGHT RIGHT RIGHT RIGHT RIGHT UP UP RIGHT RIGHT DOWN ITEM1 ";
	static final String TO_HATCH = "LEFT LEFT UP UP UP RIGHT USE ";
	/**
	 * Twenty presses in runs of four, eight, five and three that switch sides each run; after them
	 * the hatch is open.
	 */
	static final String LOCK2_CODE = "LOCK2_RIGHT LOCK2_RIGHT LOCK2_RIGHT LOCK2_RIGHT LOCK2_LEFT LOCK2_LEFT LOCK2_LEFT LOCK2_LEFT LOCK2_LEFT LOCK2_LEFT "
			+ "LOCK2_LEFT LOCK2_LEFT LOCK2_RIGHT LOCK2_RIGHT LOCK2_RIGHT LOCK2_RIGHT LOCK2_RIGHT LOCK2_LEFT LOCK2_LEFT LOCK2_LEFT ";

	/**
	 * Each reader wraps its work in on(); a call made from the game thread runs at once, so these
	 * nest safely.
	 */
	static Scene scene() throws Exception { return on(() -> scenes().scene); }
	static Scene2 scene2() throws Exception { return (Scene2) scene(); }
	static int[] at() throws Exception { return on(() -> new int[]{player().worldX, player().worldY}); }
	static Entity entity(String id) throws Exception { return on(() -> scene().getEntity(id)); }
	static boolean walkable(int x, int y) throws Exception { return on(() -> scene().getTile(x, y).walkable); }
	static Object sceneField(String name) throws Exception { return on(() -> get(scene(), name)); }
	/**
	 * True when the balloon shows any entry of the key's text array, for places where the game
	 * picks one of several lines.
	 */
	static boolean oneOf(String key) throws Exception {
		String shown = balloon();
		return on(() -> Arrays.asList(main.getData().getText(key).asStringArray()).contains(shown));
	}

	/** Touches (x, y) of a close-up that the scene has centred. */
	static void touchCloseUp(String field, float x, float y) throws Exception {
		touchCloseUp(field, x, y, 1);
	}

	/**
	 * x and y are offsets inside the close-up entity, moved up by the scene's vertical sprite
	 * offset; with times above one, every touch lands within one frame.
	 */
	static void touchCloseUp(String field, float x, float y, int times) throws Exception {
		Entity closeUp = (Entity) sceneField(field);
		int[] offset = on(() -> scene().spriteOffset);
		touch(closeUp.x + x, closeUp.y + y + offset[1], times);
	}

	@Test
	public void firstStartOffersLanguagesThenPlaysTheIntro() throws Exception {
		// A null language deletes the save, so the game opens on the language choice with no scene
		// yet.
		start(null, null);
		assertNull(on(() -> main.getData().getLanguage()));
		assertNull(scene());
		touchButton(Control.BUTTON.LAN_EN);
		assertEquals(Data.LAN.EN, on(() -> main.getData().getLanguage()));
		assertNotNull(on(() -> get(main, "talvemex")));
		until(() -> scenes().scene instanceof Scene1, 20);
	}

	@Test
	public void animationsStartWithoutDelaysOrAFirstFrameAndARebuiltOneTakesOver() throws Exception {
		start(null, null);
		TextureAtlas atlas = on(() -> main.getData().atlas);
		TweenManager tweens = on(() -> (TweenManager) get(main, "tweens"));
		AnimationEntity still = new AnimationEntity("still", 0, 0, true, "eyes_2", atlas);
		// A one-frame animation built from JSON must show that frame at once: the entity began on
		// eyes_2, yet its sprite's U matches eyes_1.
		on(() -> { new Animation(still, atlas, tweens, new JsonReader().parse("{idle:{texture:[eyes_1]}}").get("idle")).start(); return null; });
		assertTrue(still.visible);
		assertEquals(atlas.findRegion("eyes_1").getU(), still.sprite.getU(), 0);

		AnimationEntity empty = new AnimationEntity("empty", 0, 0, true, "eyes_1", atlas);
		// A null first frame held for 5000 ms leaves the entity hidden right after start.
		on(() -> { new Animation("idle", empty, atlas, tweens, new String[]{null, "eyes_1"}, new float[]{5000, 50}, null, false, null).start(); return null; });
		assertFalse(empty.visible);

		AnimationEntity eyes = new AnimationEntity("eyes", 0, 0, true, "eyes_1", atlas);
		// Setting idle twice must leave the second one both stored under idle and current, and
		// running.
		on(() -> {
			eyes.setAnimation("idle", atlas, tweens, new String[]{"eyes_1"}, new float[]{50}, null, false, null);
			eyes.setAnimation("idle", atlas, tweens, new String[]{"eyes_2"}, new float[]{50}, null, false, null);
			return null;
		});
		assertSame(((java.util.Map<?, ?>) get(eyes, "animations")).get("idle"), get(eyes, "animation"));
		assertTrue((Boolean) get(get(eyes, "animation"), "running"));
	}

	@Test
	public void tutorialTakesOnlyItsStepsButtonAndEndsInSceneTwo() throws Exception {
		// An empty history with a language set starts the tutorial.
		start("EN", "");
		until(() -> get(main.getControl(), "tutorial") != null, 10);
		float boxX = entity("box").x;
		// The first LEFT moves the player to x 7 but leaves the box where it was.
		keys(LEFT);
		assertEquals(boxX, entity("box").x, 0);
		assertEquals(7, at()[0]);
		keys(S);
		sleep(0.5f);
		// The push shows only after its half-second tween: one tile, 16 units, to the left.
		assertEquals(boxX - 16, entity("box").x, 0);
		keys(LEFT, S, LEFT, S, LEFT, LEFT, LEFT, RIGHT, A, S);
		// The rest of the tutorial is pressed live; after LOOK and USE the rope's sprite stands
		// 112 high.
		assertEquals(112, on(() -> ((SpriteEntity) scene().getEntity("rope")).sprite.getHeight()), 0);
		keys(RIGHT, UP, UP, UP, UP, UP, UP, UP, UP);
		until(() -> get(scenes(), "tinyT") != null, 15);
		until(() -> scenes().scene instanceof Scene2, 15);
	}

	@Test
	public void walkingTurnsFirstAndStopsAtBlockedTilesAndWalls() throws Exception {
		start("EN", SCENE1);
		assertTrue(scene() instanceof Scene2);
		keys(LEFT);
		assertArrayEquals(new int[]{2, 1}, at());
		// Facing left, the first DOWN only turns; the second one walks.
		keys(DOWN);
		assertArrayEquals(new int[]{2, 1}, at());
		assertEquals(Player.DIRECTION.DOWN, on(() -> player().direction));
		keys(DOWN);
		assertArrayEquals(new int[]{2, 0}, at());

		start("EN", SCENE1 + "RIGHT RIGHT UP UP UP UP RIGHT RIGHT RIGHT RIGHT");
		assertArrayEquals(new int[]{6, 4}, at());
		// (7, 4) is walkable and RIGHT still leaves the player at (6, 4), so a wall between the
		// tiles does the stopping.
		assertTrue(walkable(7, 4));
		keys(RIGHT);
		assertArrayEquals(new int[]{6, 4}, at());
	}

	/**
	 * Joins the public fields in the order getFields gives them, so one State before a pause and
	 * after the replay compare as strings.
	 */
	static String fields(Object o) throws Exception {
		StringBuilder all = new StringBuilder();
		for (java.lang.reflect.Field f : o.getClass().getFields()) all.append(f.getName()).append('=').append(f.get(o)).append(' ');
		return all.toString();
	}

	/**
	 * Gives JUnit's int[] form a short name here, since only the other asserts are imported
	 * statically.
	 */
	static void assertArrayEquals(int[] expected, int[] actual) {
		org.junit.Assert.assertArrayEquals(expected, actual);
	}

	@Test
	public void lookAndUseAnswerFromTheFacedTileElseWithADefaultLine() throws Exception {
		// Drops the last three characters, the final "UP ", so that press happens live and the
		// switch to Scene2 with intro2 can be seen.
		start("EN", SCENE1.substring(0, SCENE1.length() - 3));
		keys(UP);
		until(() -> scenes().scene instanceof Scene2, 20);
		until(() -> balloon().equals(text("intro2")), 10);
		// With intro2 showing, A moves the balloon on to intro2's second line rather than looking.
		keys(A);
		assertEquals(on(() -> main.getData().getText("intro2").asStringArray()[1]), balloon());
		keys(A);
		assertEquals(text("toohigh"), balloon());
		keys(DOWN, A);
		assertTrue(oneOf("defaultLook"));
		keys(S);
		assertTrue(oneOf("defaultUse"));
	}

	@Test
	public void itemsFillTwoSlotsAndAThirdCannotBeCarried() throws Exception {
		start("EN", SCENE1 + TO_LOCKER + LOCK1_CODE + GUN + KNIFE);
		assertEquals("knife", item(1));
		keys(DOWN, DOWN, RIGHT, RIGHT, RIGHT, RIGHT, DOWN, S);
		assertEquals("periscope", item(2));
		assertEquals(text("periscope"), balloon());
		// A third pick-up answers cantCarry and leaves both slots as they were.
		keys(RIGHT, RIGHT, UP, UP, UP, UP, UP, RIGHT, RIGHT, UP, S);
		assertEquals(text("cantCarry"), balloon());
		assertEquals("knife", item(1));
		assertEquals("periscope", item(2));
		keys(A, D);
		assertEquals(text("knife"), balloon());
	}

	@Test
	public void lockOneOpensOnlyOnItsCode() throws Exception {
		start("EN", SCENE1 + TO_LOCKER);
		int[] taps = {2, 6, 3, 2, 4, 7};
		for (int wheel = 0; wheel < 6; wheel++) {
			for (int i = 0; i < taps[wheel]; i++) {
				// The locker must stay shut until the very last tap.
				assertEquals(0, state().locker);
				// Wheels sit 14 apart from x 10: wheel 0 at 10, wheel 5 at 80, all at y 26.
				touchCloseUp("lock1", 10 + wheel * 14, 26);
			}
		}
		sleep(0.5f);
		assertEquals(1, state().locker);
		assertTrue(entity("bbgun").visible);
	}

	@Test
	public void loadedGunHitsTheKnifeOnlyFromItsSpotElseMissesAndUnloads() throws Exception {
		start("EN", SCENE1 + TO_LOCKER + LOCK1_CODE + "USE USE");
		assertTrue(state().gunloaded);
		// Fired away from its spot, the gun misses, unloads and leaves the knife at 0.
		keys(A, D);
		assertFalse(state().gunloaded);
		assertEquals(0, state().knife);
		assertTrue(oneOf("bbgun_miss"));
		keys(A, D);
		assertEquals(text("bbgun_notloaded"), balloon());
		// Using the gun reloads it before the walk to the spot.
		keys(A, S);
		assertTrue(state().gunloaded);
		for (String b : TO_GUN_SPOT.trim().split(" ")) keys(b.equals("LEFT") ? LEFT : b.equals("RIGHT") ? RIGHT : b.equals("UP") ? UP : DOWN);
		keys(D);
		assertEquals(1, state().knife);
		// The fallen knife turns (2, 4) unwalkable, and firing empties slot one; the knife test
		// finds that tile walkable again once the knife is taken.
		assertFalse(walkable(2, 4));
		assertNull(item(1));
	}

	@Test
	public void knifeCutsTheRopeAndTheRopeLeadsUpTheTreeToTheRod() throws Exception {
		start("EN", SCENE1 + TO_LOCKER + LOCK1_CODE + GUN);
		keys(DOWN, DOWN, DOWN, DOWN, DOWN, LEFT, LEFT, LEFT, LEFT, LEFT, UP, UP, LEFT, S);
		assertEquals("knife", item(1));
		assertTrue(walkable(2, 4));
		// Cutting the rope hides rope3 and makes (4, 5) unwalkable; laying it on the tree makes
		// (4, 5) walkable again.
		keys(A, DOWN, DOWN, DOWN, DOWN, DOWN, LEFT, LEFT, LEFT, UP, D);
		assertEquals("rope", item(1));
		assertFalse(entity("rope3").visible);
		assertFalse(walkable(4, 5));
		keys(A, RIGHT, RIGHT, RIGHT, UP, UP, UP, UP, UP, RIGHT, RIGHT, UP, D);
		assertTrue(entity("rope_tree").visible);
		assertTrue(walkable(4, 5));
		keys(A, UP, UP, S);
		assertArrayEquals(new int[]{4, 6}, at());
		assertEquals("rod", item(1));
		assertFalse(entity("rod_tree").visible);
	}

	@Test
	public void rodFishesTheRemoteOnlyWhileCrumbsKeepTheBirdAway() throws Exception {
		String toBed = SCENE1 + TO_LOCKER + LOCK1_CODE + GUN + KNIFE + ROPE + TREE + PERISCOPE + SCENE3 + CRATE + BED;
		start("EN", toBed);
		// Without crumbs the bird keeps the remote: after 2.5 s the player is back at (8, 4),
		// still holding the rod.
		keys(A, LEFT, LEFT, LEFT, DOWN, DOWN, DOWN, DOWN, RIGHT, RIGHT, DOWN, D);
		sleep(2.5f);
		assertArrayEquals(new int[]{8, 4}, at());
		assertEquals("rod", item(1));
		assertTrue(entity("remote").visible);

		// With the crumbs down, the same cast sets bird and pulls the remote into slot one.
		start("EN", UP_TO_CRUMBS);
		assertTrue(entity("crumbs").visible);
		keys(BIRD_AND_FISH);
		assertTrue(state().bird);
		until(() -> "remote".equals(item(1)), 5);
		assertFalse(entity("remote").visible);
	}

	@Test
	public void crateOnTheLeftEndOpensTheLedge() throws Exception {
		start("EN", SCENE1 + "RIGHT RIGHT UP UP UP UP RIGHT RIGHT RIGHT RIGHT UP UP UP LEFT");
		// The crate starts at 4; each push drops it by one, and at 0 the ledge at (0, 7) opens.
		assertEquals(4, state().crate);
		keys(S);
		assertEquals(3, state().crate);
		assertFalse(walkable(0, 7));
		keys(LEFT, S, LEFT, S, LEFT, S);
		assertEquals(0, state().crate);
		assertTrue(walkable(0, 7));
		keys(LEFT, LEFT, LEFT);
		assertArrayEquals(new int[]{0, 7}, at());
	}

	@Test
	public void lockTwoOpensOnlyOnTheWholeSequenceAndItsResetStartsOver() throws Exception {
		start("EN", SCENE1 + "RIGHT RIGHT UP UP UP RIGHT RIGHT RIGHT RIGHT RIGHT UP UP UP UP RIGHT USE");
		sleep(0.5f);
		// Nineteen right steps and a reversed twentieth must leave the hatch shut.
		for (int i = 0; i < 20; i++) {
			lock2(i < 19 ? Lock2.CODE[i] : -Lock2.CODE[i]);
		}
		sleep(0.5f);
		assertEquals(0, state().hatch);
		// (98, 17) is the lock's reset; after it the full sequence opens the hatch and shows the
		// drone.
		touchCloseUp("lock2", 98, 17);
		for (int i = 0; i < 20; i++) {
			lock2(Lock2.CODE[i]);
		}
		sleep(0.5f);
		assertEquals(1, state().hatch);
		assertTrue(entity("drone").visible);
	}

	/** A press on lock 2's right half steps -1, on its left half +1. */
	static void lock2(int step) throws Exception {
		touchCloseUp("lock2", step < 0 ? 60 : 22, 17);
	}

	@Test
	public void woodenBoxBlockTurnsThroughItsFourFaces() throws Exception {
		start("EN", SCENE1 + "RIGHT RIGHT UP UP UP LEFT LEFT LEFT DOWN USE");
		// The first block of woodenboxFull, whose currLabel the taps turn.
		Object block = on(() -> ((Object[]) get(get(scene(), "woodenboxFull"), "blocks"))[0]);
		Object first = on(() -> get(block, "currLabel"));
		assertEquals(first, on(() -> get(block, "label1")));
		// Four taps at (17, 17) walk label1 through label4 and back to label1.
		for (String label : new String[]{"label2", "label3", "label4", "label1"}) {
			touchCloseUp("woodenboxFull", 17, 17);
			sleep(0.5f);
			assertEquals(on(() -> get(block, label)), on(() -> get(block, "currLabel")));
		}
		// A second tap while the block turns is dropped, and left out of the history too.
		int entries = on(() -> main.getData().getHistory().size());
		// Two touches in one frame: only one entry is added and the block stops at label2.
		touchCloseUp("woodenboxFull", 17, 17, 2);
		assertEquals(entries + 1, (int) on(() -> main.getData().getHistory().size()));
		assertEquals(on(() -> get(block, "label2")), on(() -> get(block, "currLabel")));
	}

	@Test
	public void periscopeMovesWithinItsRangeAndShowsTheViewOnlyAtTheTarget() throws Exception {
		start("EN", SCENE1 + TO_LOCKER + LOCK1_CODE + GUN + KNIFE + ROPE + TREE + PERISCOPE);
		assertTrue(scene() instanceof Scene3);
		keys(LEFT, DOWN);
		// x and y are Scene3's periscope position; from x 0, three RIGHT presses end at 2, so x
		// stops at 2.
		assertEquals(0, sceneField("x"));
		assertEquals(2, sceneField("y"));
		keys(RIGHT, RIGHT, RIGHT, UP);
		assertEquals(2, sceneField("x"));
		assertEquals(1, sceneField("y"));
		assertFalse(on(() -> scenes().isFocused()));
		// Only at (2, 1) does UP focus the view, after a short tween, and record the TREE
		// milestone.
		keys(UP);
		sleep(0.3f);
		assertTrue(on(() -> scenes().isFocused()));
		assertTrue(on(() -> main.getData().getMilestoneTime(Data.MILESTONE.TREE) > 0));
		keys(S, S);
		until(() -> scenes().scene instanceof Scene2, 5);
		// Leaving the periscope puts the player back in Scene2 at (2, 1), facing left.
		assertArrayEquals(new int[]{2, 1}, at());
		assertEquals(Player.DIRECTION.LEFT, on(() -> player().direction));
	}

	@Test
	public void remoteOnTheOpenHatchEscapesAndTheStatsCountUpToTheEscapeTime() throws Exception {
		start("EN", UP_TO_CRUMBS + FISH + TO_HATCH + LOCK2_CODE);
		assertEquals("remote", item(1));
		assertEquals(1, state().hatch);
		// Using the remote on the open hatch records the ESCAPE milestone and leads to Scene4 and
		// the stats.
		keys(D);
		assertTrue(on(() -> main.getData().getMilestoneTime(Data.MILESTONE.ESCAPE) > 0));
		until(() -> scenes().scene instanceof Scene4, 10);
		until(() -> main.getStats() != null, 20);
		sleep(3.5f);
		// After 3.5 s the stats clock must have counted up to the escape time, within 1 ms.
		assertEquals((double) on(() -> main.getData().getMilestoneTime(Data.MILESTONE.ESCAPE)), (double) on(() -> main.getStats().getTime()), 1);
	}

	@Test
	public void statsResetAsksToConfirmAndGalleryWithoutBridgeFails() throws Exception {
		// The final ITEM1 uses the remote during the replay, so this start goes straight to the
		// stats.
		start("EN", UP_TO_CRUMBS + FISH + TO_HATCH + LOCK2_CODE + "ITEM1");
		until(() -> main.getStats() != null, 20);
		sleep(4);
		touch((Rectangle) on(() -> get(main.getStats(), "btnResetBB")));
		// Reset first asks for confirmation; cancel returns to STATS.
		until(() -> get(main.getStats(), "mode") == Stats.MODE.CONFIRM, 3);
		touch((Rectangle) on(() -> get(main.getStats(), "btnResetCancelBB")));
		until(() -> get(main.getStats(), "mode") == Stats.MODE.STATS, 3);
		sleep(1);
		touch((Rectangle) on(() -> get(main.getStats(), "btnGalleryBB")));
		// With the Main that new Main() builds, the gallery button ends in FAIL mode, and back
		// returns to STATS.
		until(() -> get(main.getStats(), "mode") == Stats.MODE.FAIL, 3);
		sleep(1);
		touch((Rectangle) on(() -> get(main.getStats(), "btnBackBB")));
		until(() -> get(main.getStats(), "mode") == Stats.MODE.STATS, 3);
	}

	@Test
	public void settingsSwitchLanguageKeepSoundOffAndResetToAFreshGame() throws Exception {
		start("EN", SCENE1);
		touchButton(Control.BUTTON.SETTINGS);
		until(() -> settings().shown, 3);
		sleep(0.5f);
		touch((Rectangle) on(() -> get(settings(), "btnNLBB")));
		assertEquals(Data.LAN.NL, on(() -> main.getData().getLanguage()));
		// text() reads the current language, so intro2 must now show in Dutch.
		assertEquals(text("intro2"), balloon());
		touch((Rectangle) on(() -> get(settings(), "btnSoundDisabledBB")));
		assertFalse(on(() -> main.getData().getSound()));
		// A pause writes the save, holding sound off and NL.
		on(() -> { main.pause(); return null; });
		JsonValue saved = new JsonReader().parse(new FileReader(Play.SAVE));
		assertFalse(saved.getBoolean("sound"));
		assertEquals("NL", saved.getString("lan"));
		touch((Rectangle) on(() -> get(settings(), "btnResetBB")));
		until(() -> settings().confirmShown, 3);
		sleep(0.5f);
		touch((Rectangle) on(() -> get(settings(), "btnResetConfirmBB")));
		// Confirmed reset replays the talvemex intro with an empty history and reaches Scene1.
		until(() -> get(main, "talvemex") != null, 5);
		assertTrue(on(() -> main.getData().getHistory().isEmpty()));
		until(() -> scenes().scene instanceof Scene1, 20);
	}

	@Test
	public void pauseSavesAndANewStartReplaysToTheSamePlaceWithTheClockGoingOn() throws Exception {
		// In the tutorial the clock has not started again, and a pause keeps the time played.
		start("EN", "USE");
		on(() -> { main.pause(); return null; });
		// The clock does not run during the tutorial, so the time stays the 60000 that start()
		// wrote.
		assertEquals(60000, new JsonReader().parse(new FileReader(Play.SAVE)).getLong("time"));
		// A pause while the preloader still loads keeps the save as it was.
		byte[] kept = Files.readAllBytes(SAVE.toPath());
		// The call runs while data is still null; the pause then must leave the save byte for byte
		// as it was.
		restart(() -> { boolean loading = main.getData().data == null; main.pause(); return loading; });
		org.junit.Assert.assertArrayEquals(kept, Files.readAllBytes(SAVE.toPath()));

		start("EN", SCENE1 + TO_LOCKER + LOCK1_CODE + GUN + KNIFE);
		keys(DOWN);
		String before = fields(state());
		on(() -> { main.pause(); return null; });
		JsonValue saved = new JsonReader().parse(new FileReader(Play.SAVE));
		long time = saved.getLong("time");
		assertTrue(time >= 60000);
		// The last history entry is the live DOWN, stored under b.
		assertEquals("DOWN", saved.get("history").get(saved.get("history").size - 1).getString("b"));
		restart();
		// Replaying the saved history must restore place, facing, inventory and every public State
		// field, and the clock goes on from the saved time.
		assertArrayEquals(new int[]{3, 4}, at());
		assertEquals(Player.DIRECTION.DOWN, on(() -> player().direction));
		assertEquals("knife", item(1));
		assertEquals(before, fields(state()));
		assertTrue(on(() -> main.getData().getTime()) >= time);
	}
}
