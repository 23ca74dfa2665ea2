/*
 * Plays a frame animation on an AnimationEntity by scheduling tween-engine callbacks on a shared
 * TweenManager, one per frame, each waiting delays[index] milliseconds. Past the last frame, a
 * looping animation wraps to frame 0. A non-looping one holds its last frame and, if a random
 * range or next node exists, schedules a start that switches the entity to next or restarts this
 * animation. The running flag and the two stored tweens let stop and end cancel pending callbacks,
 * so stale callbacks do nothing.
 */
package com.talvemex.tinyescape.e2;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.tinyescape.e2.entity.AnimationEntity;

public class Animation {

	private AnimationEntity entity;
	private TweenManager tweens;
	private Tween setNextFrameTween;
	private Tween setNextStartTween;
	private int index = 0;
	private TextureRegion[] regions;
	public String id;
	private int frames;
	private boolean loop;
	private float[] delays;
	/**
	 * Read as a minimum and maximum in milliseconds for the pause before the next start.
	 */
	private float[] random;
	private JsonValue next;
	private boolean running = false;

	public Animation(String id, AnimationEntity entity, TextureAtlas atlas, TweenManager tweens, String[] texture, float[] delay, float[] random, boolean loop, JsonValue next) {
		frames = texture.length;
		this.id = id;
		this.loop = loop;
		this.tweens = tweens;
		this.delays = delay;
		this.random = random;
		this.next = next;
		this.entity = entity;
		regions = new TextureRegion[frames];
		for (int i = 0; i < frames; i++) {
			regions[i] = atlas.findRegion(texture[i]);
		}
	}

	/**
	 * The node name becomes the id and texture is required; delay, random and next are optional,
	 * and loop defaults to true.
	 */
	public Animation(AnimationEntity entity, TextureAtlas atlas, TweenManager tweens, JsonValue node) {
		this(node.name,
				entity,
				atlas,
				tweens,
				node.get("texture").asStringArray(),
				node.has("delay") ? node.get("delay").asFloatArray() : null,
				node.has("random") ? node.get("random").asFloatArray() : null,
				node.getBoolean("loop", true),
				node.has("next") ? node.get("next") : null);
	}

	private TweenCallback setNextFrame = new TweenCallback() {
		@Override
		public void onEvent(int type, BaseTween<?> source) {
			// This tween has already fired, so the reference is dropped before the running check;
			// stop then has nothing to kill.
			setNextFrameTween = null;
			if (!running) return;
			index++;
			// Example with 3 frames: index goes from 2 to 3. Looping sets it to 0, while
			// non-looping steps back to 2 and holds the last frame.
			if (index > frames - 1) {
				if (loop) {
					index = 0;
					scheduleNextFrame();
				} else {
					index--;
					if ((random != null && random.length > 0) || next != null) {
						scheduleNextStart();
					}
				}
			} else {
				scheduleNextFrame();
			}
			if (regions[index] != null){
				entity.setRegion(regions[index]);
				entity.visible = true;
			} else {
				entity.visible = false;
			}
		}
	};

	private TweenCallback setNextStart = new TweenCallback() {
		@Override
		public void onEvent(int type, BaseTween<?> source) {
			setNextStartTween = null;
			if (!running) return;
			// Cleared before switching, so a restart sets it true again through start.
			running = false;
			if (next != null) {
				entity.setAnimation(next);
			} else {
				restart();
			}
		}
	};

	private void scheduleNextStart() {
		float delay = 0;
		if (random != null) {
			// Scaled by 1/1000 to match the frame delays; for example, a drawn 1500 becomes a 1.5
			// second pause.
			delay = Util.randomFloat(random[0], random[1]) / 1000;
		}
		setNextStartTween = Tween.call(setNextStart).delay(delay).start(tweens);
	}

	private void scheduleNextFrame() {
		// With delays {100, 200} at index 1, the wait is 0.2; delays needs an entry for every
		// frame.
		float delay = delays[index] / 1000;
		setNextFrameTween = Tween.call(setNextFrame).delay(delay).start(tweens);
	}

	/**
	 * Jumps straight to the last frame with nothing scheduled afterwards.
	 */
	public void end() {
		stop();
		index = frames - 1;
		if (regions[index] != null){
			entity.setRegion(regions[index]);
			entity.visible = true;
		} else {
			entity.visible = false;
		}
	}

	public void restart() {
		index = 0;
		start();
	}

	public void start() {
		running = true;
		// A null region hides the entity instead of drawing, as in setNextFrame.
		if (regions[index] != null) {
			entity.setRegion(regions[index]);
		} else {
			entity.visible = false;
		}
		// Without delays the animation stays on its first frame.
		if (delays != null) scheduleNextFrame();
	}

	public void stop() {
		running = false;
		if (setNextFrameTween != null) {
			setNextFrameTween.kill();
			setNextFrameTween = null;
		}
		if (setNextStartTween != null) {
			setNextStartTween.kill();
			setNextStartTween = null;
		}
	}

}
