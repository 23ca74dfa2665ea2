/*
 * Runs the end-of-game screen: an escape timer that counts up, an "escaped" heading, a scrollable
 * list of milestones and button-press counts, and buttons to reset, export a share image, or open
 * a link. The screen moves between the MODE values through setMode, which hides the current group
 * of sprites with tweens and then, once the hide finishes, runs a callback that stores the new
 * mode and shows the next group. All animation runs on the shared TweenManager, so nothing changes
 * until that manager is updated. Work that needs the sprite batch is deferred by setting flags,
 * which draw() checks on the next frame: once to build the scroller content, and once per image
 * export.
 */
package com.talvemex.tinyescape.e2;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Back;
import aurelienribon.tweenengine.equations.Quint;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.ScreenUtils;
import com.talvemex.tinyescape.e2.Tweener.BitmapFontCacheTweener;
import com.talvemex.tinyescape.e2.Tweener.ScrollerTweener;
import com.talvemex.tinyescape.e2.Tweener.SpriteTweener;
import com.talvemex.tinyescape.e2.Tweener.StatsTweener;
import com.talvemex.tinyescape.e2.Tweener.TimerTweener;
import com.talvemex.tinyescape.e2.scene.SceneManager;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

public class Stats {	
	/**
	 * STATS is the main view, CONFIRM asks before a reset, SUCCESS and FAIL report the result of
	 * the gallery export, and WRITE is the step in between while the export runs.
	 */
	public enum MODE {STATS, CONFIRM, SUCCESS, FAIL, WRITE}; 
	
	/**
	 * Offscreen target for the share image. It is non-null only while drawImage runs, because that
	 * method disposes it and clears it before returning.
	 */
	private FrameBuffer imageBuffer;
	
	/**
	 * Value the timer displays while it counts up. StatsTweener.TIME animates it, and draw()
	 * copies it into the timer each frame until updateTime is cleared.
	 */
	private int time;
	
	/**
	 * Cleared when the count-up tween completes, so the timer keeps its final value instead of
	 * being overwritten every frame.
	 */
	private boolean updateTime = true;
	/**
	 * Set once gallery access is granted. draw() checks it on the next frame, because rendering
	 * the image needs the renderer's batch.
	 */
	private boolean drawImage = false;
	
	/**
	 * Changes only inside the callbacks below, after the hide animation ends. While a transition
	 * is running, this still holds the old mode.
	 */
	private MODE mode = MODE.STATS;
	
	private Settings settings;
	private TweenManager tweens;
	private SceneManager scenes;
	private Data data;
	private Main main;
	
	/** Have the stats been drawn into the scroller? */
	private boolean statsDrawn;
	
	/**
	 * The callbacks below are the second half of setMode. Each stores its target mode and then
	 * starts the show animation for that mode's sprites.
	 */
	private TweenCallback setConfirmCallback = new TweenCallback() {
		@Override
		public void onEvent(int type, BaseTween<?> source) {
			mode = MODE.CONFIRM;
			showConfirm();
		}
	};
	
	private TweenCallback setStatsCallback = new TweenCallback() {
		@Override
		public void onEvent(int type, BaseTween<?> source) {
			mode = MODE.STATS;
			showStats();
		}
	};
	
	private TweenCallback setSuccessCallback = new TweenCallback() {
		@Override
		public void onEvent(int type, BaseTween<?> source) {
			mode = MODE.SUCCESS;
			showResult(true);
		}
	};
	
	private TweenCallback setFailCallback = new TweenCallback() {
		@Override
		public void onEvent(int type, BaseTween<?> source) {
			mode = MODE.FAIL;
			showResult(false);
		}
	};
	
	/**
	 * WRITE has no sprites of its own. It only starts the gallery request, 0.1 s after the stats
	 * view has finished fading out.
	 */
	private TweenCallback setWriteCallback = new TweenCallback() {
		@Override
		public void onEvent(int type, BaseTween<?> source) {
			mode = MODE.WRITE;
			//request gallery access after a short delay
			Tween
			.call(requestGalleryCallback)
			.delay(0.1f)
			.start(tweens);
		}
	};
	
	/**
	 * Wraps requestGallery so it can be scheduled on the tween manager.
	 */
	private TweenCallback requestGalleryCallback = new TweenCallback() {
		@Override
		public void onEvent(int type, BaseTween<?> source) {
			//=============================
			//	Request access to gallery
			//=============================
			requestGallery();
		}
	};
	
	/**
	 * Runs after the reset fade-out finishes, so main.reset happens behind a fully faded screen.
	 */
	private TweenCallback resetCallback = new TweenCallback() {
		@Override
		public void onEvent(int type, BaseTween<?> source) {
			main.reset(true);
		}
	};
	
	/**
	 * Cached text for the large "escaped" heading. It starts invisible at y 189, and showStats
	 * slides it down to 184 as it fades in.
	 */
	private BitmapFontCache escapedCache;
	
	private Sprite btnReset;
	private Sprite btnGallery;
	
	/**
	 * Hit boxes are taken before setScale(1.5f), so they match the size the buttons settle at when
	 * shown (scale 1), not their enlarged hidden size.
	 */
	private Rectangle btnResetBB;
	private Rectangle btnGalleryBB;

	private Sprite btnMore;
	private Rectangle btnMoreBB;
	
	private Sprite confirm;
	private Sprite btnBack;
	private Rectangle btnBackBB;
	
	private Sprite btnResetConfirm;
	private Sprite btnResetCancel;
	private Rectangle btnResetConfirmBB;
	private Rectangle btnResetCancelBB;
	
	/**
	 * Scrollable panel whose contents drawStats renders once.
	 */
	private Scroller stats;
	
	private Sprite success;
	private Sprite fail;
	
	/**
	 * Builds every sprite in its hidden state (alpha 0, usually scale 1.5), then calls showStats
	 * to animate the first view in. It also starts the timer count-up and a delayed sound. The
	 * language returned by data picks the EN or NL atlas region for each labelled sprite.
	 */
	public Stats(final Main main, final Data data, final Settings settings, final SceneManager scenes, final Control control, final TweenManager tweens) {		
		//===========================
		//	Assign dependencies
		//===========================
		this.settings = settings;
		this.tweens = tweens;
		this.scenes = scenes;
		this.data = data;
		this.main = main;
		
		//===========================
		//	Stats not drawn yet
		//===========================
		statsDrawn = false;
		
		//===========================
		//	Create big font
		//===========================
		BitmapFont font = data.assets.get("gfx/04b03.fnt", BitmapFont.class);
		
		// The heading is laid out at x 0 first, so that its measured width can be used to centre
		// it on the next line.
		escapedCache = new BitmapFontCache(font);
		escapedCache.setColor(Main.THEME_COLOR);
		escapedCache.addText(data.getText("escaped").asString().toUpperCase(), 0, 0);
		escapedCache.setPosition((int)(Main.WIDTH  - escapedCache.getLayouts().get(0).width) * 0.5f,  189);
		escapedCache.setAlphas(0f);
		
		//===========================
		//	Create buttons
		//===========================
		Data.LAN lan = data.getLanguage();
		
		btnReset = data.atlas.createSprite(lan==Data.LAN.EN? "btn_reset_en":"btn_reset_nl");
		btnGallery = data.atlas.createSprite(lan==Data.LAN.EN? "btn_gallery_en":"btn_gallery_nl");
		
		// Centres the gallery and reset buttons as one row with a 6-pixel gap. For example, with a
		// width of 160 and two 40-wide buttons, bx is 37: gallery goes at 37 and reset at 37 + 40
		// + 6 = 83.
		float bx = (Main.WIDTH - btnReset.getWidth() - btnGallery.getWidth() - 6) * 0.5f; 
		
		btnReset.setPosition((int)(bx + btnGallery.getWidth() + 6), 19);
		btnResetBB = btnReset.getBoundingRectangle();
		btnReset.setScale(1.5f);
		btnReset.setAlpha(0f);
		
		btnGallery.setPosition((int)bx, 19);
		btnGalleryBB = btnGallery.getBoundingRectangle();
		btnGallery.setScale(1.5f);
		btnGallery.setAlpha(0f);
		
		btnMore = data.atlas.createSprite(lan==Data.LAN.EN? "btn_more_en":"btn_more_nl");
		btnMore.setPosition((int)((Main.WIDTH - btnMore.getWidth()) * 0.5f), 0);
		btnMoreBB = btnMore.getBoundingRectangle();
		btnMore.setScale(1.5f);
		btnMore.setAlpha(0f);
		
		confirm = data.atlas.createSprite(lan==Data.LAN.EN? "confirm_en":"confirm_nl");
		confirm.setPosition((int)((Main.WIDTH - confirm.getWidth()) * 0.5f), 102);
		confirm.setAlpha(0f);
		confirm.setScale(1.5f);
		
		btnBack = data.atlas.createSprite(lan==Data.LAN.EN? "btn_back_en":"btn_back_nl");
		btnBack.setPosition((int)((Main.WIDTH - btnBack.getWidth()) * 0.5f), 67);
		btnBackBB = btnBack.getBoundingRectangle();
		btnBack.setScale(1.5f);
		btnBack.setAlpha(0f);
				
		// The confirm and cancel buttons keep unlabelled sprites and sit side by side at y 80.
		btnResetConfirm = data.atlas.createSprite("btn_enabled");
		btnResetConfirm.setPosition(75 - btnResetConfirm.getWidth(), 80);
		btnResetConfirm.setAlpha(0f);
		
		btnResetCancel = data.atlas.createSprite("btn_disabled");
		btnResetCancel.setPosition(85, 80);
		btnResetCancel.setAlpha(0f);
		
		// As with the other buttons, these boxes are read before scaling. They use the positions
		// set just above.
		btnResetConfirmBB = btnResetConfirm.getBoundingRectangle();
		btnResetCancelBB = btnResetCancel.getBoundingRectangle();
		
		btnResetConfirm.setScale(1.5f);
		btnResetCancel.setScale(1.5f);
		
		// Moves the confirm button to its final x after its hit box was captured. Touches are
		// still tested against the box recorded above.
		btnResetConfirm.setPosition(59, 80);
		btnResetCancel.setPosition(85, 80);
		
		//===========================
		//	Create stats
		//===========================
		stats = new Scroller(150, 100, 5, 46, main.getRenderer(), data.atlas);
		stats.setAlpha(0f);
		
		//===========================
		//	Create messages
		//===========================
		success = data.atlas.createSprite(lan==Data.LAN.EN? "msg_gallery_success_en":"msg_gallery_success_nl");
		success.setPosition((int)((Main.WIDTH - success.getWidth()) * 0.5f), 102);
		success.setScale(1.5f);
		success.setAlpha(0f);
		
		fail = data.atlas.createSprite(lan==Data.LAN.EN? "msg_gallery_fail_en":"msg_gallery_fail_nl");
		fail.setPosition((int)((Main.WIDTH - fail.getWidth()) * 0.5f), 102);
		fail.setScale(1.5f);
		fail.setAlpha(0f);
		
		//===========================
		//	Setup timer
		//===========================
		settings.timer.setAlpha(0f);
		// The timer starts large and invisible, and showStats shrinks it to scale 3 as it fades
		// in. update(0) makes it show zero until the count-up begins.
		settings.timer.setScale(5f);
		settings.timer.update(0);
		
		//===========================
		//	Show stats
		//===========================
		showStats();
		
		//===========================
		//	Show screen
		//===========================
		scenes.screenFade(Main.SCREEN_FADE, 0.15f, 0f, null);
		// Input is enabled straight away, while the fade-in and show tweens are still running.
		control.enable();
		
		//===========================
		//	Timer animation
		//===========================
		Tween.to(this, StatsTweener.TIME, 3)
		.target(data.getMilestoneTime(Data.MILESTONE.ESCAPE))
		.ease(Quint.INOUT)
		.setCallback(new TweenCallback() {
			@Override
			public void onEvent(int type, BaseTween<?> source) {
				// Runs when the 3-second Quint.INOUT count-up toward the escape milestone time
				// completes, which freezes the timer at that time.
				updateTime = false;
			}})
		.start(tweens);
		
		//===========================
		//	Play sound
		//===========================
		Tween
		.call(new TweenCallback() {
			@Override
			public void onEvent(int type, BaseTween<?> source) {
				// Scheduled 2.35 s after construction, just before the 3-second count-up ends.
				data.playSound("score");
			}
		})
		.delay(2.35f)
		.start(tweens);
	}
	
	/**
	 * Called from the CONFIRM view. It hides the dialog and, in parallel, fades the screen to full
	 * over 0.25 s; resetCallback then resets the game. The mode is left unchanged.
	 */
	public void reset() {
		hideConfirm(null);
		scenes.screenFade(1f, 0.25f, 0f, resetCallback);
	}
	
	/**
	 * Second step of the export flow, run after WRITE is entered. Any failure here ends in FAIL
	 * via onSaveImageResult(false).
	 */
	public void requestGallery() {
		try {
			Bridge bridge = main.getBridge(); 
			
			// Without a bridge or external storage the export cannot proceed, so the failure is
			// reported at once.
			if (bridge == null || Gdx.files.isExternalStorageAvailable() == false) {
				onRequestGalleryResult(false);
			} else {
				//we need to check / request the gallery permission
				bridge.checkGalleryPermission();
			}
		} catch (Exception e) {
			// Any exception from the bridge or the storage check is treated the same as a refusal.
			onRequestGalleryResult(false);
		}
	}
	
	/**
	 * Only records the grant; the actual rendering happens in draw() on the next frame. A refusal
	 * becomes a failed save, which switches the screen to FAIL.
	 */
	public void onRequestGalleryResult(boolean result) {
		if (result) {
			//we can now draw to save to the gallery
			drawImage = true;
		} else {
			onSaveImageResult(false);
		}
	}
	
	/**
	 * Renders a 160×200 share card at 4× scale into an offscreen buffer, reads back its pixels
	 * into a Pixmap, and hands it to the bridge to save. The flag is cleared first, so the work
	 * runs only once per grant. The batch projection is saved and restored around the work so the
	 * normal frame drawn afterwards is unaffected.
	 */
	public void drawImage(Renderer renderer) {
		drawImage = false;
		
		//==============================
		//	Prepare render details
		//==============================
		Matrix4 projCache = new Matrix4();  
		OrthographicCamera canvasCam = new OrthographicCamera();
		
		BitmapFont font = data.assets.get("gfx/04b03.fnt", BitmapFont.class);
		
		GlyphLayout layout = new GlyphLayout();
		
		//==============================
		//	Prepare render details
		//==============================
		SpriteBatch batch = renderer.batch;
		
		//Store the current projection matrix so it can be restored afterwards
		projCache.set(batch.getProjectionMatrix());
		// Flushes anything already queued, so it is drawn with the old projection and not into the
		// image.
		batch.flush();
		
		//==============================
		//	Create canvas cam
		//==============================
		float scale = 4f;
		
		// 160×200 world units at a scale of 4 give a 640×800 pixel buffer.
		int width = (int)(160 * scale);
		int height = (int)(200 * scale);
		
		// A new buffer is created for every export and disposed before this method returns.
		imageBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, width, height, false);
		
		imageBuffer.getColorBufferTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
		
		// The buffer-sized ortho view, centred on (80, 100) with zoom 0.25, shows exactly world x
		// 0–160 and y 0–200 and stretches it across the 640×800 pixels.
		canvasCam.setToOrtho(false, width, height);
		canvasCam.position.x = 80;
		canvasCam.position.y = 100;
		canvasCam.zoom = 0.25f;
		canvasCam.update();
		batch.setProjectionMatrix(canvasCam.combined);
		// The colour channels blend normally. The alpha channel adds the source alpha to the
		// existing alpha, weighted by the destination alpha.
		batch.setBlendFunctionSeparate(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, GL20.GL_SRC_ALPHA, GL20.GL_DST_ALPHA);
		
		// From here until end(), draw calls render into the offscreen buffer.
		imageBuffer.begin();
		
		//==============================
		//	Background
		//==============================		
		Sprite background = data.atlas.createSprite("share_img");
		background.draw(batch);
		
		//==============================
		//	Escaped
		//==============================
		font.setColor(Color.BLACK);
		
		String txt = data.getText("escapedShare").asString().toUpperCase();
		layout.setText(font, txt);
		// Centres the text inside a 91-unit box that starts at x 51. For example, a 31-unit-wide
		// string gives (91 − 31) × 0.5 + 51 = 81.
		font.draw(batch, txt, (int)((91 - layout.width) * 0.5f) + 51, 138);
		
		//==============================
		//	Time
		//==============================
		font.getData().setScale(2f);
		
		String timeShare = Util.prettyTime(data.getMilestoneTime(Data.MILESTONE.ESCAPE));
		layout.setText(font, timeShare);
		font.draw(batch, timeShare, (int)((91 - layout.width) * 0.5f) + 51, 128);
		
		//==============================
		//	Date
		//==============================
		font.setColor(Color.WHITE);
		font.getData().setScale(1f);
		
		String dateStr = Util.prettyDate("dd-MM-yyyy");
		layout.setText(font, dateStr);
		// Right-aligns the date so that it ends at x 155, near the right edge of the 160-wide
		// card.
		font.draw(batch, dateStr, 155 - layout.width, 9);
		
		//===========================
		//	Buttons
		//===========================
		font.setColor(Main.THEME_COLOR);
		
		// Counts only history entries whose button is one of the eight keys seeded below.
		// buttonSum totals the same entries, so it always equals the sum of the eight counts.
		ArrayList<Data.HistoryItem> history = data.getHistory();
		EnumMap<Data.BUTTON, Integer> buttons = new EnumMap<Data.BUTTON, Integer>(Data.BUTTON.class);
		int buttonSum = 0;
		
		buttons.put(Data.BUTTON.LOOK, 0);
		buttons.put(Data.BUTTON.USE, 0);
		
		buttons.put(Data.BUTTON.ITEM1, 0);
		buttons.put(Data.BUTTON.ITEM2, 0);
		
		buttons.put(Data.BUTTON.LEFT, 0);
		buttons.put(Data.BUTTON.RIGHT, 0);
		
		buttons.put(Data.BUTTON.UP, 0);
		buttons.put(Data.BUTTON.DOWN, 0);
		
		for (Data.HistoryItem item : history) {
			if (buttons.containsKey(item.b)) {
				buttons.put(item.b, buttons.get(item.b) + 1);
				
				buttonSum = buttonSum + 1;
			}
		}
		
		String buttonStr;
		
		// EnumMap iterates in the enum's declaration order, but each count is placed by its key.
		// The layout is two rows of four centre points (25, 62, 98, 134): LOOK, USE, ITEM1 and
		// ITEM2 at y 78, and UP, DOWN, LEFT and RIGHT at y 42.
		for (Map.Entry<Data.BUTTON, Integer> entry : buttons.entrySet()) {
			buttonStr = entry.getValue().toString();
			
			layout.setText(font, buttonStr);
			
			switch (entry.getKey()) {
			case LOOK: 
				font.draw(batch, buttonStr, 25 - (int)(layout.width * 0.5f), 78);
				break;
			case USE:
				font.draw(batch, buttonStr, 62 - (int)(layout.width * 0.5f), 78);
				break;
			case ITEM1: 
				font.draw(batch, buttonStr, 98 - (int)(layout.width * 0.5f), 78);
				break;
			case ITEM2:
				font.draw(batch, buttonStr, 134 - (int)(layout.width * 0.5f), 78);
				break;
			case UP: 
				font.draw(batch, buttonStr, 25 - (int)(layout.width * 0.5f), 42);
				break;
			case DOWN:
				font.draw(batch, buttonStr, 62 - (int)(layout.width * 0.5f), 42);
				break;
			case LEFT: 
				font.draw(batch, buttonStr, 98 - (int)(layout.width * 0.5f), 42);
				break;
			case RIGHT:
				font.draw(batch, buttonStr, 134 - (int)(layout.width * 0.5f), 42);
				break;
			default:
				break;
			}
		}
		
		//===========================
		//	Total
		//===========================
		font.getData().markupEnabled = true;
		
		// With markup turned on, the label is drawn in white and the count in the theme colour
		// within one string. Markup is switched off again right after, so other text is not parsed
		// for colour tags.
		String totalStr = "[#FFFFFF]" + data.getText("total").asString().toUpperCase() + " [" + Main.THEME_COLOR_HEX + "]" + buttonSum;
		layout.setText(font, totalStr);
		font.draw(batch, totalStr, (int)((160 - layout.width) * 0.5f), 27);
		
		font.getData().markupEnabled = false;
		
		// Flushes so every queued sprite and glyph reaches the offscreen buffer before its pixels
		// are read.
		batch.flush();
		
		//==============================
		//	Restore camera matrices
		//==============================
		batch.setProjectionMatrix(projCache);
		
		//==============================
		//	Create image
		//==============================
		byte[] pixels = ScreenUtils.getFrameBufferPixels(0, 0, width, height, true);
		
		// The pixels are read on the line above while the offscreen buffer is still bound. Reading
		// after end() would capture the screen instead. The true argument flips the rows
		// vertically.
		imageBuffer.end();
		
		// Copies the raw RGBA bytes into a Pixmap of the same size, so that the buffer itself can
		// be disposed right away.
		Pixmap pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);      
		BufferUtils.copy(pixels, 0, pixmap.getPixels(), pixels.length);
		
		imageBuffer.dispose();
		imageBuffer = null;
		
		//==============================
		//	Save image to gallery
		//==============================
		try {
			// The Pixmap is handed to the bridge here. It is disposed in this method only if the
			// call throws, for example when there is no bridge.
			main.getBridge().saveImage(pixmap);
		} catch (Exception e) {
			if (pixmap.isDisposed() == false) {
				pixmap.dispose();
			}			

			//unknown error
			onSaveImageResult(false);
		}
	}
	
	/**
	 * Both outcomes leave WRITE, so setMode runs the SUCCESS or FAIL callback immediately, without
	 * a hide delay.
	 */
	public void onSaveImageResult(boolean success) {
		setMode(success ? MODE.SUCCESS : MODE.FAIL);
	}
	
	/**
	 * Touch handling depends on the stored mode. Touches that arrive during a transition are
	 * therefore matched against the previous mode's hit boxes.
	 */
	public void touch(float posX, float posY) {
		if (mode == MODE.STATS) {
			//===========================
			//	Stats
			//===========================
			stats.touch(posX, posY);
			
			//===========================
			//	Buttons
			//===========================
			if (btnGalleryBB.contains(posX, posY)) {
				//==========================
				//	Gallery button
				//==========================
				data.playSound("settings_btn");
				// Starts the export flow: stats hide for 0.25 s, then WRITE is entered, and the
				// gallery request follows 0.1 s later.
				setMode(MODE.WRITE);
				
			} else if(btnMoreBB.contains(posX, posY)) {
				//==========================
				//	Play more button
				//==========================
				Gdx.net.openURI("https://www.more-games.example");
				
			}  else if(btnResetBB.contains(posX, posY)) {
				//==========================
				//	Reset button
				//==========================
				data.playSound("settings_btn");
				// Hides the stats view and, once it is hidden, shows the confirmation dialog.
				setMode(MODE.CONFIRM);
			}
		} else if (mode == MODE.CONFIRM) {
			//===========================
			//	Confirm reset
			//===========================
			if (btnResetConfirmBB.contains(posX, posY)) {
				//==========================
				//	Reset button
				//==========================
				data.playSound("settings_btn");
				// Confirming goes straight to reset() without a mode change; the screen fades out
				// and the game resets.
				reset();
				
			} else if(btnResetCancelBB.contains(posX, posY)) {
				//==========================
				//	Cancel button
				//==========================
				data.playSound("settings_btn");
				// Cancelling hides the dialog and then brings the stats view back.
				setMode(MODE.STATS);
				
			}
		} else if (mode == MODE.SUCCESS || mode == MODE.FAIL) {
			// The back button is shared by both result messages. Its hit box is recomputed in
			// showResult.
			if(btnBackBB.contains(posX, posY)) {
				//==========================
				//	Back button
				//==========================
				data.playSound("settings_btn");
				setMode(MODE.STATS);
				
			}
		}
	}
	
	/**
	 * Dragging is forwarded to the scroller in every mode.
	 */
	public void drag(float posX, float posY) {
		stats.drag(posX, posY);
	}
	
	/**
	 * Each element fades to full alpha while shrinking from its hidden 1.5 (timer: 5) scale with
	 * Back.OUT overshoot, all over 0.25 s.
	 */
	private void showStats() {
		Timeline.createParallel()
		.push(Tween.to(settings.timer, TimerTweener.ALPHA, 0.25f).target(1))
		.push(Tween.to(settings.timer, TimerTweener.SCALE, 0.25f).target(3).ease(Back.OUT))
		.start(tweens);
		
		Timeline.createParallel()
		.push(Tween.to(escapedCache, BitmapFontCacheTweener.ALPHA, 0.25f).target(1))
		.push(Tween.to(escapedCache, BitmapFontCacheTweener.Y, 0.25f).target(184).ease(Back.OUT))
		.start(tweens);
		
		Timeline.createParallel()
		.push(Tween.to(btnReset, SpriteTweener.ALPHA, 0.25f).target(1))
		.push(Tween.to(btnReset, SpriteTweener.SCALE, 0.25f).target(1).ease(Back.OUT))
		.start(tweens);
		
		Timeline.createParallel()
		.push(Tween.to(btnGallery, SpriteTweener.ALPHA, 0.25f).target(1))
		.push(Tween.to(btnGallery, SpriteTweener.SCALE, 0.25f).target(1).ease(Back.OUT))
		.start(tweens);
		
		Timeline.createParallel()
		.push(Tween.to(btnMore, SpriteTweener.ALPHA, 0.25f).target(1))
		.push(Tween.to(btnMore, SpriteTweener.SCALE, 0.25f).target(1).ease(Back.OUT))
		.start(tweens);
		
		Tween.to(stats, ScrollerTweener.ALPHA, 0.25f).target(1).start(tweens);
	}
	
	/**
	 * This is the reverse of showStats. The callback is scheduled for 0.25 s, the same length as
	 * the hide tweens, so the next view appears only after these sprites are gone.
	 */
	private void hideStats(TweenCallback callback) {
		Timeline.createParallel()
		.push(Tween.to(settings.timer, TimerTweener.ALPHA, 0.25f).target(0))
		.push(Tween.to(settings.timer, TimerTweener.SCALE, 0.25f).target(5).ease(Back.IN))
		.start(tweens);
		
		Timeline.createParallel()
		.push(Tween.to(escapedCache, BitmapFontCacheTweener.ALPHA, 0.25f).target(0))
		.push(Tween.to(escapedCache, BitmapFontCacheTweener.Y, 0.25f).target(189).ease(Back.IN))
		.start(tweens);
		
		Timeline.createParallel()
		.push(Tween.to(btnReset, SpriteTweener.ALPHA, 0.25f).target(0))
		.push(Tween.to(btnReset, SpriteTweener.SCALE, 0.25f).target(1.5f).ease(Back.IN))
		.start(tweens);
		
		Timeline.createParallel()
		.push(Tween.to(btnGallery, SpriteTweener.ALPHA, 0.25f).target(0))
		.push(Tween.to(btnGallery, SpriteTweener.SCALE, 0.25f).target(1.5f).ease(Back.IN))
		.start(tweens);
		
		Timeline.createParallel()
		.push(Tween.to(btnMore, SpriteTweener.ALPHA, 0.25f).target(0))
		.push(Tween.to(btnMore, SpriteTweener.SCALE, 0.25f).target(1.5f).ease(Back.IN))
		.start(tweens);
		
		Tween.to(stats, ScrollerTweener.ALPHA, 0.25f).target(0).start(tweens);
		
		if (callback != null) {
			Tween.call(callback).delay(0.25f).start(tweens);
		}
	}
	
	/**
	 * Tweens are started individually instead of in a Timeline, but they share the same 0.25 s
	 * length, so they still run together.
	 */
	private void showConfirm() {
		Tween.to(confirm, SpriteTweener.ALPHA, 0.25f).target(1).start(tweens);
		Tween.to(confirm, SpriteTweener.SCALE, 0.25f).target(1).ease(Back.OUT).start(tweens);
		
		Tween.to(btnResetConfirm, SpriteTweener.ALPHA, 0.25f).target(1).start(tweens);
		Tween.to(btnResetConfirm, SpriteTweener.SCALE, 0.25f).target(1).ease(Back.OUT).start(tweens);
		
		Tween.to(btnResetCancel, SpriteTweener.ALPHA, 0.25f).target(1).start(tweens);
		Tween.to(btnResetCancel, SpriteTweener.SCALE, 0.25f).target(1).ease(Back.OUT).start(tweens);
	}
	
	private void hideConfirm(TweenCallback callback) {
		Tween.to(confirm, SpriteTweener.ALPHA, 0.25f).target(0).start(tweens);
		Tween.to(confirm, SpriteTweener.SCALE, 0.25f).target(1.5f).ease(Back.IN).start(tweens);
		
		Tween.to(btnResetConfirm, SpriteTweener.ALPHA, 0.25f).target(0).start(tweens);
		Tween.to(btnResetConfirm, SpriteTweener.SCALE, 0.25f).target(1.5f).ease(Back.IN).start(tweens);
		
		Tween.to(btnResetCancel, SpriteTweener.ALPHA, 0.25f).target(0).start(tweens);
		Tween.to(btnResetCancel, SpriteTweener.SCALE, 0.25f).target(1.5f).ease(Back.IN).start(tweens);
		
		if (callback != null) {
			Tween.call(callback).delay(0.25f).start(tweens);
		}
	}
	
	/**
	 * Only the chosen message is shown. The back button is then placed 6 units below that message,
	 * and its hit box is taken at this new position.
	 */
	private void showResult(boolean isSuccess) {
		Tween.to(btnBack, SpriteTweener.ALPHA, 0.25f).target(1).start(tweens);
		Tween.to(btnBack, SpriteTweener.SCALE, 0.25f).target(1).ease(Back.OUT).start(tweens);
		
		Tween.to(isSuccess ? success : fail, SpriteTweener.ALPHA, 0.25f).target(1).start(tweens);
		Tween.to(isSuccess ? success : fail, SpriteTweener.SCALE, 0.25f).target(1).ease(Back.OUT).start(tweens);
		
		// Uses the message's unscaled y, because Sprite.getY is the position and is not affected
		// by the scale tween.
		btnBack.setY((isSuccess ? success : fail).getY() - 6 - btnBack.getHeight());
		
		btnBackBB = btnBack.getBoundingRectangle();
	}
	
	/**
	 * Both messages are hidden because this method does not know which one is showing. Fading one
	 * that is already hidden changes nothing.
	 */
	private void hideMessage(TweenCallback callback) {
		Tween.to(btnBack, SpriteTweener.ALPHA, 0.25f).target(0).start(tweens);
		Tween.to(btnBack, SpriteTweener.SCALE, 0.25f).target(1.5f).ease(Back.IN).start(tweens);
		
		Tween.to(success, SpriteTweener.ALPHA, 0.25f).target(0).start(tweens);
		Tween.to(success, SpriteTweener.SCALE, 0.25f).target(1.5f).ease(Back.IN).start(tweens);
		
		Tween.to(fail, SpriteTweener.ALPHA, 0.25f).target(0).start(tweens);
		Tween.to(fail, SpriteTweener.SCALE, 0.25f).target(1.5f).ease(Back.IN).start(tweens);
		
		if (callback != null) {
			Tween.call(callback).delay(0.25f).start(tweens);
		}
	}
	
	/**
	 * Builds the scroller content once; draw() calls it on the first frame. Text is laid out with
	 * y starting at 0 and moving downward, while contentHeight counts the total height. The
	 * finished text is then shifted up by contentHeight so it hangs from the top of the panel.
	 */
	private void drawStats(Renderer renderer) {		
		statsDrawn = true;
		
		SpriteBatch batch = renderer.batch;
		
		GlyphLayout layout = new GlyphLayout();
		
		//==============================
		//	Create a new font cache
		//==============================
		BitmapFont font = data.assets.get("gfx/04b03.fnt", BitmapFont.class);
		// A local cache collects all the text, so it can be moved and drawn in a single call after
		// the page height is known.
		BitmapFontCache fontCache = new BitmapFontCache(font);
		
		//==============================
		//	Set up
		//	
		//	y moves down each time a
		//	line has been added, while
		//	contentHeight grows so
		//	we can scroll
		//==============================
		int y = 0;
		int contentHeight = 0;
		float lineHeight = 0;
		
		//==============================
		//	Set up
		//==============================
		ArrayList<Data.MilestoneItem> milestones = data.getMilestones();
		ArrayList<Data.HistoryItem> history = data.getHistory();
		
		// The order here matches the drawing loop at the end of this method. Index 0 ends up
		// top-left and index 7 ends up bottom-right.
		Sprite[] buttons = new Sprite[] {
			data.atlas.createSprite("btn_look_white"),
			data.atlas.createSprite("btn_use_white"),
			
			data.atlas.createSprite("btn_inventory"),
			data.atlas.createSprite("btn_inventory"),
			
			data.atlas.createSprite("btn_left_white"),
			data.atlas.createSprite("btn_right_white"),
			
			data.atlas.createSprite("btn_up_white"),
			data.atlas.createSprite("btn_down_white")
		};
		
		//==============================
		//	Set up
		//==============================
		EnumMap<Data.MILESTONE, Integer> milestonelst = new EnumMap<Data.MILESTONE, Integer>(Data.MILESTONE.class);

		// Milestones of these five kinds are tallied and listed with a count. Every other
		// milestone is listed as its own line with its time.
		milestonelst.put(Data.MILESTONE.CRUMBS, 0);
		milestonelst.put(Data.MILESTONE.FEED, 0);
		milestonelst.put(Data.MILESTONE.SHOOT, 0);
		milestonelst.put(Data.MILESTONE.WOODENBOX, 0);
		milestonelst.put(Data.MILESTONE.DRAWING, 0);
		
		EnumMap<Data.BUTTON, Integer> buttonlst = new EnumMap<Data.BUTTON, Integer>(Data.BUTTON.class);
		
		buttonlst.put(Data.BUTTON.LOOK, 0);
		buttonlst.put(Data.BUTTON.USE, 0);

		buttonlst.put(Data.BUTTON.ITEM1, 0);
		buttonlst.put(Data.BUTTON.ITEM2, 0);

		buttonlst.put(Data.BUTTON.LEFT, 0);
		buttonlst.put(Data.BUTTON.RIGHT, 0);

		buttonlst.put(Data.BUTTON.UP, 0);
		buttonlst.put(Data.BUTTON.DOWN, 0);

		//==============================
		//	Milestones
		//==============================
		for (Data.MilestoneItem item : milestones) {
			// Each line's text and value share the same y. The step down is the taller of the two
			// layouts plus 7 units of spacing.
			if (milestonelst.containsKey(item.m)) {
				milestonelst.put(item.m, milestonelst.get(item.m) + 1);
			} else {
				//=============================
				//	Task
				//=============================
				fontCache.setColor(Color.WHITE);
				
				String description = data.getMilestoneName(item.m);
				
				GlyphLayout boxDescriptionLayout = fontCache.addText(description, 0, y);
				
				//=============================
				//	Timing
				//=============================
				String timing = Util.prettyTime(item.t);
				layout.setText(font, timing);
				
				fontCache.setColor(Main.THEME_COLOR);
				// Right-aligns the value 9 units in from the scroller's right edge.
				GlyphLayout boxTimingLayout = fontCache.addText(timing, stats.getWidth() - layout.width - 9, y);
				
				//=============================
				//	Calculate y pos
				//=============================
				lineHeight = Math.max(boxDescriptionLayout.height, boxTimingLayout.height) + 7;
				
				y = (int)(y - lineHeight);
				contentHeight = (int)(contentHeight + lineHeight);
			}
		}
		
		//==============================
		//	Misc task
		//==============================
		int miscPadding = 7;
		
		// Adds a 7-unit gap between the timed milestones and the counted ones.
		y = y - miscPadding;
		contentHeight = contentHeight + miscPadding;
		
		// Counted milestone kinds that never occurred are skipped, so only kinds with at least one
		// occurrence get a line.
		for (Map.Entry<Data.MILESTONE, Integer> item : milestonelst.entrySet()) {
			//=============================
			//	If 0, we don't draw it
			//=============================
			if (item.getValue() == 0) {
				continue;
			}
			
			//=============================
			//	Task
			//=============================
			fontCache.setColor(Color.WHITE);
			
			String description = data.getMilestoneName(item.getKey());
			
			GlyphLayout boxDescriptionLayout = fontCache.addText(description, 0, y);
			
			//=============================
			//	Count
			//=============================
			String countText = item.getValue() + "x";
			layout.setText(font, countText);
			
			fontCache.setColor(Main.THEME_COLOR);
			GlyphLayout boxTimingLayout = fontCache.addText(countText, stats.getWidth() - layout.width - 9, y);
			
			//=============================
			//	Calculate y pos
			//=============================
			lineHeight = Math.max(boxDescriptionLayout.height, boxTimingLayout.height) + 7;
			
			y = (int)(y - lineHeight);
			contentHeight = (int)(contentHeight + lineHeight);
		}
		
		//==============================
		//	Task counts
		//==============================
		fontCache.setColor(Main.THEME_COLOR);
		
		// This gap moves y down but is not added to contentHeight. The 92 units added below cover
		// the button grid instead.
		y = y - miscPadding;
		
		// Only the eight seeded buttons are counted. History entries for any other button are
		// ignored.
		for (Data.HistoryItem historyItem : history) {
			if (buttonlst.containsKey(historyItem.b)) {
				buttonlst.put(historyItem.b, buttonlst.get(historyItem.b) + 1);
			}
		}
		
		// Counts sit in two columns, matching the icon grid drawn below. The left column is
		// right-aligned to x 61 (70 − 9) for LOOK, USE, ITEM1 and ITEM2. The right column is
		// right-aligned to the scroller edge for LEFT, RIGHT, UP and DOWN. Rows are spaced 23
		// units apart, starting 5 below y.
		for (Map.Entry<Data.BUTTON, Integer> entry : buttonlst.entrySet()) {
			//=============================
			//	Task counts
			//=============================
			String countText = entry.getValue() + "x";
			layout.setText(font, countText);
			
			switch (entry.getKey()) {
			case LOOK: 
				fontCache.addText(countText, 70 - layout.width - 9, y - 5);
				break;
			case USE:
				fontCache.addText(countText, 70 - layout.width - 9, y - 5 - 23);
				break;
			case ITEM1: 
				fontCache.addText(countText, 70 - layout.width - 9, y - 5 - 46);
				break;
			case ITEM2:
				fontCache.addText(countText, 70 - layout.width - 9, y - 5 - 69);
				break;
			case UP: 
				fontCache.addText(countText, stats.getWidth() - layout.width - 9, y - 5 - 46);
				break;
			case DOWN:
				fontCache.addText(countText, stats.getWidth() - layout.width - 9, y - 5 - 69);
				break;
			case LEFT: 
				fontCache.addText(countText, stats.getWidth() - layout.width - 9, y - 5);
				break;
			case RIGHT:
				fontCache.addText(countText, stats.getWidth() - layout.width - 9, y - 5 - 23);
				break;
			default:
				break;
			}
		}
			
		//===========================
		//	Calculate height of page
		//===========================
		contentHeight = contentHeight + 92;
		
		// The page is 160 wide. Its height is the text lines plus the 7-unit gap plus 92 units
		// reserved for the four 23-unit icon rows.
		stats.setContentSize(160, contentHeight);
		stats.startContent(renderer);
		
		//===========================
		//	Draw
		//===========================
		fontCache.setPosition(0, contentHeight);
		// The cache was positioned at contentHeight on the previous line, so text laid out at y 0
		// starts at the top of the page and the negative y values go down from there.
		fontCache.draw(batch);
		
		//===========================
		//	Draw buttons
		//===========================
		int count = buttons.length;
		
		// Draws the icons bottom-up from the end of the array. For example, i = 0 puts index 7
		// (down) at (80, 0), i = 3 puts index 4 (left) at (80, 69), i = 4 puts index 3 (second
		// inventory) at (0, 0), and i = 7 puts index 0 (look) at (0, 69).
		for (int i = 0; i < count; i++) {
			Sprite button = buttons[count - i - 1];
			
			button.setPosition(i > 3 ? 0 : 80, (i > 3 ? i - 4 : i) * 23);
			button.draw(batch);
		}
		
		// Everything drawn between startContent and endContent becomes the scroller's content.
		stats.endContent(renderer);
	}

	/**
	 * Picks the show callback for the target mode, then hides the current mode's sprites and runs
	 * that callback once the hide is done. A request for the mode that is already stored does
	 * nothing.
	 */
	public void setMode(MODE mode) {
		if (this.mode == mode) {
			return;
		}

		TweenCallback callback = null;

		//==================================
		//	We determine callback
		//==================================
		switch (mode) {
			case STATS: callback = setStatsCallback; break;
			case CONFIRM: callback = setConfirmCallback; break;
			case SUCCESS: callback = setSuccessCallback; break;
			case FAIL: callback = setFailCallback; break;
			case WRITE: callback = setWriteCallback; break;
		}

		//==================================
		//	We determine hide method
		//==================================
		switch (this.mode) {
			// The hide is chosen by the mode being left, not by the mode being entered.
			case STATS:
				hideStats(callback);
				break;

			case CONFIRM:
				hideConfirm(callback);
				break;

			case SUCCESS:
			case FAIL:
				hideMessage(callback);
				break;

			// WRITE has nothing visible to hide, so the next mode's callback runs on the next
			// tween update.
			case WRITE:
				//immediately go to next
				Tween.call(callback).start(tweens);

				break;
		}
	}
	
	/**
	 * Draw order matters here. The export image is rendered first, so its projection changes are
	 * undone before the normal frame. The scroller content is built once, and the result messages
	 * are drawn last so they sit on top.
	 */
	public void draw(Renderer renderer) {
		SpriteBatch batch = renderer.batch;
		Timer timer = settings.timer;
		
		//==========================
		//	Draw image
		//==========================
		if (drawImage) {
			// The deferred export runs inside the render loop, where the batch is available.
			drawImage(renderer);
		}
		
		//==========================
		//	Draw
		//==========================
		if (statsDrawn == false) {
			// This runs only on the first frame, because drawStats sets statsDrawn.
			drawStats(renderer);
		}
		
		// Pushes the tweened time into the timer until the count-up finishes.
		if (updateTime) {
			settings.timer.update(time);
		}
		
		//===========================
		//	Confirm
		//===========================
		confirm.draw(batch);
		
		btnResetConfirm.draw(batch);
		btnResetCancel.draw(batch);
		
		//===========================
		//	Buttons
		//===========================
		btnReset.draw(batch);
		btnMore.draw(batch);
		btnGallery.draw(batch);
		btnBack.draw(batch);

		//===========================
		//	Big escaped
		//===========================
		escapedCache.draw(batch);
		
		//===========================
		//	Stats
		//===========================
		stats.draw(renderer);
		
		//===========================
		//	Draw timer
		//===========================
		timer.setPosition((Main.WIDTH - timer.width * timer.scale) * 0.5f, Main.HEIGHT - timer.height * timer.scale - 10);
		// The timer is placed using its current scale, so it stays centred horizontally and keeps
		// its top 10 units below the top edge while its scale animates.
		timer.draw(renderer);
		
		//===========================
		//	Draw messages
		//===========================
		fail.draw(batch);
		success.draw(batch);
	}
	
	/**
	 * getTime and setTime give the tween engine access to the animated time value.
	 */
	public int getTime() {
		return time;
	}
	
	public void setTime(int time) {
		this.time = time;
	}
	
	/**
	 * The new size is not used. The scroller is refreshed against the main renderer instead.
	 */
	public void resize(int width, int height) {
		stats.update(main.getRenderer());
	}
	
	/**
	 * imageBuffer is normally already null at this point, because drawImage releases it before
	 * returning.
	 */
	public void dispose() {
		if (imageBuffer != null) {
			imageBuffer.dispose();
		}
		
		if (stats != null) {
			stats.dispose();
		}
	}
}
