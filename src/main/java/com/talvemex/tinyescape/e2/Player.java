/*
 * Moves the player one tile at a time on a 10×10 grid and animates the pixel position with hops.
 * move turns the player first, then resolves the target tile through the current tile's redirects
 * and checks the enter and leave flags of both tiles. It fires the tiles' onLeave and onEnter
 * hooks immediately, then starts a tween whose shared moveCallback commits worldX and worldY,
 * fires onLeft and onEntered, re-enables control and runs any caller callback. setSceneManager
 * must be called before setPosition or move, and setControl before any move that disables control.
 * Facing chooses the sprite from the active sprite set and the horizontal position of the eyes.
 */
package com.talvemex.tinyescape.e2;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenEquations;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.talvemex.tinyescape.e2.Tweener.PlayerTweener;
import com.talvemex.tinyescape.e2.entity.AnimationEntity;
import com.talvemex.tinyescape.e2.scene.SceneManager;

/**
 * Grid-based player. worldX and worldY are tile indices from 0 to 9. x and y are pixels at 16 per
 * tile, and they are tweened through PlayerTweener.
 */
public class Player {
	public enum DIRECTION {LEFT, RIGHT, UP, DOWN}
	
	public int worldX = 0;
	public int worldY = 0;
	public DIRECTION direction = DIRECTION.DOWN;
	/**
	 * Extra vertical offset for the eyes, added to the fixed 6 px in drawEyes.
	 */
	public int eyesY = 0;
	public float x = 0;
	public float y = 0; 
	public boolean hideEyes = false;
	public boolean enabled = true;

	private Control control;
	private int eyesX = 0;
	/**
	 * currTile is set by setPosition and by move; until setPosition runs it is null, and move then
	 * skips the redirect and leave checks.
	 */
	private Tile prevTile;
	private Tile currTile;
	/**
	 * Set when move disables control, so moveCallback knows to enable it again.
	 */
	private boolean reEnableControl = false;
	private Sprite sprite;
	/**
	 * Pixel offsets that only shift drawing; tile maths ignores them.
	 */
	private int offsetX = 0;
	private int offsetY = 0;
	private SceneManager scenes;

	private AnimationEntity eyes;

	private SpriteSet[] spriteSets;
	private SpriteSet spriteSet;

	private Main main;
	private TweenManager tweens;

	/**
	 * Shared by every move tween. It reads currTile when the tween ends, which is the tile chosen
	 * by the move that started it.
	 */
	private TweenCallback moveCallback;

	public Player (Main main, TextureAtlas atlas, TweenManager tweens){
		this.main = main;
		this.tweens = tweens;

		moveCallback = new TweenCallback() {
			@Override
			public void onEvent(int i, BaseTween<?> baseTween) {
				// worldX and worldY change only here, so during a tween they still name the old
				// tile while currTile already names the new one.
				worldX = currTile.worldX;
				worldY = currTile.worldY;

				if (prevTile != null) {
					if (prevTile.logic != null) {
						prevTile.logic.onLeft(prevTile);
					}
					if (prevTile.logicLeft != null) {
						prevTile.logicLeft.onLeft(prevTile);
					}
					if (prevTile.logicRight != null) {
						prevTile.logicRight.onLeft(prevTile);
					}
					if (prevTile.logicTop != null) {
						prevTile.logicTop.onLeft(prevTile);
					}
					if (prevTile.logicBottom != null) {
						prevTile.logicBottom.onLeft(prevTile);
					}

				}

				if (currTile.logic != null) {
					currTile.logic.onEntered(currTile);
				}

				if (currTile.logicLeft != null) {
					currTile.logicLeft.onEntered(currTile);
				}

				if (currTile.logicRight != null) {
					currTile.logicRight.onEntered(currTile);
				}

				if (currTile.logicTop != null) {
					currTile.logicTop.onEntered(currTile);
				}

				if (currTile.logicBottom != null) {
					currTile.logicBottom.onEntered(currTile);
				}

				if (reEnableControl) {
					control.enable();
					reEnableControl = false;
				}

				TweenCallback callback = (TweenCallback) baseTween.getUserData();
				if (callback != null) {
					// The caller's callback travels as the timeline's user data; update(1) fires
					// the zero-length call tween at once instead of waiting for the next manager
					// update.
					Tween.call(callback).start(tweens).update(1);
				}
			}
		};

		eyes = new AnimationEntity("eyes",0,0, true, "eyes_1",atlas);
		eyes.setAnimation("idle",atlas,tweens,new String[]{"eyes_1", "eyes_2", null, "eyes_2", "eyes_1"},new float[]{50,50,50,50,50},new float[]{500,5000},false,null);

		// Set 1 differs from set 0 only in the up sprite, and set 2 shows the back2 sprite in
		// every direction.
		spriteSets = new Player.SpriteSet[3];

		spriteSets[0] =  new Player.SpriteSet(
				atlas.createSprite("player_left"),
				atlas.createSprite("player_right"),
				atlas.createSprite("player_back"),
				atlas.createSprite("player_front")
		);

		spriteSets[1] =  new Player.SpriteSet(
				atlas.createSprite("player_left"),
				atlas.createSprite("player_right"),
				atlas.createSprite("player_back2"),
				atlas.createSprite("player_front")
		);

		spriteSets[2] =  new Player.SpriteSet(
				atlas.createSprite("player_back2"),
				atlas.createSprite("player_back2"),
				atlas.createSprite("player_back2"),
				atlas.createSprite("player_back2")
		);

		// Forcing the facing here assigns sprite, so draw works before any move.
		setSpriteSet(0);
	}

	public void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	/**
	 * Snaps to a tile with no tween and no tile hooks, setting x and y to worldX and worldY times
	 * Tile.SIZE; scenes.scene must be set.
	 */
	public void setPosition(int worldX, int worldY) {
		this.worldX = worldX;
		this.worldY = worldY;
		this.x = this.worldX * Tile.SIZE;
		this.y = this.worldY * Tile.SIZE;
		this.currTile = scenes.scene.getTile(this.worldX, this.worldY);
	}

	public void setSpriteSet(int i) {
		this.spriteSet = spriteSets[i];
		// Forced so the sprite comes from the new set even when the direction has not changed.
		setFacing(direction,true);
	}

	public void setControl(Control control) {
		this.control = control;
	}

	public void setSceneManager(SceneManager scenes) {
		this.scenes = scenes;
	}

	public void draw(Renderer renderer) {
		// Rounded so the sprite lands on whole pixels while x and y are mid-tween.
		sprite.setPosition(Math.round(this.x + offsetX), Math.round(this.y + offsetY));
		sprite.draw(renderer.batch);
		drawEyes(renderer,Color.BLACK);
	}

	public void drawEyes(Renderer renderer, Color tint) {
		// Facing up shows the back, so the eyes are skipped.
		if (direction == DIRECTION.UP || hideEyes) return;
		eyes.x = Math.round(this.x + eyesX + offsetX);
		eyes.y = Math.round(this.y + eyesY + 6 + offsetY);
		eyes.setColor(tint);
		eyes.draw(renderer);
	}

	public void move(DIRECTION direction, boolean disableControlWhileMoving) {
		move(direction,disableControlWhileMoving,null);
	}

	public void move(DIRECTION direction, boolean disableControlWhileMoving,TweenCallback callback) {
		// A direction that differs from the current facing only turns the player; for example,
		// facing DOWN, move(LEFT) turns left and returns, and a second move(LEFT) walks.
		if (setFacing(direction)) return;
		int toWorldX = this.worldX;
		int toWorldY = this.worldY;

		if (direction == DIRECTION.LEFT) {
			// The bounds check uses the current tile, before redirects, so a redirect may point
			// anywhere the scene has a tile.
			if (this.worldX == 0) return;

			toWorldX = this.worldX - 1;
			toWorldY = this.worldY;
			if (currTile != null) {
				// A value of -1 means no redirect, and each axis is overridden on its own.
				if (currTile.leftToWorldX != -1) {
					toWorldX = currTile.leftToWorldX;
				}
				if (currTile.leftToWorldY != -1) {
					toWorldY = currTile.leftToWorldY;
				}
			}
		}

		if (direction == DIRECTION.RIGHT) {
			if (this.worldX == 9) return;

			toWorldX = this.worldX + 1;
			toWorldY = this.worldY;
			if (currTile != null) {
				if (currTile.rightToWorldX !=-1){
					toWorldX = currTile.rightToWorldX;
				}
				if (currTile.rightToWorldY !=-1){
					toWorldY = currTile.rightToWorldY;
				}
			}
		}

		if (direction == DIRECTION.UP) {
			// worldY grows upward, so UP adds 1 and DOWN subtracts 1.
			if (this.worldY == 9) return;

			toWorldX = this.worldX;
			toWorldY = this.worldY + 1;
			if (currTile != null) {
				if (currTile.topToWorldX !=-1){
					toWorldX = currTile.topToWorldX;
				}
				if (currTile.topToWorldY !=-1){
					toWorldY = currTile.topToWorldY;
				}
			}
		}

		if (direction == DIRECTION.DOWN) {
			if (this.worldY == 0) return;

			toWorldX = this.worldX;
			toWorldY = this.worldY - 1;
			if (currTile != null) {
				if (currTile.bottomToWorldX !=-1){
					toWorldX = currTile.bottomToWorldX;
				}
				if (currTile.bottomToWorldY !=-1){
					toWorldY = currTile.bottomToWorldY;
				}
			}
		}

		Tile toTile = scenes.scene.getTile(toWorldX, toWorldY);

		// Simply return in case tile move is not allowed.
		if (toTile == null || !toTile.walkable) return;
		// The target must accept entry from the side the player comes from: moving up enters
		// through its bottom.
		if (direction == DIRECTION.UP && !toTile.enterBottom) return;
		if (direction == DIRECTION.DOWN && !toTile.enterTop) return;
		if (direction == DIRECTION.LEFT && !toTile.enterRight) return;
		if (direction == DIRECTION.RIGHT && !toTile.enterLeft) return;

		if (currTile != null) {
			if (direction == DIRECTION.UP  && !currTile.leaveTop) return;
			if (direction == DIRECTION.DOWN && !currTile.leaveBottom) return;
			if (direction == DIRECTION.LEFT && !currTile.leaveLeft) return;
			if (direction == DIRECTION.RIGHT && !currTile.leaveRight) return;
		}

		// Disable the control until movement to the next tile is finished, unless specified otherwise.
		if (disableControlWhileMoving) {
			control.disable();
			reEnableControl = true;
		}

		// Updated before the tween runs, so a move started mid-tween checks from the new tile.
		prevTile = currTile;
		currTile = toTile;

		// Inform all tile scripts about the event.
		if (prevTile != null) {
			if (prevTile.logic != null) {
				prevTile.logic.onLeave(prevTile,toTile);
			}
			if (prevTile.logicLeft != null) {
				prevTile.logicLeft.onLeave(prevTile,toTile);
			}
			if (prevTile.logicRight != null) {
				prevTile.logicRight.onLeave(prevTile,toTile);
			}
			if (prevTile.logicTop != null) {
				prevTile.logicTop.onLeave(prevTile,toTile);
			}
			if (prevTile.logicBottom != null) {
				prevTile.logicBottom.onLeave(prevTile,toTile);
			}
		}

		if (currTile.logic != null) {
			currTile.logic.onEnter(currTile,prevTile);
		}
		if (currTile.logicLeft != null) {
			currTile.logicLeft.onEnter(currTile,prevTile);
		}
		if (currTile.logicRight != null) {
			currTile.logicRight.onEnter(currTile,prevTile);
		}
		if (currTile.logicTop != null) {
			currTile.logicTop.onEnter(currTile,prevTile);
		}
		if (currTile.logicBottom != null) {
			currTile.logicBottom.onEnter(currTile,prevTile);
		}

		Timeline tween = null;

		// The start height uses the not-yet-updated worldY plus the old tile's yOffset. For
		// example, with Tile.SIZE 16, going from row 2 (yOffset 0) to a row-2 tile with yOffset 4
		// gives 32 and 36, a difference of 4.
		float tileOffsetPrev =  this.worldY * Tile.SIZE + (prevTile != null ? prevTile.yOffset : 0);
		float tileOffsetTo =  toWorldX * Tile.SIZE;
		float tileOffset =  toWorldY * Tile.SIZE + toTile.yOffset;
		float tileOffsetDiff = tileOffset - tileOffsetPrev;
		float tileOffsetAbs = Math.abs(tileOffsetDiff);

		switch (direction) {
			case LEFT:
			case RIGHT:
				tween = Timeline.createParallel()
						.push(Tween.to(this, PlayerTweener.X, 0.25f)
								.target(tileOffsetTo)
								.ease(TweenEquations.easeInOutQuint));
				Timeline hop = Timeline.createSequence();
				Tween hopTween = Tween.to(this, PlayerTweener.Y, 0.125f);
				// Hop height: a level move uses 16, so the peak is 8 px above the target; a rise
				// peaks at half the rise above the target; a drop is tripled, so a drop of 4 peaks
				// 6 px above the target.
				if (tileOffsetAbs == 0) tileOffsetAbs = 16;
				else if (tileOffsetDiff > 0) {
					// do nothing.
				}
				else {
					tileOffsetAbs = tileOffsetAbs * 3;
				}
				// The two 0.125 s halves add up to the 0.25 s horizontal tween they run alongside.
				hop.push(hopTween
								.target( tileOffset + tileOffsetAbs * 0.5f)
								.ease(TweenEquations.easeInQuint));
				hopTween = Tween.to(this, PlayerTweener.Y, 0.125f);
				hop.push(hopTween
						.target( tileOffset)
						.ease(TweenEquations.easeOutQuint));
				tween.push(hop);
				tween.setCallback(moveCallback).start(tweens);
				break;

			case UP:
				tween = Timeline.createSequence()
						.push(Tween.to(this, PlayerTweener.Y, 0.125f)
								.target(tileOffset + 0.3f * tileOffsetAbs * (16/tileOffsetAbs))
								.ease(TweenEquations.easeInQuint));
				tween.push(Tween.to(this, PlayerTweener.Y, 0.125f)
						.target( tileOffset)
						.ease(TweenEquations.easeOutQuint));
				tween.setCallback(moveCallback).start(tweens);
				break;

			case DOWN:
				tween = Timeline.createSequence()
						.push(Tween.to(this, PlayerTweener.Y, 0.125f)
								.target(tileOffset + 0.65f * tileOffsetAbs * (16/tileOffsetAbs))
								.ease(TweenEquations.easeInQuint));
				tween.push(Tween.to(this, PlayerTweener.Y, 0.125f)
						.target( tileOffset)
						.ease(TweenEquations.easeOutQuint));
				tween.setCallback(moveCallback).start(tweens);
				break;
		}

		if (callback != null && tween !=null ) {
			// Attached before the history-mode update below, so moveCallback finds the callback
			// even when the tween completes instantly.
			tween.setUserData(callback);
		}

		// In case history mode is enabled, play the entire move tween instantly.
		if (main.historyMode && tween != null) {
			// Advancing past the full duration finishes the tween now, so moveCallback and the
			// tile hooks run before move returns.
			tween.update(tween.getFullDuration() + 1);
		}
	}

	public  boolean setFacing(DIRECTION direction) {
		return setFacing(direction,false);
	}

	public boolean setFacing(DIRECTION direction, boolean force) {
		// Returns false when nothing changed, which lets move go ahead with the step.
		if (this.direction == direction && !force) return false;

		switch (direction) {
			case LEFT:
				sprite = spriteSet.getSprite(direction);
				eyesX = 3;
				break;
			case RIGHT:
				sprite = spriteSet.getSprite(direction);
				eyesX = 8;
				break;
			// eyesX is left as it was because the eyes are not drawn while facing up.
			case UP:
				sprite = spriteSet.getSprite(direction);
				break;
			case DOWN:
				sprite = spriteSet.getSprite(direction);
				eyesX = 6;
				break;
		}
		this.direction = direction;
		return true;
	}

	/**
	 * Holds one sprite per direction, so swapping the set changes the player's look without
	 * touching the facing logic.
	 */
	private class SpriteSet {
		private Sprite left;
		private Sprite right;
		private Sprite up;
		private Sprite down;

		public SpriteSet(Sprite left, Sprite right, Sprite up, Sprite down) {
			this.left = left;
			this.right = right;
			this.up = up;
			this.down = down;
		}

		public Sprite getSprite(DIRECTION direction) {
			switch (direction) {
				case LEFT:
					return this.left;
				case RIGHT:
					return this.right;
				case UP:
					return this.up;
				case DOWN:
					return this.down;
			}
			return null;
		}
	}
}
