/*
 * Runs the first scene: it loads the scene's entities and tiles from data, scripts an intro and an
 * outro cutscene, and wires tile interactions. reset places the player, starts the butterfly loops
 * and fires the first intro step. In the intro, pushes of the box alternate with player steps, and
 * control is handed back at the end. Entering tile (3,9) starts the outro, which lifts the box and
 * rope, drops them, shows the title and switches to scene 2. update drifts the clouds, and draw
 * layers entities around the player inside a scissor rectangle.
 */
package com.talvemex.tinyescape.e2.scene;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Bounce;
import aurelienribon.tweenengine.equations.Sine;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.talvemex.tinyescape.e2.Control;
import com.talvemex.tinyescape.e2.Data;
import com.talvemex.tinyescape.e2.Inventory;
import com.talvemex.tinyescape.e2.Main;
import com.talvemex.tinyescape.e2.Player;
import com.talvemex.tinyescape.e2.Renderer;
import com.talvemex.tinyescape.e2.State;
import com.talvemex.tinyescape.e2.TextBalloon;
import com.talvemex.tinyescape.e2.Tile;
import com.talvemex.tinyescape.e2.Tweener.EntityTweener;
import com.talvemex.tinyescape.e2.entity.AnimationEntity;
import com.talvemex.tinyescape.e2.entity.Entity;
import com.talvemex.tinyescape.e2.entity.SpriteEntity;
import com.talvemex.tinyescape.e2.scene.Cutscene.Play;

public class Scene1 extends Scene {
	
	// Entities of interest
	private SpriteEntity box, cloud1, cloud2, rope, ground;
	private AnimationEntity butterfly1, butterfly2;
	
	// Cutscenes
	private Cutscene intro, outro;	
	
	public Scene1(final Main main, final SceneManager scenes, final TextureAtlas atlas, final TweenManager tweens, final State state, final TextBalloon balloon, 
					final Inventory inventory, final Player player, final Data data, final Control control) {	
		super(main, scenes, tweens, state, balloon, player, inventory, data);
		
		// Scene data
		setData(data.data.get("scene").get("scene1"), atlas);
		
		// References to entities
		box = (SpriteEntity) getEntity("box");
		// Each lookup is cast to the type this class expects, so a named entity of another type in
		// the scene data throws ClassCastException here.
		butterfly1 = (AnimationEntity) getEntity("butterfly1");
		butterfly2 = (AnimationEntity) getEntity("butterfly2");
		cloud1 = (SpriteEntity) getEntity("cloud1");
		cloud2 = (SpriteEntity) getEntity("cloud2");
		rope = (SpriteEntity) getEntity("rope");
		ground = (SpriteEntity) getEntity("ground");	
		
		// Cutscene played when the scene starts, pushing the box to the left
		intro = new Cutscene(new Play[]{
			new Play(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					// Input stays disabled through every intro step until the last step re-enables
					// it.
					control.disable();
					scenes.transitionOut();
				}
			}, 0, false),
			new Play(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					// The target is read from box.x when the step runs, so each step moves the box
					// 16 further left than the last. Over four steps that is 64 in total.
					Tween boxTween = Tween.to(box, EntityTweener.X, 0.6f).target(box.x - 16)
						.setCallback(new TweenCallback() {
							@Override
							public void onEvent(int type, BaseTween<?> source) {
								// Each step built with true as its last argument calls
								// intro.next() from a completion callback like this one; the steps
								// built with false make no such call.
								intro.next();
							}
						}).start(tweens);
					// In history mode the tween is advanced past its end at once, so the box jumps
					// to x - 16 and the completion callback fires immediately rather than after
					// 0.6 seconds.
					if(main.historyMode) boxTween.update(boxTween.getFullDuration() + 1f);
					data.playSound("present");
				}
			}, 0.75f, true),
			new Play(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					data.playSound("santa_walk");
				}
			}, 0.2f, false),
			new Play(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					Tween boxTween = Tween.to(box, EntityTweener.X, 0.6f).target(box.x - 16)
						.setCallback(new TweenCallback() {
							@Override
							public void onEvent(int type, BaseTween<?> source) {
								intro.next();
							}
						}).start(tweens);
					if(main.historyMode) boxTween.update(boxTween.getFullDuration() + 1f);
					data.playSound("present");
				}
			}, 0.45f, true),
			new Play(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					// The next step starts only when the player's move callback fires, so box
					// pushes and player steps alternate.
					player.move(Player.DIRECTION.LEFT, false, new TweenCallback() {
							@Override
							public void onEvent(int type, BaseTween<?> source) {
								intro.next();
							}
						});
					data.playSound("santa_walk");
				}
			}, 0.2f, true),
			new Play(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					Tween boxTween = Tween.to(box, EntityTweener.X, 0.6f).target(box.x - 16)
						.setCallback(new TweenCallback() {
							@Override
							public void onEvent(int type, BaseTween<?> source) {
								intro.next();
							}
						}).start(tweens);
					if(main.historyMode) boxTween.update(boxTween.getFullDuration() + 1f);
					data.playSound("present");
				}
			}, 0.2f, true),
			new Play(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					player.move(Player.DIRECTION.LEFT, false, new TweenCallback() {
							@Override
							public void onEvent(int type, BaseTween<?> source) {
								intro.next();
							}
						});
					data.playSound("santa_walk");
				}
			}, 0.2f, true),
			new Play(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					Tween boxTween = Tween.to(box, EntityTweener.X, 0.6f).target(box.x - 16)
						.setCallback(new TweenCallback() {
							@Override
							public void onEvent(int type, BaseTween<?> source) {
								intro.next();
							}
						}).start(tweens);
					if(main.historyMode) boxTween.update(boxTween.getFullDuration() + 1f);
					data.playSound("present");
				}
			}, 0.2f, true),
			new Play(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					player.move(Player.DIRECTION.LEFT, false, new TweenCallback() {
							@Override
							public void onEvent(int type, BaseTween<?> source) {
								intro.next();
							}
						});
					data.playSound("santa_walk");
				}
			}, 0.2f, true),
			new Play(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					balloon.setTextFromData("intro");
					// This re-enables the control disabled in the first step, then starts the
					// tutorial and shows the settings button.
					control.enable();
					control.startTutorial();
					control.showSettingsButton();
				}
			}, 0, false),
		}, main, tweens);

		// Cutscene that lifts the box and rope, drops them and moves on to the next scene
		outro = new Cutscene(new Play[]{
			new Play(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					// Controls are disabled and hidden here, and no step of this cutscene turns
					// them back on.
					control.disable();
					control.hide(true);
					control.hideSettingsBtn();
				}
			}, 0, false),
			new Play(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					// Only the box tween advances the outro; the rope tween has the same 0.6
					// second duration, so both finish together. After three such steps the box and
					// rope are each 48 higher.
					Tween boxTween = Tween.to(box, EntityTweener.Y, 0.6f).target(box.y + 16)
						.setCallback(new TweenCallback() {
							@Override
							public void onEvent(int type, BaseTween<?> source) {
								outro.next();
							}
						}).start(tweens);
					Tween ropeTween = Tween.to(rope, EntityTweener.Y, 0.6f).target(rope.y + 16).start(tweens);
					if(main.historyMode) {
						// Both tweens are forced past their ends so the box and rope land on their
						// targets at once.
						boxTween.update(boxTween.getFullDuration() + 1f);
						ropeTween.update(ropeTween.getFullDuration() + 1f);
					}
					data.playSound("santa_walk");
				}
			}, 0.75f, true),
			new Play(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					Tween boxTween = Tween.to(box, EntityTweener.Y, 0.6f).target(box.y + 16)
						.setCallback(new TweenCallback() {
							@Override
							public void onEvent(int type, BaseTween<?> source) {
								outro.next();
							}
						}).start(tweens);
					Tween ropeTween = Tween.to(rope, EntityTweener.Y, 0.6f).target(rope.y + 16).start(tweens);
					if(main.historyMode) {
						boxTween.update(boxTween.getFullDuration() + 1f);
						ropeTween.update(ropeTween.getFullDuration() + 1f);
					}
					data.playSound("santa_walk");
				}
			}, 0.75f, true),
			new Play(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					Tween boxTween = Tween.to(box, EntityTweener.Y, 0.6f).target(box.y + 16)
						.setCallback(new TweenCallback() {
							@Override
							public void onEvent(int type, BaseTween<?> source) {
								outro.next();
							}
						}).start(tweens);
					Tween ropeTween = Tween.to(rope, EntityTweener.Y, 0.6f).target(rope.y + 16).start(tweens);
					if(main.historyMode) {
						boxTween.update(boxTween.getFullDuration() + 1f);
						ropeTween.update(ropeTween.getFullDuration() + 1f);
					}
					data.playSound("santa_walk");
				}
			}, 0.75f, true),
			new Play(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					// Dropping 48 undoes the three rises of 16, so the box ends at the height it
					// had before the outro. The rope drops 144 and ends 96 below its start. The
					// outro advances when the 0.3 second box tween ends, even if the 0.4 second
					// rope tween is still running.
					Tween boxTween = Tween.to(box, EntityTweener.Y, 0.3f).target(box.y - 48)
						.setCallback(new TweenCallback() {
							@Override
							public void onEvent(int type, BaseTween<?> source) {
								outro.next();
							}
						}).ease(Bounce.OUT).start(tweens);
					Tween ropeTween = Tween.to(rope, EntityTweener.Y, 0.4f).target(rope.y - 144).start(tweens);
					if(main.historyMode) {
						boxTween.update(boxTween.getFullDuration() + 1f);
						ropeTween.update(ropeTween.getFullDuration() + 1f);
					} else {
						// The shake is delayed 0.15 seconds, halfway through the box's 0.3 second
						// fall, and is skipped in history mode.
						Tween.call(new TweenCallback() {
							@Override
							public void onEvent(int type, BaseTween<?> source) { 
								main.getRenderer().shakeCamera(15, 2f); 
							}
						}).delay(0.15f).start(tweens);
					}
					data.playSound("santa_fall");
					ground.setVisible(true);
				}
			}, 0.75f, true),
			new Play(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					scenes.transitionIn();
				}
			}, 2f, false),
			new Play(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					// The outro waits here until the title display calls back.
					scenes.showTitle(new TweenCallback() {
						@Override
						public void onEvent(int type, BaseTween<?> source) { 
							outro.next();
						}
					});
				}
			}, 0.05f, true),
			new Play(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					scenes.transitionIn(new TweenCallback() {
						@Override
						public void onEvent(int type, BaseTween<?> source) {
							// The tutorial is ended and scene 2 set only after the transition
							// callback fires.
							control.endTutorial();
							scenes.setScene(2);
						}
					});
				}
			}, 0, false),
		}, main, tweens);
		
		// Box 1
		getTile(6, 2).logicRight = new Tile.Logic() {
			@Override
			public boolean use(Tile tile) {
				// This repeats an intro push, reading box.x when used, and advances the intro
				// cutscene when its tween ends.
				Tween boxTween = Tween.to(box, EntityTweener.X, 0.6f).target(box.x - 16)
							.setCallback(new TweenCallback() {
								@Override
								public void onEvent(int type, BaseTween<?> source) {
									intro.next();
								}
							}).start(tweens);
				if(main.historyMode) boxTween.update(boxTween.getFullDuration() + 1f);
				data.playSound("present");		
				return true;
			}
		};
		// Box 2
		getTile(5, 2).logicRight = new Tile.Logic() {
			@Override
			public boolean use(Tile tile) {
				// This is the same push as the tile at (6,2), placed one column further left. The
				// tile at (4,2) is one more column left again.
				Tween boxTween = Tween.to(box, EntityTweener.X, 0.6f).target(box.x - 16)
						.setCallback(new TweenCallback() {
							@Override
							public void onEvent(int type, BaseTween<?> source) {
								intro.next();
							}
						}).start(tweens);
					if(main.historyMode) boxTween.update(boxTween.getFullDuration() + 1f);
					data.playSound("present");		
					return true;
			}
		};
		// Box 3
		getTile(4, 2).logicRight = new Tile.Logic() {
			@Override
			public boolean use(Tile tile) {
				Tween boxTween = Tween.to(box, EntityTweener.X, 0.6f).target(box.x - 16)
						.setCallback(new TweenCallback() {
							@Override
							public void onEvent(int type, BaseTween<?> source) {
								intro.next();
							}
						}).start(tweens);
					if(main.historyMode) boxTween.update(boxTween.getFullDuration() + 1f);
					data.playSound("present");		
					return true;
			}
		};
		
		getTile(3, 3).logicBottom = new Tile.Logic() {
			@Override
			public void onEnter(Tile from, Tile to) {
				// Entering through this logic switches the player to sprite set 1.
				player.setSpriteSet(1);
			}
		};
		getTile(3, 9).logicBottom = new Tile.Logic() {
			@Override
			public void onEntered(Tile tile) {
				// The left-side logic of this tile is cleared before the outro starts, so it
				// cannot be used once the outro is running.
				tile.logicLeft = null;
				outro.next();
			}
		};
		
		// Box with Item
		Tile tile = getTile(3, 2);
		// The tile is drawn 7 higher, and its bottom side is closed to both entering and leaving.
		tile.yOffset = 7;
		tile.leaveBottom = false;
		tile.enterBottom = false;
		tile.logicLeft = new Tile.Logic() {
			@Override
			public boolean look(Tile tile) {
				balloon.setTextFromData("box");
				return true;
			}
			@Override
			public boolean use(Tile tile) {
				// Using the box swaps the box and rope sprites for their atlas variants; returning
				// true reports the action as handled.
				box.setRegion(atlas.findRegion("box2"));
				rope.setRegion(atlas.findRegion("rope2"));
				data.playSound("itemfound");
				return true;
			}
		};
	}
	
	@Override
	public void reset() {
		super.reset();
		player.eyesY = 0;
		player.setPosition(10, 2);
		player.setFacing(Player.DIRECTION.LEFT);
		// The view rectangle covers the full scene width and a height of 114, starting at y 26.
		scenes.view.set(0, 26, Main.WIDTH, 114);
		
		// For butterfly1 at speed 0.25, each x leg lasts 0.75 seconds, so it moves 10 right and
		// back every 1.5 seconds. Each y leg lasts 1.0 second, so it rises 7 and returns every 2.0
		// seconds.
		animateButterfly(butterfly1, 10, 7, 0, 0.25f);
		animateButterfly(butterfly2, -8, 19, 0.5f, 0.37f);
		
		// The intro starts last, after the player and view are placed.
		intro.next();
	}
	
	@Override
	public void update(float delta) {
		// Clouds drift right by delta times their speed and wrap to -width once x passes
		// Main.WIDTH. A 40 wide cloud at x = WIDTH + 0.5 goes to -40 and re-enters fully off
		// screen from the left.
		cloud1.x += 1f * delta;
		if(cloud1.x > Main.WIDTH) {
			cloud1.x = -cloud1.getWidth();
		}
		
		cloud2.x += 1.75f * delta;
		if(cloud2.x > Main.WIDTH) {
			cloud2.x = -cloud2.getWidth();
		}
	}
	
	@Override
	public void draw(Rectangle cull, Renderer renderer, Sprite focusFader) {
		SpriteBatch batch = renderer.batch;
		// Flushing before the push draws anything already batched without this scissor. The flush
		// before the pop makes sure this scene's sprites are clipped to cull.
		batch.flush();
		
		ScissorStack.pushScissors(cull);
		
		// The draw order is background entities, then the player, then the focus fader, then
		// foreground entities.
		for (Entity bg : entities[0]) {
			bg.draw(renderer);
		}
		
		player.draw(renderer);
		// Because the fader is drawn after the player and before the foreground, it dims the
		// background and player but leaves foreground entities uncovered.
		focusFader.draw(batch);
		
		for (Entity fg : entities[1]) {
			fg.draw(renderer);
		}
		
		batch.flush();
		ScissorStack.popScissors();
	}
	
	@Override
	public void dispose() {	
		// The butterfly timelines repeat without end, so killing their targets is what stops them.
		tweens.killTarget(butterfly1);
		tweens.killTarget(butterfly2);
	}
	
	/**
	 * Loops the entity along two independent sequences: x moves by x and back, and y moves by y
	 * and back. The y legs take 4/3 as long as the x legs, so the combined path drifts rather than
	 * tracing a single line.
	 */
	public void animateButterfly(AnimationEntity e, float x, float y, float delay, float speed) {
		Timeline tX = Timeline.createSequence();
		float durationX = 3f * speed;
		// targetRelative measures from the value when each tween starts, so the second tween
		// returns the entity to where the first one began.
		tX.push(Tween.to(e, EntityTweener.X, durationX).targetRelative(x).ease(Sine.INOUT));
		tX.push(Tween.to(e, EntityTweener.X, durationX).targetRelative(-x).ease(Sine.INOUT));	
		tX.update(delay);
		
		Timeline tY = Timeline.createSequence();
		float durationY = 4f * speed;
		tY.push(Tween.to(e, EntityTweener.Y, durationY).targetRelative(y).ease(Sine.INOUT));
		tY.push(Tween.to(e, EntityTweener.Y, durationY).targetRelative(-y).ease(Sine.INOUT));	
		tY.update(delay);
		
		// A repeat count of -1 with a zero delay restarts each sequence forever with no pause.
		tX.repeat(-1, 0).start(tweens);
		tY.repeat(-1, 0).start(tweens);
	}
	
}
