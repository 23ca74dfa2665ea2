/*
 * Shows elapsed time as an HH:MM:SS clock built from eight sprites. update converts milliseconds
 * into digits, swaps each digit sprite's region and lays the sprites out left to right from 0.
 * draw then renders them between renderer.beginTransform and endTransform with x, y and scale. The
 * constructor calls update(0) before setAlpha so every sprite has its region and size first.
 */
package com.talvemex.tinyescape.e2;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class Timer {
	public float x, y, width, height, scale, alpha;
	
	/**
	 * One region per digit 0 to 9, where digit 1 uses the "_mono" region.
	 */
	private TextureRegion regions[] = new TextureRegion[10];
	
	private Sprite hour1;
	private Sprite hour2;
	private Sprite colon1;
	private Sprite minute1;
	private Sprite minute2;
	private Sprite colon2;
	private Sprite second1;
	private Sprite second2;
	
	public Timer (TextureAtlas atlas, float x, float y, float scale, float alpha) {
		for (int i=0; i<10; i++) regions[i] = atlas.findRegion(i + "" + (i==1 ? "_mono" : ""));
		
		hour1 = atlas.createSprite("0");
		hour2 = atlas.createSprite("0");
		colon1 = atlas.createSprite("colon");
		minute1 = atlas.createSprite("0");
		minute2 = atlas.createSprite("0");
		colon2 = atlas.createSprite("colon");
		second1 = atlas.createSprite("0");
		second2 = atlas.createSprite("0");
		
		update(0);
		
		setAlpha(alpha);
		setScale(scale);
	}
	
	public float getScale () {
		return scale;
	}
	
	public float getAlpha () {
		return alpha;
	}
	
	public void setPosition (float x, float y) {
		this.x = x;
		this.y = y;
	}
	
	public void setScale (float scale) {
		this.scale = scale;
	}
	
	public void setAlpha (float alpha) {
		this.alpha = alpha;
		
		hour1.setAlpha(alpha);
		hour2.setAlpha(alpha);
		colon1.setAlpha(alpha);
		minute1.setAlpha(alpha);
		minute2.setAlpha(alpha);
		colon2.setAlpha(alpha);
		second1.setAlpha(alpha);
		second2.setAlpha(alpha);
	}
	
	public void draw (Renderer renderer) {
		// A fully transparent timer skips drawing entirely, including the transform.
		if (alpha == 0) return;
		
		SpriteBatch batch = renderer.batch;
		
		renderer.beginTransform(x, y, 0, scale, scale, 0, 0);
		
		hour1.draw(batch);
		hour2.draw(batch);
		colon1.draw(batch);
		minute1.draw(batch);
		minute2.draw(batch);
		colon2.draw(batch);
		second1.draw(batch);
		second2.draw(batch);
		
		renderer.endTransform();
	}
	
	public void update (long ms) {
		// Each unit is taken modulo its range, so whole days are dropped; 3,725,000 ms gives 1 h,
		// 2 min and 5 s and shows 01:02:05.
		int seconds = (int)(ms / 1000 % 60);
		int minutes = (int)(ms / 60000 % 60);
		int hours = (int)(ms / 3600000 % 24);
		
		float x = 0;
		// Hours stay within 0 to 23, so the index stays within the regions array.
		if (hours > 9) setDigit(hour1, hours / 10);
		else setDigit(hour1, 0);
		// Each sprite is placed after the previous one's width plus a 1-unit gap, and the colons
		// sit 1 unit higher.
		hour1.setPosition(x, 0);
		x += hour1.getWidth() + 1;
		
		setDigit(hour2, hours % 10);
		hour2.setPosition(x, 0);
		x += hour2.getWidth() + 1;
		
		colon1.setPosition(x, 1);
		x += colon1.getWidth() + 1;
		
		if (minutes > 9) setDigit(minute1, minutes / 10);
		else setDigit(minute1, 0);
		minute1.setPosition(x, 0);
		x += minute1.getWidth() + 1;
		
		setDigit(minute2, minutes % 10);
		minute2.setPosition(x, 0);
		x += minute2.getWidth() + 1;
		
		colon2.setPosition(x, 1);
		x += colon2.getWidth() + 1;
		
		if (seconds > 9) setDigit(second1, seconds / 10);
		else setDigit(second1, 0);
		second1.setPosition(x, 0);
		x += second1.getWidth() + 1;
		
		setDigit(second2, seconds % 10);
		second2.setPosition(x, 0);
		x += second2.getWidth();
		
		// width has no trailing gap after the last digit, and height is taken from the final
		// digit.
		width = x;
		height = second2.getHeight();
	}
	
	private void setDigit (Sprite digit, int value) {
		// Resizing to the region makes each sprite as wide as its glyph, which is why update
		// recomputes every position on each call.
		TextureRegion region = regions[value];
		digit.setRegion(region);
		digit.setSize(region.getRegionWidth(), region.getRegionHeight());
	}
}
