/*
 * Runs a step-by-step controls tutorial: a fixed sequence of expected button presses, each with a
 * hint sprite in one of two languages. Each call to next() moves to the following step, enables
 * and focuses only the expected button through Control, and fades the old hint out and the new one
 * in with tweens on the shared TweenManager. onButton advances only when the pressed button
 * matches the current step, so next() has to run once to start the tutorial before any onButton
 * call. setLanguage switches the sprite map that draw() renders and that later steps take their
 * hints from.
 */
package com.talvemex.tinyescape.e2;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Back;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.talvemex.tinyescape.e2.Control.BUTTON;
import com.talvemex.tinyescape.e2.Data.LAN;
import com.talvemex.tinyescape.e2.Tweener.SpriteTweener;

import java.util.HashMap;

public class Tutorial {
	private Sprite txt;
	/**
	 * Expected press for each step, in order; index points into it, so the tutorial has 20 steps.
	 */
	private final Control.BUTTON buttons[] = { BUTTON.USE, BUTTON.LEFT, BUTTON.USE, BUTTON.LEFT, BUTTON.USE, BUTTON.LEFT, BUTTON.LEFT, BUTTON.LEFT, BUTTON.RIGHT, BUTTON.LOOK, BUTTON.USE, BUTTON.RIGHT, BUTTON.UP, BUTTON.UP, BUTTON.UP, BUTTON.UP, BUTTON.UP, BUTTON.UP, BUTTON.UP, BUTTON.UP };
	/**
	 * Every button next() toggles: all but the current step's button are disabled, and all of them
	 * are disabled once the steps run out.
	 */
	private Control.BUTTON btns[] = { BUTTON.LEFT, BUTTON.RIGHT, BUTTON.UP, BUTTON.DOWN, BUTTON.LOOK, BUTTON.USE, BUTTON.ITEM1, BUTTON.ITEM2 };
	private final HashMap<BUTTON, Sprite> NL = new HashMap<BUTTON, Sprite>();
	private final HashMap<BUTTON, Sprite> EN = new HashMap<BUTTON, Sprite>();
	/**
	 * -1 until the first next(), which makes it 0; reading buttons[index] before that would throw.
	 */
	private int index = -1;
	private Control controls;
	private TweenManager tweens;
	private Main main;
	/**
	 * Active language map; draw() renders only this map, and next() and setLanguage take hint
	 * sprites from it.
	 */
	private HashMap<BUTTON, Sprite> txts;

	public Tutorial(TextureAtlas atlas, Control controls, TweenManager tweens, Main main) {
		this.controls = controls;
		this.tweens = tweens;
		this.main = main;

		NL.put(BUTTON.UP, atlas.createSprite("tutorial_up_nl"));
		NL.put(BUTTON.LEFT, atlas.createSprite("tutorial_left_nl"));
		NL.put(BUTTON.RIGHT, atlas.createSprite("tutorial_right_nl"));
		NL.put(BUTTON.DOWN, atlas.createSprite("tutorial_down_nl"));
		NL.put(BUTTON.LOOK, atlas.createSprite("tutorial_look_nl"));
		NL.put(BUTTON.USE, atlas.createSprite("tutorial_use_nl"));
		NL.put(BUTTON.ITEM1, atlas.createSprite("tutorial_item1_nl"));

		EN.put(BUTTON.UP, atlas.createSprite("tutorial_up_en"));
		EN.put(BUTTON.LEFT, atlas.createSprite("tutorial_left_en"));
		EN.put(BUTTON.RIGHT, atlas.createSprite("tutorial_right_en"));
		EN.put(BUTTON.DOWN, atlas.createSprite("tutorial_down_en"));
		EN.put(BUTTON.LOOK, atlas.createSprite("tutorial_look_en"));
		EN.put(BUTTON.USE, atlas.createSprite("tutorial_use_en"));
		EN.put(BUTTON.ITEM1, atlas.createSprite("tutorial_item1_en"));

		// Start every hint at the state hideText ends in (alpha 0, scale 1.5), so the first
		// showText fades in while shrinking from 1.5 to 1.
		for (Sprite spr : NL.values()) {
			spr.setPosition(53, 30);
			spr.setAlpha(0.0f);
			spr.setScale(1.5f);
		}

		for (Sprite spr : EN.values()) {
			spr.setPosition(53, 30);
			spr.setAlpha(0.0f);
			spr.setScale(1.5f);
		}

		// English is the default until setLanguage picks NL.
		txts = EN;
	}

	public void showCurrentText() {
		if (txt != null)
			showText(txt, 0f);
	}

	public void showText(Sprite txt, float delay) {
		if (main.historyMode)
			return;

		// Stops any running show or hide tween on this sprite, so a fade-in started during a
		// fade-out doesn't fight it over alpha and scale.
		tweens.killTarget(txt);
		Tween.to(txt, SpriteTweener.ALPHA, 0.25f).target(1f).delay(delay).start(tweens);
		// Back.OUT overshoots below 1 before settling, which gives the hint a small pop.
		Tween.to(txt, SpriteTweener.SCALE, 0.25f).target(1f).ease(Back.OUT).delay(delay).start(tweens);
	}

	public void hideText(Sprite txt) {
		if (main.historyMode)
			return;

		tweens.killTarget(txt);
		Tween.to(txt, SpriteTweener.ALPHA, 0.25f).target(0f).start(tweens);
		Tween.to(txt, SpriteTweener.SCALE, 0.25f).target(1.5f).ease(Back.IN).start(tweens);
	}

	public void show() {
		if (txt != null)
			showText(txt, 0f);
	}

	public void hide() {
		if (txt != null)
			hideText(txt);
	}

	/**
	 * Needs next() to have run and the steps not yet exhausted; a wrong button is ignored and
	 * leaves the step unchanged.
	 */
	public void onButton(BUTTON button) {
		if (button == buttons[index])
			next();
	}

	public void setLanguage(LAN lan) {
		if (lan == LAN.EN)
			txts = EN;
		else if (lan == LAN.NL)
			txts = NL;

		// Only swaps when a step is active, and picks the same step's sprite from the new
		// language. Past the last step the hint is already hidden.
		if (txt != null && index < buttons.length)
			txt = txts.get(buttons[index]);
	}

	public void draw(Renderer r) {
		SpriteBatch b = r.batch;

		// Sprites with alpha 0 are skipped, but a hint that is still fading out has alpha above 0
		// and stays drawn until it reaches 0.
		for (Sprite spr : txts.values()) {
			if (spr.getColor().a > 0f)
				spr.draw(b);
		}
	}

	public boolean next() {
		index++;

		// Finished: with 20 steps, the 21st call lands here, disables all eight buttons and hides
		// the last hint.
		if (index >= buttons.length) {
			for (BUTTON b : btns)
				controls.enableButton(b, false, true);

			if (txt != null)
				hideText(txt);
		} else {
			BUTTON b = buttons[index];

			for (BUTTON c : btns) {
				// Example: at step 0 the expected button is USE, so only USE is enabled and
				// focused.
				boolean enable = c == b;
				controls.enableButton(c, enable, true);

				if (enable)
					controls.focusButton(c);
			}

			if (txt != null)
				hideText(txt);
			txt = txts.get(buttons[index]);
			// The 0.15 s delay starts the new hint while the old one's 0.25 s fade-out is still
			// under way.
			showText(txt, 0.15f);
		}

		// Always true, whichever branch ran.
		return true;
	}
}
