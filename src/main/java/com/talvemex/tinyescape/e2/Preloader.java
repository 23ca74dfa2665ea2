/*
 * Draws a loading bar from an outline sprite and a fill sprite, both starting invisible at 1.5
 * scale. show tweens them in on the shared TweenManager, draw stretches the fill by the loaded
 * fraction, and hide tweens both out before running an optional callback.
 */
package com.talvemex.tinyescape.e2;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Back;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.talvemex.tinyescape.e2.Tweener.SpriteTweener;

public class Preloader {
	private TweenManager tweens;
	
	private Sprite stroke, bar;
	
	public Preloader(TextureAtlas atlas, Data data, TweenManager tweens) {
		this.tweens = tweens;
		
		stroke = atlas.createSprite("preloader_stroke");
		bar = atlas.createSprite("preloader_bar");
		
		stroke.setPosition(48, 88);
		stroke.setScale(1.5f);
		stroke.setAlpha(0);
		
		bar.setColor(Main.THEME_COLOR);
		bar.setPosition(50, 90);
		// The bottom-left origin makes draw's horizontal scale grow the bar from its left edge, so
		// a loaded value of 0.5 shows half its width.
		bar.setOrigin(0, 0);
		bar.setScale(1.5f);
		bar.setAlpha(0);
		
		this.show();
	}
	
	public void draw(SpriteBatch batch, OrthographicCamera camera, float loaded) {
		batch.setProjectionMatrix(camera.combined);
		stroke.draw(batch);
		bar.setScale(loaded, 1);
		bar.draw(batch);
	}
	
	public void show() {
		Tween.to(bar, SpriteTweener.ALPHA, 0.25f).target(1).start(tweens);
		Tween.to(bar, SpriteTweener.SCALE, 0.25f).target(1).ease(Back.OUT).start(tweens);
		Tween.to(stroke, SpriteTweener.ALPHA, 0.25f).target(1).start(tweens);
		Tween.to(stroke, SpriteTweener.SCALE, 0.25f).target(1).ease(Back.OUT).start(tweens);
	}
	
	public void hide(TweenCallback callback) {
		// This shrinks to 85% of the starting 1.5 scale (1.275), and Back.IN pulls back first.
		Tween.to(bar, SpriteTweener.SCALE, 0.25f).target(0.85f * 1.5f).ease(Back.IN).start(tweens);
		Tween.to(bar, SpriteTweener.ALPHA, 0.25f).target(0).start(tweens);
		
		Tween.to(stroke, SpriteTweener.SCALE, 0.25f).target(0.85f * 1.5f).ease(Back.IN).start(tweens);
		Tween.to(stroke, SpriteTweener.ALPHA, 0.25f).target(0).start(tweens);
		
		// The delay equals the tween length, so the callback runs once both sprites have faded
		// out.
		if (callback != null) Tween.call(callback).delay(0.25f).start(tweens);
	}
}
