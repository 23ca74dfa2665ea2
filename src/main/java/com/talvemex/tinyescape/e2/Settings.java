/*
 * Shows and hides an animated settings overlay with language, sound and reset controls, and a
 * two-button confirm step before a reset. The constructor builds every fixed sprite in a hidden
 * state (alpha 0, scale 1.5), and updateLanguage builds the four text sprites; updateLanguage must
 * run before draw or touch, because those sprites and the reset hit box only exist after it. Each
 * show or hide kills the tweens on its sprites and starts 0.25 s tweens toward the target look,
 * with callbacks chained after the same delay to move between states. The flags shown and
 * confirmShown gate draw and touch. The control must be set before show, hide or touch runs,
 * because it is used without a null check.
 */
package com.talvemex.tinyescape.e2;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Back;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Rectangle;
import com.talvemex.tinyescape.e2.Tweener.BitmapFontCacheTweener;
import com.talvemex.tinyescape.e2.Tweener.SpriteTweener;
import com.talvemex.tinyescape.e2.Tweener.TimerTweener;
import com.talvemex.tinyescape.e2.scene.SceneManager;

public class Settings {
	
	private Main main;
	private Data data;
	/**
	 * The timer is drawn centred near the top of the panel and animated through TimerTweener.
	 */
	public Timer timer;
	private SceneManager scenes;
	private Control control;
	private TweenManager tweens;
	private Renderer renderer;
	private TextBalloon balloon;
	
	/**
	 * Set by show() and cleared only by hideSettingsCallback or resetCallback, 0.25 s after the
	 * hide starts, so the outro is still drawn; draw and touch do nothing while it is false.
	 */
	public boolean shown = false;
	/**
	 * Chooses which hit boxes touch checks and whether hide() animates the confirm dialog or the
	 * main panel.
	 */
	public boolean confirmShown = false;
	/**
	 * Set to true when each animation starts and cleared by finishedCallback once its 0.25 s
	 * tweens end.
	 */
	public boolean animating = false;
	
	//Elements
	private BitmapFontCache title;
	/**
	 * The title's Y when shown; while hidden it sits at titleY + 5.
	 */
	private float titleY;
	private Sprite copyright;
	/**
	 * Each choice button has a fader sprite at the same position; draw copies the button's scale
	 * onto it so both stay aligned.
	 */
	private Sprite language, btnNL, btnNLFader, btnEN, btnENFader; 
	private Sprite sound, btnSoundEnabled, btnSoundEnabledFader, btnSoundDisabled, btnSoundDisabledFader;
	/**
	 * btnReset and confirm are created in updateLanguage, not in the constructor.
	 */
	private Sprite btnReset, confirm, btnResetConfirm, btnResetCancel;
	
	//Callbacks
	private TweenCallback hideConfirmCallback, hideSettingsCallback;
	/**
	 * hideConfirmCallback, confirmCallback and resetCallback chain one animation into the next.
	 * hideSettingsCallback ends a full close, and finishedCallback only clears animating.
	 */
	private TweenCallback confirmCallback, resetCallback, finishedCallback;
	
	//Buttons
	private Rectangle btnResetBB;
	/**
	 * Hit boxes are captured once at scale 1, so later scale tweens do not change the touch areas.
	 */
	private Rectangle btnNLBB, btnENBB;
	private Rectangle btnSoundEnabledBB, btnSoundDisabledBB;
	private Rectangle btnResetConfirmBB, btnResetCancelBB;
	
	public Settings(Main main, Data data, TweenManager tweens, Renderer renderer) {
		this.main = main;
		this.data = data;
		this.tweens = tweens;
		this.renderer = renderer;
		
		TextureAtlas atlas = data.atlas;
		timer = new Timer(atlas, 0, 0, 5, 0);
		
		title = new BitmapFontCache(data.assets.get("gfx/04b03.fnt", BitmapFont.class));		
		title.setColor(Main.THEME_COLOR);
		title.addText(data.getEpisode(), 0, 0);
		
		// The title rests 5 units above 184 minus its height, over the timer 10 below the top, and
		// starts 5 above that, so showing it slides it down by 5 while it fades in.
		titleY = Main.HEIGHT - title.getLayouts().get(0).height + 5;
		title.setPosition((int) (Main.WIDTH - title.getLayouts().get(0).width) * 0.5f, titleY+5);
		title.setAlphas(0);
		
		copyright = atlas.createSprite("copyright");
		copyright.setPosition(80 - (int) (copyright.getWidth()*0.5f), 0);
		copyright.setAlpha(0);
		copyright.setScale(1.5f);
		
		btnNL = atlas.createSprite("btn_nl");
		btnNL.setPosition(75 - btnNL.getWidth(), 111);
		btnNL.setAlpha(0);
		btnNLFader = atlas.createSprite("btn_fader");
		btnNLFader.setPosition(btnNL.getX(), btnNL.getY());
		btnNLFader.setAlpha(0);
		
		btnEN = atlas.createSprite("btn_en");
		btnEN.setPosition(85, 111);
		btnEN.setAlpha(0);
		btnENFader = atlas.createSprite("btn_fader");
		btnENFader.setPosition(btnEN.getX(), btnEN.getY());
		btnENFader.setAlpha(0);
		
		btnSoundEnabled = atlas.createSprite("btn_enabled");
		btnSoundEnabled.setPosition(75 - btnSoundEnabled.getWidth(), 76);
		btnSoundEnabled.setAlpha(0);
		btnSoundEnabledFader = atlas.createSprite("btn_fader");
		btnSoundEnabledFader.setPosition(btnSoundEnabled.getX(), btnSoundEnabled.getY());
		btnSoundEnabledFader.setAlpha(0);
		
		btnSoundDisabled = atlas.createSprite("btn_disabled");
		btnSoundDisabled.setPosition(85, 76);
		btnSoundDisabled.setAlpha(0);
		btnSoundDisabledFader = atlas.createSprite("btn_fader");
		btnSoundDisabledFader.setPosition(btnSoundDisabled.getX(), btnSoundDisabled.getY());
		btnSoundDisabledFader.setAlpha(0);
		
		btnResetConfirm = atlas.createSprite("btn_enabled");
		btnResetConfirm.setPosition(75 - btnSoundEnabled.getWidth(), 80);
		btnResetConfirm.setAlpha(0);
		
		btnResetCancel = atlas.createSprite("btn_disabled");
		btnResetCancel.setPosition(85, 80);
		btnResetCancel.setAlpha(0);		
		
		// Runs after Cancel: the confirm dialog has faded out, so the main settings are animated
		// back in.
		hideConfirmCallback = new TweenCallback() {
			public void onEvent (int type, BaseTween<?> source) {
				animating = false;
				showSettings();
			}
		};
		
		// Ends a full close, so draw and touch stop from here on.
		hideSettingsCallback = new TweenCallback() {
			public void onEvent (int type, BaseTween<?> source) {
				shown = false;
				animating = false;
			}
		};
		
		// Runs after Reset: the main settings have faded out, so the confirm dialog is animated
		// in.
		confirmCallback = new TweenCallback() {
			public void onEvent (int type, BaseTween<?> source) {
				animating = false;
				showConfirm();
			}
		};
		
		// Runs when reset()'s fade to full cover has finished, so the game reset happens
		// off-screen.
		resetCallback = new TweenCallback() {
			public void onEvent (int type, BaseTween<?> source) {
				shown = false;
				animating = false;
				main.reset(true);
			}
		};
		
		// Scheduled after every animation with the same 0.25 s delay as the tweens.
		finishedCallback = new TweenCallback() {
			public void onEvent (int type, BaseTween<?> source) {
				animating = false;
			}
		};		
		
		// These positions replace the ones set above, and each fader is moved with its button.
		// Only the final positions matter, because the hit boxes are taken from them next.
		btnNL.setPosition(59, 106);
		btnNLFader.setPosition(btnNL.getX(), btnNL.getY());			
		btnEN.setPosition(85, 106);
		btnENFader.setPosition(btnEN.getX(), btnEN.getY());			
		
		btnSoundEnabled.setPosition(59, 71);
		btnSoundEnabledFader.setPosition(btnSoundEnabled.getX(), btnSoundEnabled.getY());			
		btnSoundDisabled.setPosition(85, 71);
		btnSoundDisabledFader.setPosition(btnSoundDisabled.getX(), btnSoundDisabled.getY());
		
		btnResetConfirm.setPosition(59, 80);
		btnResetCancel.setPosition(85, 80);
		
		// The bounding rectangle is read before scale 1.5 is applied, so each box is the unscaled
		// sprite rectangle; for example, btnEN at (85,106) covers 85 to 85 plus its width.
		btnNLBB = btnNL.getBoundingRectangle();
		btnNL.setScale(1.5f);
		btnENBB = btnEN.getBoundingRectangle();
		btnEN.setScale(1.5f);
		btnSoundEnabledBB = btnSoundEnabled.getBoundingRectangle();
		btnSoundEnabled.setScale(1.5f);
		btnSoundDisabledBB = btnSoundDisabled.getBoundingRectangle();
		btnSoundDisabled.setScale(1.5f);
		btnResetConfirmBB = btnResetConfirm.getBoundingRectangle();
		btnResetConfirm.setScale(1.5f);
		btnResetCancelBB = btnResetCancel.getBoundingRectangle();
		btnResetCancel.setScale(1.5f);
		
	}
	
	public void setSceneManager(SceneManager scenes) {
		this.scenes = scenes;
	}
	
	public void setTextBalloon(TextBalloon balloon) {
		this.balloon = balloon;
	}
	
	public void setControl(Control control) {
		this.control = control;
	}
	
	/**
	 * EN and NL each load their own atlas regions; for any other value, the previously created
	 * sprites are kept and only repositioned.
	 */
	public void updateLanguage(Data.LAN lan, boolean refreshBalloon) {
		TextureAtlas atlas = data.atlas;
		if (lan == Data.LAN.EN) {
			language = atlas.createSprite("language_en");
			sound = atlas.createSprite("sound_en");
			confirm = atlas.createSprite("confirm_en");
			btnReset = atlas.createSprite("btn_reset_en");
		} else if (lan == Data.LAN.NL) {
			language = atlas.createSprite("language_nl");
			sound = atlas.createSprite("sound_nl");
			confirm = atlas.createSprite("confirm_nl");
			btnReset = atlas.createSprite("btn_reset_nl");
		}
		
		//Adjust for width changes
		language.setPosition((int) ((Main.WIDTH-language.getWidth()) * 0.5f), 127);
		sound.setPosition((int) ((Main.WIDTH-sound.getWidth()) * 0.5f), 92);
		confirm.setPosition((int) ((Main.WIDTH-confirm.getWidth()) * 0.5f), 102);
		btnReset.setPosition((int) ((Main.WIDTH-btnReset.getWidth()) * 0.5f), 47);
		
		// Fresh sprites start visible at scale 1. While the panel is hidden, they are put into the
		// hidden look so that the next showSettings animates them in; while it is shown, they
		// appear at once. The reset hit box is taken only here, before scaling.
		if (!shown) {
			language.setAlpha(0);
			language.setScale(1.5f);
			sound.setAlpha(0);
			sound.setScale(1.5f);
			btnReset.setAlpha(0);
			btnResetBB = btnReset.getBoundingRectangle();
			btnReset.setScale(1.5f);
		}
		
		// The confirm sprite gets the same treatment, keyed on the confirm dialog rather than on
		// the panel.
		if (!confirmShown) {
			confirm.setAlpha(0);
			confirm.setScale(1.5f);
		}
		
		// The balloon is optional; setLanguage passes true so the current text is redrawn in the
		// new language.
		if (balloon != null && refreshBalloon == true) {
			balloon.update();
		}
		
		if (control != null) {
			control.setLanguage(lan);
		}
	}
	
	/**
	 * Dims the screen to Main.SCREEN_FADE over 0.25 s, always opens on the main settings (never on
	 * the confirm dialog), and animates them in.
	 */
	public void show() {
		shown = true;
		confirmShown = false;
		if (scenes != null) {
			scenes.screenFade(Main.SCREEN_FADE, 0.25f, 0f, null);
		}
		showSettings();
		data.playSound("settings");
	}
	
	/**
	 * The instant flag only skips the screen fade; the elements still animate out over 0.25 s
	 * before hideSettingsCallback clears shown.
	 */
	public void hide(boolean instant) {
		if (!instant && scenes != null) {
			scenes.screenFade(0f, 0.25f, 0f, null);
		}
		// When the confirm dialog is up, the main settings are already hidden, so only the dialog
		// needs to animate out.
		if (confirmShown) {
			hideConfirm(hideSettingsCallback);
		} else {
			hideSettings(hideSettingsCallback);
		}
		data.playSound("settings");
	}
	
	/**
	 * Faders are drawn before their buttons so the buttons sit on top. Every sprite is drawn each
	 * frame, and hidden ones are simply at alpha 0.
	 */
	public void draw(Renderer renderer) {
		if (!shown) return;
		SpriteBatch batch = renderer.batch;
				
		btnNLFader.setScale(btnNL.getScaleX());
		btnNLFader.draw(batch);
		btnENFader.setScale(btnEN.getScaleX());
		btnENFader.draw(batch);
		btnSoundEnabledFader.setScale(btnSoundEnabled.getScaleX());
		btnSoundEnabledFader.draw(batch);
		btnSoundDisabledFader.setScale(btnSoundDisabled.getScaleX());
		btnSoundDisabledFader.draw(batch);
		
		language.draw(batch);
		btnNL.draw(batch);
		btnEN.draw(batch);
		sound.draw(batch);
		btnSoundEnabled.draw(batch);
		btnSoundDisabled.draw(batch);
		btnReset.draw(batch);
		confirm.draw(batch);
		btnResetConfirm.draw(batch);
		btnResetCancel.draw(batch);
		
		title.draw(batch);
		copyright.draw(batch);
		
		// The position is recomputed from the current scale each frame, so the timer stays centred
		// with its top 10 units below Main.HEIGHT while its scale tweens. For example, a width of
		// 20 at scale 3 occupies 60 units, so x = (WIDTH - 60) / 2.
		long time = data.getTime();
		timer.update(time);
		timer.setPosition((Main.WIDTH - timer.width * timer.scale) * 0.5f, Main.HEIGHT - timer.height * timer.scale - 10);
		timer.draw(renderer);
	}
	
	/**
	 * Saves the choice, then highlights the selected button (alpha 1, scale 1) and dims the other
	 * (alpha 0.25, scale 0.85). Killing the running tweens first lets a quick second tap restart
	 * from the current values.
	 */
	private void setSound(boolean enabled) {
		data.setSound(enabled);
		
		tweens.killTarget(btnSoundEnabled);
		tweens.killTarget(btnSoundDisabled);
		Tween.to(btnSoundEnabled, SpriteTweener.ALPHA, 0.25f).target(enabled ? 1 : 0.25f).start(tweens);
		Tween.to(btnSoundEnabled, SpriteTweener.SCALE, 0.25f).target(enabled ? 1 : 0.85f).ease(Back.INOUT.s(8f)).start(tweens);		
		Tween.to(btnSoundDisabled, SpriteTweener.ALPHA, 0.25f).target(!enabled ? 1 : 0.25f).start(tweens);
		Tween.to(btnSoundDisabled, SpriteTweener.SCALE, 0.25f).target(enabled ? 0.85f : 1).ease(Back.INOUT.s(8f)).start(tweens);
	}
	
	/**
	 * Saves the language, swaps in the text sprites and refreshes the balloon, then moves the
	 * EN/NL highlight just as setSound does.
	 */
	private void setLanguage(Data.LAN lan) {
		data.setLanguage(lan);
		updateLanguage(lan, true);
		
		tweens.killTarget(btnEN);
		tweens.killTarget(btnNL);
		
		Tween.to(btnEN, SpriteTweener.ALPHA, 0.25f).target(lan == Data.LAN.EN ? 1 : 0.25f).start(tweens);
		Tween.to(btnEN, SpriteTweener.SCALE, 0.25f).target(lan == Data.LAN.EN ? 1 : 0.85f).ease(Back.INOUT.s(8f)).start(tweens);		
		Tween.to(btnNL, SpriteTweener.ALPHA, 0.25f).target(lan == Data.LAN.NL ? 1 : 0.25f).start(tweens);
		Tween.to(btnNL, SpriteTweener.SCALE, 0.25f).target(lan == Data.LAN.NL ? 1 : 0.85f).ease(Back.INOUT.s(8f)).start(tweens);		
	}
	
	/**
	 * Reads the saved language and sound to choose which button in each pair ends highlighted.
	 * Tweens are killed first, so a hide that is still running cannot fight the new targets.
	 */
	private void showSettings() {
		Data.LAN lan = data.getLanguage();
		boolean sound = data.getSound();
		
		animating = true;
		
		tweens.killTarget(language); tweens.killTarget(btnNLFader); tweens.killTarget(btnNL);
		tweens.killTarget(btnENFader); tweens.killTarget(btnEN);
		tweens.killTarget(this.sound); tweens.killTarget(btnSoundEnabledFader);tweens.killTarget(btnSoundEnabled); tweens.killTarget(btnSoundDisabledFader);
		tweens.killTarget(btnSoundDisabled);
		tweens.killTarget(btnReset); tweens.killTarget(title); tweens.killTarget(copyright);
		tweens.killTarget(timer);
		
		// Alpha and scale (the title's Y) go to the shown values from the alpha 0 and scale 1.5
		// used for the hidden state.
		Tween.to(language, SpriteTweener.ALPHA, 0.25f).target(1).start(tweens);
		Tween.to(language, SpriteTweener.SCALE, 0.25f).target(1).ease(Back.OUT).start(tweens);
		
		Tween.to(btnNLFader, SpriteTweener.ALPHA, 0.25f).target(1).start(tweens);		
		Tween.to(btnNL, SpriteTweener.ALPHA, 0.25f).target(lan == Data.LAN.NL ? 1 : 0.25f).start(tweens);
		Tween.to(btnNL, SpriteTweener.SCALE, 0.25f).target(lan == Data.LAN.NL ? 1 : 0.85f).ease(Back.OUT).start(tweens);
		Tween.to(btnENFader, SpriteTweener.ALPHA, 0.25f).target(1).start(tweens);
		Tween.to(btnEN, SpriteTweener.ALPHA, 0.25f).target(lan == Data.LAN.EN ? 1 : 0.25f).start(tweens);
		Tween.to(btnEN, SpriteTweener.SCALE, 0.25f).target(lan == Data.LAN.EN ? 1 : 0.85f).ease(Back.OUT).start(tweens);
		
		Tween.to(this.sound, SpriteTweener.ALPHA, 0.25f).target(1).start(tweens);
		Tween.to(this.sound, SpriteTweener.SCALE, 0.25f).target(1).ease(Back.OUT).start(tweens);
		Tween.to(btnSoundEnabledFader, SpriteTweener.ALPHA, 0.25f).target(1).start(tweens);
		Tween.to(btnSoundEnabled, SpriteTweener.ALPHA, 0.25f).target(sound ? 1 : 0.25f).start(tweens);
		Tween.to(btnSoundEnabled, SpriteTweener.SCALE, 0.25f).target(sound ? 1 : 0.85f).ease(Back.OUT).start(tweens);		
		Tween.to(btnSoundDisabledFader, SpriteTweener.ALPHA, 0.25f).target(1).start(tweens);
		Tween.to(btnSoundDisabled, SpriteTweener.ALPHA, 0.25f).target(!sound ? 1 : 0.25f).start(tweens);
		Tween.to(btnSoundDisabled, SpriteTweener.SCALE, 0.25f).target(!sound ? 1 : 0.85f).ease(Back.OUT).start(tweens);

		Tween.to(btnReset, SpriteTweener.ALPHA, 0.25f).target(1).start(tweens);
		Tween.to(btnReset, SpriteTweener.SCALE, 0.25f).target(1).ease(Back.OUT).start(tweens);
		Tween.to(title, BitmapFontCacheTweener.ALPHA, 0.25f).target(1).start(tweens);
		Tween.to(title, BitmapFontCacheTweener.Y, 0.25f).target(titleY).ease(Back.OUT).start(tweens);
		Tween.to(copyright, SpriteTweener.ALPHA, 0.25f).target(1).start(tweens);
		Tween.to(copyright, SpriteTweener.SCALE, 0.25f).target(1).ease(Back.OUT).start(tweens);
	
		Tween.to(timer, TimerTweener.ALPHA, 0.25f).target(1).start(tweens);
		// The timer's scale goes to 3 when shown and back to 5 when hidden.
		Tween.to(timer, TimerTweener.SCALE, 0.25f).target(3).ease(Back.OUT).start(tweens);
		
		Tween.call(finishedCallback).delay(0.25f).start(tweens);
		// Hides the control while the panel is open; hideSettings shows it again only on a full
		// close.
		control.hide(true);
	}
	
	/**
	 * Each button scale ends at 1.5 times its highlight scale, so a dimmed button goes to 0.85 ×
	 * 1.5 = 1.275. The next showSettings then shrinks it back to 0.85.
	 */
	private void hideSettings(TweenCallback callback) {
		Data.LAN lan = data.getLanguage();
		boolean sound = data.getSound();
		
		animating = true;
		
		tweens.killTarget(language); tweens.killTarget(btnNLFader); tweens.killTarget(btnNL);
		tweens.killTarget(btnENFader); tweens.killTarget(btnEN);
		tweens.killTarget(this.sound); tweens.killTarget(btnSoundEnabledFader); tweens.killTarget(btnSoundEnabled); tweens.killTarget(btnSoundDisabledFader);
		tweens.killTarget(btnSoundDisabled);
		tweens.killTarget(btnReset); tweens.killTarget(title); tweens.killTarget(copyright);
		tweens.killTarget(timer);
		
		Tween.to(language, SpriteTweener.ALPHA, 0.25f).target(0).start(tweens);
		Tween.to(language, SpriteTweener.SCALE, 0.25f).target(1.5f).ease(Back.IN).start(tweens);
		
		Tween.to(btnNLFader, SpriteTweener.ALPHA, 0.25f).target(0).start(tweens);		
		Tween.to(btnNL, SpriteTweener.ALPHA, 0.25f).target(0).start(tweens);
		Tween.to(btnNL, SpriteTweener.SCALE, 0.25f).target((lan == Data.LAN.NL ? 1 : 0.85f)*1.5f).ease(Back.IN).start(tweens);		
		Tween.to(btnENFader, SpriteTweener.ALPHA, 0.25f).target(0).start(tweens);
		Tween.to(btnEN, SpriteTweener.ALPHA, 0.25f).target(0).start(tweens);
		Tween.to(btnEN, SpriteTweener.SCALE, 0.25f).target((lan == Data.LAN.EN ? 1 : 0.85f)*1.5f).ease(Back.IN).start(tweens);
		
		Tween.to(this.sound, SpriteTweener.ALPHA, 0.25f).target(0).start(tweens);
		Tween.to(this.sound, SpriteTweener.SCALE, 0.25f).target(1.5f).ease(Back.IN).start(tweens);
		Tween.to(btnSoundEnabledFader, SpriteTweener.ALPHA, 0.25f).target(0).start(tweens);
		Tween.to(btnSoundEnabled, SpriteTweener.ALPHA, 0.25f).target(0).start(tweens);
		Tween.to(btnSoundEnabled, SpriteTweener.SCALE, 0.25f).target((sound ? 1 : 0.85f)*1.5f).ease(Back.IN).start(tweens);		
		Tween.to(btnSoundDisabledFader, SpriteTweener.ALPHA, 0.25f).target(0).start(tweens);
		Tween.to(btnSoundDisabled, SpriteTweener.ALPHA, 0.25f).target(0).start(tweens);
		Tween.to(btnSoundDisabled, SpriteTweener.SCALE, 0.25f).target((!sound ? 1 : 0.85f)*1.5f).ease(Back.IN).start(tweens);

		Tween.to(btnReset, SpriteTweener.ALPHA, 0.25f).target(0).start(tweens);
		Tween.to(btnReset, SpriteTweener.SCALE, 0.25f).target(1.5f).ease(Back.IN).start(tweens);
		Tween.to(title, BitmapFontCacheTweener.ALPHA, 0.25f).target(0).start(tweens);
		Tween.to(title, BitmapFontCacheTweener.Y, 0.25f).target(titleY + 5).ease(Back.IN).start(tweens);
		Tween.to(copyright, SpriteTweener.ALPHA, 0.25f).target(0).start(tweens);
		Tween.to(copyright, SpriteTweener.SCALE, 0.25f).target(1.5f).ease(Back.IN).start(tweens);
	
		Tween.to(timer, TimerTweener.ALPHA, 0.25f).target(0).start(tweens);
		Tween.to(timer, TimerTweener.SCALE, 0.25f).target(5).ease(Back.IN).start(tweens);
		
		// The control comes back only on a full close, not when the panel is hidden to make way
		// for the confirm dialog.
		if (callback == hideSettingsCallback) {
			control.show(true);
		}
		
		// Both callbacks use the 0.25 s delay, so they fire together once the tweens have
		// finished.
		Tween.call(finishedCallback).delay(0.25f).start(tweens);
		if (callback != null) {
			Tween.call(callback).delay(0.25f).start(tweens);
		}
	}
	
	/**
	 * confirmShown is set before the animation, so touches go to Confirm and Cancel at once, even
	 * during the intro.
	 */
	private void showConfirm() {
		confirmShown = true;
		animating = true;
		
		tweens.killTarget(confirm);
		tweens.killTarget(btnResetConfirm);
		tweens.killTarget(btnResetCancel);
		
		Tween.to(confirm, SpriteTweener.ALPHA, 0.25f).target(1).start(tweens);
		Tween.to(confirm, SpriteTweener.SCALE, 0.25f).target(1).ease(Back.OUT).start(tweens);
		
		Tween.to(btnResetConfirm, SpriteTweener.ALPHA, 0.25f).target(1).start(tweens);
		Tween.to(btnResetConfirm, SpriteTweener.SCALE, 0.25f).target(1).ease(Back.OUT).start(tweens);
		
		Tween.to(btnResetCancel, SpriteTweener.ALPHA, 0.25f).target(1).start(tweens);
		Tween.to(btnResetCancel, SpriteTweener.SCALE, 0.25f).target(1).ease(Back.OUT).start(tweens);		
		
		Tween.call(finishedCallback).delay(0.25f).start(tweens);
	}
	
	private void hideConfirm(TweenCallback callback) {
		confirmShown = false;
		animating = true;
		
		tweens.killTarget(confirm);
		tweens.killTarget(btnResetConfirm);
		tweens.killTarget(btnResetCancel);
		
		Tween.to(confirm, SpriteTweener.ALPHA, 0.25f).target(0).start(tweens);
		Tween.to(confirm, SpriteTweener.SCALE, 0.25f).target(1.5f).ease(Back.IN).start(tweens);
		
		Tween.to(btnResetConfirm , SpriteTweener.ALPHA, 0.25f).target(0).start(tweens);
		Tween.to(btnResetConfirm , SpriteTweener.SCALE, 0.25f).target(1.5f).ease(Back.IN).start(tweens);
		
		Tween.to(btnResetCancel , SpriteTweener.ALPHA, 0.25f).target(0).start(tweens);
		Tween.to(btnResetCancel , SpriteTweener.SCALE, 0.25f).target(1.5f).ease(Back.IN).start(tweens);		
		
		// Same rule as in hideSettings: the control reappears only when the whole overlay closes.
		if (callback == hideSettingsCallback) {
			control.show(true);
		}		
		
		Tween.call(finishedCallback).delay(0.25f).start(tweens);
		if (callback != null) {
			Tween.call(callback).delay(0.25f).start(tweens);
		}
	}
	
	/**
	 * hide(true) skips the dim fade, and the fade to full cover (1) then runs resetCallback.
	 * control.hide must come after hide(), because the hideConfirm path inside hide() calls
	 * control.show(true).
	 */
	public void reset() {
		hide(true);
		control.hide(true);
		control.hideSettingsBtn();
		scenes.screenFade(1f, 0.25f, 0f, resetCallback);		
	}
	
	/**
	 * Boxes are tested in order and the first hit wins; a touch outside every box does nothing.
	 * Enabling sound plays the click after switching sound on so it can be heard, while disabling
	 * plays no click.
	 */
	public void touch(float x, float y) {
		if (!shown) return;
		
		if (confirmShown) {
			if (btnResetConfirmBB.contains(x, y)) {
				reset();
			} else if (btnResetCancelBB.contains(x, y)) {
				data.playSound("settings_btn");
				hideConfirm(hideConfirmCallback);
			}
		} else {
			if (btnENBB.contains(x, y)) {
				data.playSound("settings_btn");
				setLanguage(Data.LAN.EN);
			} else if (btnNLBB.contains(x, y)) {
				data.playSound("settings_btn");
				setLanguage(Data.LAN.NL);
			} else if (btnSoundEnabledBB.contains(x, y)) {
				setSound(true);
				data.playSound("settings_btn");
			} else if (btnSoundDisabledBB.contains(x, y)) {
				setSound(false);
			} else if (btnResetBB.contains(x, y)) {
				data.playSound("settings_btn");
				hideSettings(confirmCallback);
			}
		}
	}
}
