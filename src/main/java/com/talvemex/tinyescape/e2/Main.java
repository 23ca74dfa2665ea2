/*
 * Runs the game's libGDX lifecycle and owns every top-level component. create registers the tween
 * accessors and builds Data, the TweenManager, the Renderer and the Preloader. render then polls
 * asset loading until the preloader hides and calls onDataLoaded, which builds Settings and calls
 * reset to construct and cross-wire the per-game objects. Each frame, render draws exactly one of
 * four things: the active scene with its UI, the Talvemex sequence, the language buttons or the
 * preloader. The dirty flag makes the next render recreate the renderer's buffers after a resize
 * or resume.
 */
package com.talvemex.tinyescape.e2;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.talvemex.tinyescape.e2.entity.Entity;
import com.talvemex.tinyescape.e2.scene.SceneManager;

public class Main extends ApplicationAdapter {
	public static final float FOCUS_FADE = 0.4f;
	public static final int HEIGHT = 184;
	public static final float MAX_SCALE = 10;
	/**
	 * In render, the screen fader's alpha is divided by this and multiplied by 30 to give the blur
	 * amount, so alpha 0.75 gives 30 and alpha 0.375 gives 15.
	 */
	public static final float SCREEN_FADE = 0.75f;
	public static final String THEME_COLOR_HEX = "#ffce08";
	public static final int WIDTH = 160;

	public static final Color THEME_COLOR = Color.valueOf(THEME_COLOR_HEX);

	/**
	 * Set while the first scene's history text plays, and cleared when it ends; Player.move
	 * finishes move tweens instantly while it is set.
	 */
	public boolean historyMode = false;

	/**
	 * Filled in resize from Gdx.graphics, and kept at their previous values if that call throws.
	 */
	public int safeAreaInsetTop = 0;
	public int safeAreaInsetBottom = 0;

	private Bridge bridge;
	private boolean blur = false;
	private Talvemex talvemex;
	/**
	 * Starts true, so the first render creates the buffers.
	 */
	private boolean dirty = true;
	/**
	 * Makes sure preloader.hide is called once, because assets.update keeps returning true on
	 * every later frame while the hide tween runs.
	 */
	private boolean init = false;

	private Control control;
	private Data data;
	private Stats stats;

	private Inventory inventory;

	private Player player;

	private Preloader preloader;
	private Renderer renderer;

	private Settings settings;
	private SceneManager scenes;

	private TextBalloon balloon;
	private State state;
	private TweenManager tweens;

	@Override
	public void create() {
		// With pedantic off, setting a uniform that a shader does not declare is ignored instead
		// of throwing.
		ShaderProgram.pedantic = false;

		// Accessors must be registered before any tween targets these types. Player, for example,
		// tweens itself through PlayerTweener.
		Tween.registerAccessor(Player.class, new Tweener.PlayerTweener());
		Tween.registerAccessor(Entity.class, new Tweener.EntityTweener());
		Tween.registerAccessor(Sprite.class, new Tweener.SpriteTweener());
		Tween.registerAccessor(Timer.class, new Tweener.TimerTweener());
		Tween.registerAccessor(SceneManager.class, new Tweener.SceneManagerTweener());
		Tween.registerAccessor(Talvemex.class, new Tweener.TalvemexTweener());
		Tween.registerAccessor(BitmapFontCache.class, new Tweener.BitmapFontCacheTweener());
		Tween.registerAccessor(OrthographicCamera.class, new Tweener.CameraTweener());
		Tween.registerAccessor(Scroller.class, new Tweener.ScrollerTweener());
		Tween.registerAccessor(Stats.class, new Tweener.StatsTweener());

		// Built first because the preloader atlas is read from data.assets.
		data = new Data(this);
		tweens = new TweenManager();
		renderer = new Renderer(this, tweens);
		// Holds only the preloader atlas; render drives loading through data.assets.update until
		// it reports completion.
		preloader = new Preloader(data.assets.get("gfx/preloader.txt", TextureAtlas.class), data, tweens);
	}

	// Called once the preloader has finished loading the assets.
	public void onDataLoaded() {
		// Reached from the preloader's hide callback in render.
		data.onDataLoaded();

		// Settings must exist before reset, which passes it to Control and wires the balloon,
		// control and scenes into it.
		settings = new Settings(this, data, tweens, renderer);

		// Init main game.
		reset(false);

		// With no language chosen, only the language buttons appear; render's language branch
		// draws the control alone while no scene is active.
		if (data.getLanguage() == null) {
			control.showLanguageButtons();
		} else {
			// update text related stuff.
			settings.updateLanguage(data.getLanguage(), false);
			// remove the game's UI temporarily and play the first scene's history text.
			historyMode = true;
			scenes.setScene(1);
			// When the history finishes, the UI comes back through a scene transition and the
			// scene is told the history has played.
			control.doHistory(new TweenCallback() {
				@Override
				public void onEvent(int i, BaseTween<?> baseTween) {
					historyMode = false;
					// add back the game's UI.
					scenes.transition = 1;
					scenes.transitionOut();
					if (scenes.scene != null) {
						scenes.scene.onHistoryPlayed();
					}

				}
			});
		}
	}

	/**
	 * Rebuilds every per-game object. Constructors run first, and the setters after them link
	 * objects that need each other, such as control and scenes. Stats is disposed first because it
	 * was built with the old scenes and control.
	 */
	public void reset(boolean fullReset) {
		// reset all states and progress.
		if (stats != null) {
			stats.dispose();
			stats = null;
		}

		state = new State();

		player = new Player(this, data.atlas, tweens);

		balloon = new TextBalloon(this, data.atlas, data, tweens);

		inventory = new Inventory(data.atlas, tweens, balloon, data);

		control = new Control(this, data.atlas, tweens, renderer.sceneCamera, balloon, player, inventory, data, settings);

		// Dispose the previous scenes.
		if (scenes != null) {
			scenes.dispose();
		}

		// Created after control because it takes control in its constructor, while control only
		// receives it afterwards through setSceneManager.
		scenes = new SceneManager(this, data.atlas, renderer, tweens, state, balloon, inventory, player, data, control);

		control.setSceneManager(scenes);

		player.setSceneManager(scenes);
		player.setControl(control);
		inventory.setControl(control);

		settings.setTextBalloon(balloon);
		settings.setControl(control);
		settings.setSceneManager(scenes);

		// Set the game controls.
		Gdx.input.setInputProcessor(control);

		// Only a full reset clears saved data and replays the intro; the start-up call passes
		// false.
		if (fullReset) {
			// reset the data too.
			data.reset(true);
			// play the intro cutscene.
			showTalvemex();
		}
	}

	/**
	 * A non-null stats turns on blur in render and is drawn last, above the settings.
	 */
	public void showStats() {
		stats = new Stats(this, data, settings, scenes, control, tweens);
		data.playSound("flash");
	}

	/**
	 * Render draws this only while no scene is active; its completion callback starts scene 1,
	 * then disposes it and clears the reference so render switches to the scene branch.
	 */
	public void showTalvemex() {
		talvemex = new Talvemex(data.atlas, data.assets, tweens, data, new TweenCallback() {
			@Override
			public void onEvent(int i, BaseTween<?> baseTween) {
				scenes.setScene(1);
				talvemex.dispose();
				talvemex = null;
			}
		});
	}

	@Override
	public void resize(int w, int h) {
		super.resize(w, h);
		// Try to fetch the current safe area insets; failures are ignored.
		try {
			safeAreaInsetBottom = Gdx.graphics.getSafeInsetBottom();
			safeAreaInsetTop = Gdx.graphics.getSafeInsetTop();
		} catch (Exception e) {}
		// Pass resize event to components.
		renderer.resize(w,h);
		if (talvemex != null) {
			talvemex.resize(w,h);
		}
		if (control != null) {
			control.resize(w, h);
		}
		if (scenes != null) {
			scenes.resize(w, h);
		}
		if (stats != null) {
			stats.resize(w,h);
		}
		// Buffers are rebuilt on the next render rather than here.
		dirty = true;
	}

	@Override
	public void render() {
		if (dirty) {
			dirty = false;
			renderer.createBuffers();
		}
		float delta = Gdx.graphics.getDeltaTime();
		SpriteBatch batch = renderer.batch;
		OrthographicCamera sceneCamera = renderer.sceneCamera;

		// Clear screen and update tweens.
		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		// Tweens advance before drawing so this frame shows their new values.
		tweens.update(delta);

		batch.begin();

		if (scenes != null && scenes.scene != null) {
			// Recomputed every frame, so closing settings or clearing stats stops the blur at
			// once.
			blur = settings.shown || stats != null;

			if (blur) {
				renderer.startBlur();
			}

			scenes.update(delta);

			// The balloon follows the player: it sits 13 px above the player's y, and 14 px to the
			// right unless the player faces left, so a right-facing player at x=32 puts it at
			// x=46.
			balloon.setPosition(player.x + (player.direction == Player.DIRECTION.LEFT ? 0 : 14), player.y + 13);
			balloon.setHookDirection(player.direction == Player.DIRECTION.LEFT ? TextBalloon.HOOK_DIRECTION.LEFT : TextBalloon.HOOK_DIRECTION.RIGHT);

			// Draw world objects.
			sceneCamera.translate(scenes.scene.spriteOffset[0], -scenes.scene.spriteOffset[1]);
			sceneCamera.update();
			batch.setProjectionMatrix(sceneCamera.combined);

			scenes.draw();

			batch.setProjectionMatrix(sceneCamera.combined);

			balloon.draw(renderer);

			sceneCamera.translate(-scenes.scene.spriteOffset[0], scenes.scene.spriteOffset[1]);
			sceneCamera.update();

			if (blur) {
				renderer.endBlur((scenes.screenFader.getColor().a / SCREEN_FADE) * 30f);
			}

			// The fader is drawn after endBlur and with the pixel camera, so it lies outside the
			// blurred pass and covers the whole screen.
			batch.setProjectionMatrix(renderer.pixelCamera.combined);

			scenes.screenFader.draw(batch);

			batch.setProjectionMatrix(sceneCamera.combined);

			// Draw top level button area.
			control.draw(renderer);

			batch.setProjectionMatrix(sceneCamera.combined);

			// Draw settings area on top of everything.
			settings.draw(renderer);

			// Drawn after settings so the button stays on top of the settings panel.
			control.drawSettingsButton(renderer);

			if (stats != null) {
				stats.draw(renderer);
			}

		} else if (talvemex != null) {
			batch.setProjectionMatrix(sceneCamera.combined);
			talvemex.draw(renderer);
		} else if (control != null && data.getLanguage() == null) {
			batch.setProjectionMatrix(sceneCamera.combined);
			control.draw(renderer);
		} else if (preloader != null) {
			// assets.update loads incrementally and returns true once everything has loaded.
			if (data.assets.update() && !init) {
				init = true;
				preloader.hide(new TweenCallback() {
					@Override
					public void onEvent(int i, BaseTween<?> baseTween) {
						onDataLoaded();
						// Cleared after onDataLoaded, so later frames take one of the other
						// branches.
						preloader = null;
					}
				});
			}
			// Still drawn while its hide tween runs, so the fade-out is visible.
			preloader.draw(batch, sceneCamera, data.assets.getProgress());
		}

		batch.end();
	}

	@Override
	public void pause() {
		data.onPause();
	}

	@Override
	public void resume() {
		data.onResume();
		dirty = true;
	}

	@Override
	public void dispose() {
		// Each of these may never have been created or may already be cleared, hence the null
		// checks.
		if (talvemex != null) {
			talvemex.dispose();
		}
		if (stats != null) {
			stats.dispose();
		}
		if (scenes != null) {
			scenes.dispose();
		}
		if (data != null) {
			data.dispose();
		}
		if (renderer != null) {
			renderer.dispose();
		}
	}

	// Forward to Stats class.
	public void onRequestGalleryResult(boolean saveImage) {
		if (stats != null) {
			stats.onRequestGalleryResult(saveImage);
		}
	}

	// Forward to Stats class.
	public void onSaveImageResult(boolean success) {
		if (stats != null) {
			stats.onSaveImageResult(success);
		}
	}

	public Renderer getRenderer(){return renderer;}
	public Stats getStats(){return stats;}
	public Control getControl(){return control;}
	public Data getData() {
		return data;
	}
	/**
	 * Returns null until setBridge has been called.
	 */
	public Bridge getBridge() {
		return bridge;
	}
	public void setBridge(Bridge bridge){
		this.bridge = bridge;
	}
}
