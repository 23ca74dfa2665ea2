/*
 * Sets up and runs one room of the game. The constructor looks up the scene's entities by name,
 * builds the wooden-box and two lock close-ups and the intro and outro cutscenes, and attaches
 * Tile.Logic handlers to grid tiles. Those handlers read and write the shared State, Inventory and
 * milestones. Players reach this code through tile handlers, through button() when using an
 * inventory item, through onButton() for close-up controls and through touch() for taps. Progress
 * runs through State fields such as knife, rope, locker, gun, crate, bird, rod and hatch. reset()
 * starts the intro, and giving the remote to the drone plays the outro, which switches to scene 4.
 */
package com.talvemex.tinyescape.e2.scene;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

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
import com.talvemex.tinyescape.e2.entity.Lock1;
import com.talvemex.tinyescape.e2.entity.Lock2;
import com.talvemex.tinyescape.e2.entity.SpriteEntity;
import com.talvemex.tinyescape.e2.entity.WoodenBox;

public class Scene2 extends Scene {
	
	/**
	 * True only while the player is on the rope; draw() reads it to put the player in front of
	 * layer 1, and the rod tile needs it before the rod can be taken.
	 */
	private boolean climbing = false;

	final private SpriteEntity border1;
	final private SpriteEntity border2;
	
	final private SpriteEntity wall;
	final private SpriteEntity tree;
	final private SpriteEntity woodenbox;
	final private SpriteEntity window;
	
	final private SpriteEntity knifeStuck;
	final private SpriteEntity knifeDrop;
	
	final private SpriteEntity ropeTree;
	final private SpriteEntity rodTree;
	
	final private SpriteEntity crate;
	final private SpriteEntity locker;
	final private SpriteEntity bbgun;

	final private SpriteEntity crumbs;
	
	final private SpriteEntity remote;
	final private AnimationEntity bird;
	final private SpriteEntity line;
	
	final private SpriteEntity shelf;
	final private SpriteEntity hatch;
	final private SpriteEntity drone;
	
	final private SpriteEntity poster2;
	final private SpriteEntity poster3;
	
	final private SpriteEntity periscope;
	
	final private SpriteEntity poster1Full;
	final private SpriteEntity poster2Full;
	final private SpriteEntity poster3Full;
	final private SpriteEntity poster4Full;

	final private WoodenBox woodenboxFull;
	final private Lock1 lock1;
	final private Lock2 lock2;
	
	final private Cutscene intro;
	final private Cutscene outro;

	/**
	 * The five tiles of row 6 at worldX 1 to 5 along which the crate slides; index i is the tile
	 * at worldX i+1, and setCrate() uses state.crate as an index into this array.
	 */
	private Tile crateTiles[];
	
	/**
	 * The pending delayed call to birdEatenCallback, kept so it can be killed before a new one is
	 * scheduled; null when none is pending, which keeps at most one in flight.
	 */
	private Tween birdEatenTween;
	final private TweenCallback birdInCallback;
	final private TweenCallback birdOutCallback;
	final private TweenCallback birdEatenCallback;

	public Scene2(final Main main, final SceneManager scenes, final TextureAtlas atlas, final TweenManager manager, final State state, final TextBalloon balloon, final Inventory inventory, final Player player, final Data data, final Control control) {
		super(main, scenes, manager, state, balloon, player, inventory, data);
				
		// setData must run before any getEntity call, because the lookups below resolve names from
		// the entities it loads; a name bound to another entity type fails the cast with a
		// ClassCastException.
		setData(data.data.get("scene").get("scene2"), atlas);
		
		this.border1 = (SpriteEntity)getEntity("overlay_2");
		this.border2 = (SpriteEntity)getEntity("overlay_2_1");
		
		this.wall = (SpriteEntity)getEntity("outside_1");
		this.tree = (SpriteEntity)getEntity("tree2");
		this.woodenbox = (SpriteEntity)getEntity("woodenbox");
		this.window = (SpriteEntity)getEntity("window");
		
		this.knifeStuck = (SpriteEntity)getEntity("knife_stuck");
		this.knifeDrop = (SpriteEntity)getEntity("knife_drop");
		
		this.ropeTree = (SpriteEntity)getEntity("rope_tree");
		this.rodTree = (SpriteEntity)getEntity("rod_tree");
		
		this.crate = (SpriteEntity)getEntity("crate");
		this.locker = (SpriteEntity)getEntity("locker");
		this.bbgun = (SpriteEntity)getEntity("bbgun");
		
		this.crumbs = (SpriteEntity)getEntity("crumbs");
		this.remote = (SpriteEntity)getEntity("remote");
		this.bird = (AnimationEntity)getEntity("bird");
		this.line = (SpriteEntity)getEntity("line");
		
		this.shelf = (SpriteEntity)getEntity("shelf");
		this.hatch = (SpriteEntity)getEntity("hatch");
		this.drone = (SpriteEntity)getEntity("drone");
		
		this.poster2 = (SpriteEntity)getEntity("poster2");
		this.poster3 = (SpriteEntity)getEntity("poster3");
		
		this.periscope = (SpriteEntity)getEntity("periscope");
		
		this.poster1Full = (SpriteEntity)getEntity("poster1_full");
		this.poster2Full = (SpriteEntity)getEntity("poster2_full");
		this.poster3Full = (SpriteEntity)getEntity("poster3_full");
		this.poster4Full = (SpriteEntity)getEntity("poster4_full");
		
		// The fishing line starts with zero height. Its origin is placed on the sprite's top edge,
		// so the SCALE_Y tweens in doFish() grow and shrink it downward from a fixed top.
		this.line.setScaleY(0);
		this.line.sprite.setOrigin(0, this.line.sprite.getHeight());
		
		this.birdInCallback = new TweenCallback() {
			@Override
			public void onEvent(int type, BaseTween<?> source) {
				bird.setAnimation("eat");
			}
		};
		this.birdOutCallback = new TweenCallback() {
			@Override
			public void onEvent(int type, BaseTween<?> source) {
				bird.setAnimation("idle");
			}
		};
		// Runs when the bird's stay runs out or 2.5 s after fishing starts; it clears the field
		// first so flyBirdOut() finds nothing left to kill, hides the crumbs and sends the bird
		// away.
		this.birdEatenCallback = new TweenCallback() {
			@Override
			public void onEvent(int type, BaseTween<?> source) {
				birdEatenTween = null;
				crumbs.setVisible(false);
				flyBirdOut();
			}
		};
		
		this.woodenboxFull = new WoodenBox(atlas, data, manager);
		// The callback gets the six digits after each change and compares them one by one to a
		// fixed sequence. On a match it marks the locker as openable (state.locker 1), closes the
		// close-up, swaps in the opened locker image and shows the gun; any other code only plays
		// the entry sound.
		this.lock1 = new Lock1(main, atlas, manager, data, new Lock1.UpdateCallback() {
			@Override
			public void update(int[] code) {
				if (code[0] == 2 && code[1] == 6 && code[2] == 3 && code[3] == 2 && code[4] == 4 && code[5] == 7) {
					state.locker = 1;
					data.playSound("itemfound");
					scenes.focusItem(null, null);
					data.addMilestone(Data.MILESTONE.LOCK1_SOLVED, true);
					locker.setRegion(atlas.findRegion("locker_opened"));
					bbgun.setVisible(true);
				} else
					data.playSound("codepanel2_enter");
			}
		});
		// On success it closes the close-up, shows the opened hatch and the drone and sets
		// state.hatch to 1, which the drone tile later needs before it accepts the remote.
		this.lock2 = new Lock2(main, atlas, manager, data, new Lock2.UpdateCallback() {
			@Override
			public void update(boolean solved) {
				if (solved) {
					data.playSound("itemfound");
					scenes.focusItem(null, null);
					data.addMilestone(Data.MILESTONE.LOCK2_SOLVED, true);
					hatch.setRegion(atlas.findRegion("hatch_opened"));
					drone.setVisible(true);
					state.hatch = 1;
				} else
					data.playSound("codepanel2_enter");
			}
		});
		
		// The first step locks input and runs the out-transition; only when that transition
		// finishes are the movement, look and use buttons switched on (item buttons off) and the
		// settings button shown. The second step shows the intro text, enables control and starts
		// the play timer.
		this.intro = new Cutscene(new Cutscene.Play[] {
			new Cutscene.Play(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					control.disable();
					scenes.transitionOut(new TweenCallback() {
						@Override
						public void onEvent(int type, BaseTween<?> source) {
							control.enableButton(Control.BUTTON.LEFT, true, true);
							control.enableButton(Control.BUTTON.RIGHT, true, true);
							control.enableButton(Control.BUTTON.UP, true, true);
							control.enableButton(Control.BUTTON.DOWN, true, true);
							control.enableButton(Control.BUTTON.LOOK, true, true);
							control.enableButton(Control.BUTTON.USE, true, true);
							control.enableButton(Control.BUTTON.ITEM1, false, true);
							control.enableButton(Control.BUTTON.ITEM2, false, true);
							control.showSettingsButton();
						}
					});
					scenes.hideTitle();
				}
			}, 1, false),
			new Cutscene.Play(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					balloon.setTextFromData("intro2");
					control.enable();
					data.startTime();
				}
			}, 0.25f, false)
		}, main, manager);
		
		// The outro is started by giving the remote to the drone. It hides the controls, shows the
		// drone text, then clears the balloon and runs the in-transition, whose end switches to
		// scene 4.
		this.outro = new Cutscene(new Cutscene.Play[] {
			new Cutscene.Play(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					control.disable();
					control.hideSettingsBtn();
					control.hide(true);
				}
			}, 0, false),
			new Cutscene.Play(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					balloon.setTextFromData("drone_on");
				}
			}, 0.5f, false),
			new Cutscene.Play(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					balloon.reset();
					control.hide(true);
					scenes.transitionIn(new TweenCallback() {
						@Override
						public void onEvent(int type, BaseTween<?> source) {
							scenes.setScene(4);
						}
					});
				}
			}, 2, false)
		}, main, manager);
		
		// TILES
		
		this.getTile(1, 1).logicBottom = new Tile.Logic() {			
			@Override
			public boolean look(Tile tile) {
				balloon.setTextFromData("rope");
				return true;
			}
			
			@Override
			public boolean use(Tile tile) {
				// Using the rope works only while it is still tied (state.rope 0); after that the
				// handler returns false.
				if (state.rope == 0) {
					balloon.setTextFromData("ropebound");
					return true;
				}
				return false;
			}
			
			@Override
			public boolean item(Tile tile, Inventory.InventoryItem item) {
				// Cutting with the knife: the knife leaves the inventory first. Only if the rope
				// fits at the inventory slot given does the handler set rope 1 and knife 3, hide
				// the tied rope and drop this handler so the rope can't be cut twice.
				if (state.rope == 0 && item.id.equals("knife")) {
					inventory.removeItem("knife");
					if (inventory.addItem("rope", 3, 2)) {
						state.rope = 1;
						data.addMilestone(Data.MILESTONE.ROPE, true);
						getEntity("rope3").visible = false;
						state.knife = 3;
						tile.logicBottom = null;
					}
					return true;
				}
				return false;
			}
		};
		
		// WOODEN BOX
		
		this.getTile(1, 2).logicTop = new Tile.Logic() {
			@Override
			public boolean use(Tile tile) {
				// focusItem may open or close the close-up; the milestones are recorded only when
				// the box close-up ends up visible.
				scenes.focusItem(woodenbox, woodenboxFull);
				if (woodenboxFull.visible) {
					data.addMilestone(Data.MILESTONE.WOODENBOX_1ST, true);
					data.addMilestone(Data.MILESTONE.WOODENBOX, false);
				}
				return true;
			}
			
			@Override
			public boolean look(Tile tile) {
				balloon.setTextFromData("woodenbox");
				return true;
			}
		};
		
		this.getTile(1, 1).logicRight = new Tile.Logic() {
			@Override
			public boolean item(Tile tile, Inventory.InventoryItem item) {
				// Handing over the periscope sets state.periscope, so later uses of this tile take
				// the shorter path in use(). Behind the in-transition the periscope entity is
				// shown, balloon and player input are turned off, the view is narrowed to a
				// 114-high band starting at y 26, and scene 3 is loaded. Scene 3 is put into
				// periscope view only after the out-transition ends, and only if scene 3 exists.
				if (item.id.equals("periscope")) {
					data.playSound("itemfound");
					state.periscope = true;
					inventory.removeItem("periscope");
					
					scenes.transitionIn(new TweenCallback() {
						@Override
						public void onEvent(int type, BaseTween<?> source) {
							periscope.setVisible(true);
							balloon.enabled = false;
							player.enabled = false;
							final Control control = main.getControl();
							control.enableButton(Control.BUTTON.LOOK, false, true);
							control.enableButton(Control.BUTTON.ITEM1, false, true);
							control.enableButton(Control.BUTTON.ITEM2, false, true);
							scenes.view.set(0, 26, Main.WIDTH, 114);
							scenes.setScene(3);
							scenes.transitionOut(new TweenCallback() {
								@Override
								public void onEvent(int type, BaseTween<?> source) {
									if (scenes.scene3 != null)
										((Scene3)scenes.scene3).setPeriscopeView();
								}
							});
						}
					});
					
					return true;
				} else
					return false;
			}
			
			@Override
			public boolean use(Tile tile) {
				// Same switch to scene 3 as when the periscope was first handed over, minus the
				// item handling; without a periscope the tile does nothing and returns false.
				if (state.periscope) {
					scenes.transitionIn(new TweenCallback() {
						@Override
						public void onEvent(int type, BaseTween<?> source) {
							balloon.enabled = false;
							player.enabled = false;
							final Control control = main.getControl();
							control.enableButton(Control.BUTTON.LOOK, false, true);
							control.enableButton(Control.BUTTON.ITEM1, false, true);
							control.enableButton(Control.BUTTON.ITEM2, false, true);
							scenes.view.set(0, 26, Main.WIDTH, 114);
							scenes.setScene(3);
							scenes.transitionOut(new TweenCallback() {
								@Override
								public void onEvent(int type, BaseTween<?> source) {
									if (scenes.scene3 != null)
										((Scene3)scenes.scene3).setPeriscopeView();
								}
							});
						}
					});
					return true;
				} else
					return false;
			}
			
			@Override
			public boolean look(Tile tile) {
				balloon.setTextFromData(
					state.periscope ? "periscope" : "toohigh"
				);
				return true;
			}
		};
		
		this.getTile(4, 2).logicTop = new Tile.Logic() {
			@Override
			public boolean look(Tile tile) {
				balloon.setTextFromData("stuff");
				return true;
			}
			
			@Override
			public boolean use(Tile tile) {
				data.addMilestone(Data.MILESTONE.DRAWING, false);
				scenes.focusItem(null, poster4Full);
				return true;
			}
		};
		
		this.getTile(5, 7).logicBottom = new Tile.Logic() {
			@Override
			public boolean use(Tile tile) {
				data.addMilestone(Data.MILESTONE.DRAWING, false);
				scenes.focusItem(null, poster1Full);
				return true;
			}
			
			@Override
			public boolean look(Tile tile) {
				balloon.setTextFromData("drawing");
				return true;
			}
		};
		
		this.getTile(5, 2).logicTop = new Tile.Logic() {
			@Override
			public boolean look(Tile tile) {
				balloon.setTextFromData("stuff");
				return true;
			}
		};
		
		this.getTile(6, 2).logicTop = new Tile.Logic() {
			@Override
			public boolean look(Tile tile) {
				balloon.setTextFromData("stuff");
				return true;
			}
			
			@Override
			public boolean use(Tile tile) {
				// The periscope is taken only if it fits in the inventory; on success this handler
				// replaces itself with a look-only one so it can't be picked up again.
				if (inventory.addItem("periscope", 5, 3)) {
					data.addMilestone(Data.MILESTONE.PERISCOPE, true);
					tile.logicTop = new Tile.Logic() {
						@Override
						public boolean look(Tile tile) {
							balloon.setTextFromData("stuff");
							return true;
						}
					};
				}
				return true;
			}
		};
		
		// LOCKER
		
		this.getTile(0, 6).logicBottom = new Tile.Logic() {			
			@Override
			public boolean look(Tile tile) {
				// The locker goes through three stages. state.locker 0 opens the code lock
				// close-up, 1 hands out the gun (locker becomes 2, gun 1), and after that the tile
				// loads the gun while state.gun is 1. Once the gun has been used up (gun 2), look
				// and use return false.
				if (state.locker == 0)
					balloon.setTextFromData("locker");
				else
				if (state.locker == 1)
					balloon.setTextFromData("bbgun");
				else
				if (state.gun == 1)
					balloon.setTextFromData("bbgun_ammo");
				else
					return false;
				return true;
			}
			
			@Override
			public boolean use(Tile tile) {
				if (state.locker == 0) {
					scenes.focusItem(null, lock1);
					return true;
				} else
				if (state.locker == 1) {
					if (inventory.addItem("bbgun", 3, 2)) {
						state.gun = 1;
						state.locker = 2;
						data.addMilestone(Data.MILESTONE.GUN, true);
						bbgun.setVisible(false);
					}
					return true;
				} else
				if (state.gun == 1) {
					// Reloading only flips gunloaded; firing in button() clears it again, so each
					// load gives exactly one shot.
					if (state.gunloaded == false) {
						state.gunloaded = true;
						balloon.setTextFromData("bbgun_loaded");
						data.playSound("score");
					} else
						balloon.setTextFromData("bbgun_isloaded");
					return true;
				} else
					return false;
			}
		};
		
		// SWITCH BETWEEN INSIDE AND OUTSIDE VIEW
		
		this.getTile(3, 1).logicBottom = new Tile.Logic() {
			@Override
			public void onEntered(Tile tile) {
				// Entering this tile narrows the view to the lower 62 pixels and swaps the entity
				// set: the wall and the second border are shown, and the tree, window, wooden box,
				// shelf and first border are hidden. Tile (3,2) undoes every one of these
				// settings.
				scenes.view.set(0, 0, Main.WIDTH, 62);
				border1.setVisible(false);
				tree.setVisible(false);
				wall.setVisible(true);
				border2.setVisible(true);
				window.setVisible(false);
				woodenbox.setVisible(false);
				shelf.setVisible(false);
			}
		};
		
		this.getTile(3, 2).logicBottom = new Tile.Logic() {
			@Override
			public void onEntered(Tile tile) {
				// Restores the full 160-high view and the entities hidden by tile (3,1). A bird
				// that is still there is sent away, which ends any feeding in progress.
				scenes.view.set(0, 0, Main.WIDTH, 160);
				border1.setVisible(true);
				tree.setVisible(true);
				wall.setVisible(false);
				border2.setVisible(false);
				window.setVisible(true);
				woodenbox.setVisible(true);
				shelf.setVisible(true);
				if (state.bird)
					flyBirdOut();
			}
		};
		
		// BIRD!
		
		this.getTile(3, 3).logic = new Tile.Logic() {
			@Override
			public void onEntered(Tile tile) {
				// The bird comes only if crumbs are out and it isn't already present, so walking
				// over this tile again during a visit doesn't restart the fly-in.
				if (crumbs.visible && !state.bird)
					flyBirdIn();
			}
		};
		
		// DRAWING
		
		this.getTile(0, 4).logic = new Tile.Logic() {
			@Override
			public boolean look(Tile tile) {
				balloon.setTextFromData("drawing");
				return true;
			}
			
			@Override
			public boolean use(Tile tile) {
				data.addMilestone(Data.MILESTONE.DRAWING, false);
				scenes.focusItem(poster3, poster3Full);
				return true;
			}
		};
		
		// These flags work as walls. Moves are blocked in both directions between columns 6 and 7
		// for rows 4 to 7, and between rows 7 and 8 for columns 1 to 6, with each edge closed on
		// both tiles.
		this.getTile(6, 4).leaveRight = false;
		this.getTile(6, 5).leaveRight = false;
		this.getTile(6, 6).leaveRight = false;
		this.getTile(6, 7).leaveRight = false;
		this.getTile(7, 4).leaveLeft = false;
		this.getTile(7, 5).leaveLeft = false;
		this.getTile(7, 6).leaveLeft = false;
		this.getTile(7, 7).leaveLeft = false;
		this.getTile(1, 8).leaveBottom = false;
		this.getTile(2, 8).leaveBottom = false;
		this.getTile(3, 8).leaveBottom = false;
		this.getTile(4, 8).leaveBottom = false;
		this.getTile(5, 8).leaveBottom = false;
		this.getTile(6, 8).leaveBottom = false;
		this.getTile(1, 7).leaveTop = false;
		this.getTile(2, 7).leaveTop = false;
		this.getTile(3, 7).leaveTop = false;
		this.getTile(4, 7).leaveTop = false;
		this.getTile(5, 7).leaveTop = false;
		this.getTile(6, 7).leaveTop = false;		
		
		// TREE
		
		this.getTile(4, 5).logicBottom = new Tile.Logic() {			
			@Override
			public boolean item(Tile tile, Inventory.InventoryItem item) {
				// Tying the rope to the tree makes tile (4,5) walkable and closes sideways moves
				// on it and on (4,6); (4,6) also can't be left upward. Together they form a
				// vertical path up the rope.
				if (item.id.equals("rope")) {
					inventory.removeItem("rope");
					ropeTree.setVisible(true);
					data.playSound("itemfound");
					final Tile tile1 = getTile(4, 4);
					final Tile tile2 = getTile(4, 5);
					final Tile tile3 = getTile(4, 6);
					tile2.walkable = true;
					tile2.leaveRight = false;
					tile2.leaveLeft = false;
					tile2.enterRight = false;
					tile2.enterLeft = false;
					tile3.leaveTop = false;
					tile3.leaveRight = false;
					tile3.leaveLeft = false;
					tile3.enterRight = false;
					tile3.enterLeft = false;
					// Tile (4,4) is the foot of the rope. onEntered resets the normal sprite set
					// and eyes; onEnter puts the climbing restrictions back; onLeave lifts them
					// and clears climbing, but only when the move goes somewhere other than (4,5).
					// For example, stepping from (4,4) to (5,4) makes (4,5) unwalkable again,
					// while stepping to (4,5) keeps the rope path.
					tile1.logic = new Tile.Logic() {
						@Override
						public void onEntered(Tile tile) {
							player.setSpriteSet(0);
							player.hideEyes = false;
						}
						
						@Override
						public void onEnter(Tile tile, Tile to) {
							tile2.walkable = true;
							tile2.leaveRight = false;
							tile2.leaveLeft = false;
							tile2.enterRight = false;
							tile2.enterLeft = false;
							tile3.leaveTop = false;
							tile3.leaveRight = false;
							tile3.leaveLeft = false;
							tile3.enterRight = false;
							tile3.enterLeft = false;
						}
						
						@Override
						public void onLeave(Tile tile, Tile to) {
							if (to.worldX != 4 || to.worldY != 5)
							{
								climbing = false;
								tile2.walkable = false;
								tile2.leaveRight = true;
								tile2.leaveLeft = true;
								tile2.enterRight = true;
								tile2.enterLeft = true;
								tile3.leaveTop = true;
								tile3.leaveRight = true;
								tile3.leaveLeft = true;
								tile3.enterRight = true;
								tile3.enterLeft = true;
							} 
						}
					};
					// Stepping onto the rope sets climbing and the climbing sprite set (2) with
					// the eyes hidden; draw() then paints the player over layer 1.
					tile2.logic = new Tile.Logic() {
						@Override
						public void onEnter(Tile tile, Tile to) {
							climbing = true;
							player.setSpriteSet(2);
							player.hideEyes = true;
						}
					};					
					return true;
				} else
					return false;
			}
		};
		
		this.getTile(4, 7).logicBottom = new Tile.Logic() {
			@Override
			public boolean use(Tile tile) {
				// The rod can be reached only while on the rope. It is taken once (state.rod 0 to
				// 1), and the handler removes itself only if the inventory accepts the rod.
				if (climbing && state.rod == 0) {
					if (inventory.addItem("rod", 2, 4)) {
						state.rod = 1;
						data.addMilestone(Data.MILESTONE.ROD, true);
						rodTree.setVisible(false);
						tile.logicBottom = null;
					}
					return true;
				} else
					return false;
			}
		};
		
		// CRUMBS
		
		this.getTile(5, 1).logicLeft = new Tile.Logic() { 
			@Override
			public boolean look(Tile tile) {
				balloon.setTextFromData(crumbs.visible ? "crumbs" : "nest");
				return true;
			}
			
			@Override
			public boolean item(Tile tile, Inventory.InventoryItem item) {
				// Placing crumbs only shows them. The bird itself is triggered later, when the
				// player enters tile (3,3) while the crumbs are visible.
				if (item.id.equals("crumbs")) {
					inventory.removeItem("crumbs");
					crumbs.setVisible(true);
					data.playSound("itemfound");
					data.addMilestone(Data.MILESTONE.FEED, false);
					data.addMilestone(Data.MILESTONE.FEED_1ST, true);
				}
				return false;
			}
		};
		
		// KNIFE AND REMOTE FISHING
		
		this.getTile(6, 7).logicRight = new Tile.Logic() {
			@Override
			public boolean look(Tile tile) {
				if (state.knife == 0) {
					balloon.setTextFromData("knife");
					return true;
				} else
					return false;
			}
		};
		
		this.getTile(8, 3).logicTop = new Tile.Logic() {
			@Override
			public boolean item(Tile tile, Inventory.InventoryItem item) {
				// Fishing needs the rod and the bird present. The handler removes itself right
				// away, so doFish() runs once even though the rod stays in the inventory until the
				// remote tween completes.
				if (item.id.equals("rod") && state.bird) {
					doFish();
					data.addMilestone(Data.MILESTONE.REMOTE, true);
					tile.logicTop = null;
					return true;
				} else
					return false;
			}
		};
		
		// DRONE
		
		this.getTile(8, 6).logicLeft = new Tile.Logic() {			
			@Override
			public boolean look(Tile tile) {
				balloon.setTextFromData(state.hatch == 0 ? "hatch" : "drone");
				return true;
			}
			
			@Override
			public boolean use(Tile tile) {
				if (state.hatch == 0)
					scenes.focusItem(null, lock2);
				else
					balloon.setTextFromData("needremote");
				return true;
			}
			
			@Override
			public boolean item(Tile tile, Inventory.InventoryItem item) {
				// The remote is accepted only after the hatch is open (state.hatch 1); it switches
				// the drone image and starts the outro.
				if (state.hatch == 1 && item.id.equals("remote")) {
					data.addMilestone(Data.MILESTONE.ESCAPE, true);
					data.playSound("itemfound");
					drone.setRegion(data.atlas.findRegion("drone_on"));
					outro.next();
					return true;
				} else
					return false;
			}
		};
		
		// BED
		
		this.getTile(8, 8).logic = new Tile.Logic() {			
			@Override
			public boolean look(Tile tile) {
				balloon.setTextFromData("bed");
				return true;
			}
			
			@Override
			public boolean use(Tile tile) {
				// Only holding crumbs is checked, so after they are used the bed hands out crumbs
				// again, and the milestone marked true can be recorded each time.
				if (inventory.hasItem("crumbs")) 
					balloon.setTextFromData("havecrumbs");
				else
				if (inventory.addItem("crumbs", 4, 5)) {
					data.addMilestone(Data.MILESTONE.CRUMBS_1ST, true);
					data.addMilestone(Data.MILESTONE.CRUMBS, false);
				}
				return true;
			}
		};
		
		this.getTile(9, 8).logic = new Tile.Logic() {
			@Override
			public boolean look(Tile tile) {
				balloon.setTextFromData("drawingbed");
				return true;
			}
			
			@Override
			public boolean use(Tile tile) {
				data.addMilestone(Data.MILESTONE.DRAWING, false);
				scenes.focusItem(poster2, poster2Full);
				return true;
			}
		};
		
		// CRATE
		
		this.getTile(0, 7).yOffset = 4;
		this.getTile(0, 7).rightToWorldX = 1;
		this.getTile(0, 7).rightToWorldY = 6;
		
		this.getTile(1, 6).leftToWorldX = 0;
		this.getTile(1, 6).leftToWorldY = 7;
		
		this.crateTiles = new Tile[] {
			this.getTile(1, 6),
			this.getTile(2, 6),
			this.getTile(3, 6),
			this.getTile(4, 6),
			this.getTile(5, 6)
		};
		
		// Builds the crate tile handlers from the saved position, so a restored state.crate puts
		// the raised tile in the right place.
		this.setCrate(state.crate);
		// The crumbs start at half opacity.
		this.crumbs.setAlpha(0.5f);
	}
	
	@Override
	public void onHistoryPlayed() {
		// Puts the bird straight back at its start (x 127, y 17, idle) without animating. Its
		// tweens and the pending eaten call are killed first so none of them moves it again or
		// hides the crumbs later.
		if (state.bird) {
			state.bird = false;
			tweens.killTarget(bird);
			if (birdEatenTween != null) {
				birdEatenTween.kill();
				birdEatenTween = null;
			}
			bird.x = 127;
			bird.y = 17;
			bird.setAnimation("idle", true);
			crumbs.setVisible(false);
		}
	}
	
	/**
	 * Any pending eaten call is replaced by one 2.5 s away, so the bird leaves shortly after
	 * fishing starts. Control stays off until the remote tween completes. The line drops over 0.75
	 * s and retracts from 1.25 s to 2.0 s, while the remote rises to y 65 over the same span. Its
	 * START callback swaps in the hooked image, and its COMPLETE callback takes the rod, hides the
	 * remote and adds the remote item.
	 */
	private void doFish() {
		if (birdEatenTween != null) {
			birdEatenTween.kill();
			birdEatenTween = null;
		}
		
		birdEatenTween = Tween.call(birdEatenCallback).delay(2.5f).start(tweens);
			
		main.getControl().disable();
		final Tween tween1 = Tween.to(line, EntityTweener.SCALE_Y, 0.75f).target(1).start(tweens);
		if (main.historyMode)
			tween1.update(tween1.getFullDuration()+1);
		final Tween tween2 = Tween.to(line, EntityTweener.SCALE_Y, 0.75f).target(0).delay(1.25f).start(tweens);
		if (main.historyMode)
			tween2.update(tween2.getFullDuration()+1);
		final Tween tween3 = Tween.to(remote, EntityTweener.Y, 0.75f).target(65).delay(1.25f).setCallback(new TweenCallback() {
			@Override
			public void onEvent(int type, BaseTween<?> source) {
				if (type == TweenCallback.START) {
					remote.setRegion(data.atlas.findRegion("remote_fish"));
				} else
				if (type == TweenCallback.COMPLETE) {
					inventory.removeItem("rod");
					remote.setVisible(false);
					inventory.addItem("remote", 4, 5);
					main.getControl().enable();
				}
			}
		}).setCallbackTriggers(TweenCallback.START | TweenCallback.COMPLETE).start(tweens);
		if (main.historyMode)
			tween3.update(tween3.getFullDuration()+1);
	}
	
	private void flyBirdIn() {
		// state.bird is set before any tween so re-entering tile (3,3) won't fly the bird in
		// again. The bird moves to x 79 over 1 s; its Y rises to 30 and then drops to 24, ending
		// in the eat animation. Eleven seconds after the start the eaten callback ends the visit.
		state.bird = true;
		tweens.killTarget(bird);
		if (birdEatenTween != null) {
			birdEatenTween.kill();
			birdEatenTween = null;
		}
		bird.setAnimation("flyin", true);
		final Tween tween1 = Tween.to(bird, EntityTweener.X, 1).target(79f).start(tweens);
		if (main.historyMode)
			tween1.update(tween1.getFullDuration()+1);
		final Tween tween2 = Tween.to(bird, EntityTweener.Y, 0.5f).target(30f).start(tweens);
		if (main.historyMode)
			tween2.update(tween2.getFullDuration()+1);
		final Tween tween3 = Tween.to(bird, EntityTweener.Y, 0.5f).target(24f).delay(0.5f).setCallback(birdInCallback).start(tweens);
		if (main.historyMode)
			tween3.update(tween3.getFullDuration()+1);
		birdEatenTween = Tween.call(birdEatenCallback).delay(11).start(tweens);
	}
	
	private void flyBirdOut() {
		// Mirrors flyBirdIn(): it kills the pending eaten call and running bird tweens so an
		// earlier landing can't override this flight. The bird moves to x 127 and back down to y
		// 17, ending idle.
		state.bird = false;
		tweens.killTarget(bird);
		if (birdEatenTween != null) {
			birdEatenTween.kill();
			birdEatenTween = null;
		}
		bird.setAnimation("flyout", true);
		final Tween tween1 = Tween.to(bird, EntityTweener.X, 1).target(127f).start(tweens);
		if (main.historyMode)
			tween1.update(tween1.getFullDuration()+1);
		final Tween tween2 = Tween.to(bird, EntityTweener.Y, 0.5f).target(30f).start(tweens);
		if (main.historyMode)
			tween2.update(tween2.getFullDuration()+1);
		final Tween tween3 = Tween.to(bird, EntityTweener.Y, 0.5f).target(17f).delay(0.5f).setCallback(birdOutCallback).start(tweens);
		if (main.historyMode)
			tween3.update(tween3.getFullDuration()+1);
	}
	
	/**
	 * Clears every crate tile, then raises the one at index value by 12 pixels, blocks moves
	 * through its bottom edge and gives it push handlers on both sides. For example, value 2
	 * raises tile (3,6). Pushing from its left side moves the crate sprite 16 px right and calls
	 * setCrate(3); pushing from its right side moves it 16 px left and calls setCrate(1). A value
	 * outside 0 to 4 raises no tile.
	 */
	private void setCrate(int value) {
		state.crate = value;
		for (int i=0;i<5;++i) {
			final Tile tile = crateTiles[i];
			
			tile.yOffset = 0;
			tile.logicRight = null;
			tile.logicLeft = null;
			tile.enterBottom = true;
			tile.leaveBottom = true;
			
			if (state.crate == i) {
				tile.yOffset = 12;
				tile.enterBottom = false;
				tile.leaveBottom = false;
			
				final int index = i;
				tile.logicLeft = new Tile.Logic() {
					@Override
					public boolean look(Tile tile) {
						balloon.setTextFromData("crate");
						return true;
					}
					
					@Override
					public boolean use(Tile tile) {
						// A crate on the last tile (worldX 5) can't be pushed further right.
						if (tile.worldX == 5) 
							return false;
						else {
							Tween tween = Tween.to(crate, EntityTweener.X, 0.3f).target(crate.x + 16).start(tweens);
							if (main.historyMode)
								tween.update(tween.getFullDuration()+1);
							data.playSound("present");
							setCrate(index+1);
							return true;
						}
					}
				};
				
				tile.logicRight = new Tile.Logic() {
					@Override
					public boolean look(Tile tile) {
						balloon.setTextFromData("crate");
						return true;
					}
					
					@Override
					public boolean use(Tile tile) {
						// A crate at worldX 1 can't go further left. Pushing it from worldX 2 to
						// worldX 1 records the crate milestone and makes tile (0,7) walkable.
						if (tile.worldX == 1) 
							return false;
						else {
							Tween tween = Tween.to(crate, EntityTweener.X, 0.3f).target(crate.x - 16).start(tweens);
							if (main.historyMode)
								tween.update(tween.getFullDuration()+1);
							data.playSound("present");
							setCrate(index-1);
							if (tile.worldX == 2) {
								data.addMilestone(Data.MILESTONE.CRATE, true);
								getTile(0, 7).walkable = true;
							}
							return true;
						}
					}
				};
			}
		}
	}
	
	@Override
	public void reset() {
		// After the base reset the player is placed at (2,1) facing left with the normal sprite
		// set, and the view uses the same 62-high band as tile (3,1). intro.next() then starts the
		// intro sequence.
		super.reset();
		player.eyesY = 0;
		player.setSpriteSet(0);
		player.setPosition(2, 1);
		player.setFacing(Player.DIRECTION.LEFT);
		scenes.view.set(0, 0, Main.WIDTH, 62);
		intro.next();
	}
	
	@Override
	public void button(Control.BUTTON button, Inventory.InventoryItem item) {
		// Any open close-up is closed before an item is used.
		scenes.focusItem(null, null);
			
		if (item != null && item.id.equals("bbgun")) {
			if (!state.gunloaded) 
				balloon.setTextFromData("bbgun_notloaded");
			else {	
				// Each shot uses up the load and shakes the camera, whether or not it hits.
				state.gunloaded = false;
				main.getRenderer().shakeCamera(5, 1);
				data.playSound("flash");
				data.addMilestone(Data.MILESTONE.SHOOT, false);
				
				// check if the bullet should hit or a miss
				
				if (state.knife == 0 && player.direction == Player.DIRECTION.LEFT && player.worldX == 7 && player.worldY == 7) {
					state.knife = 1;
					
					state.gun = 2;
					knifeStuck.setVisible(false);
					knifeDrop.setVisible(true);
					balloon.setTextFromData("bbgun_hit");
					inventory.removeItem("bbgun");
					
					Tween tween1 = Tween.to(knifeDrop, EntityTweener.Y, 0.2f).target(125).start(tweens);
					if (main.historyMode) tween1.update(tween1.getFullDuration()+1);
					Tween tween2 = Tween.to(knifeDrop, EntityTweener.Y, 0.2f).target(69).delay(0.2f).start(tweens);
					if (main.historyMode) tween2.update(tween2.getFullDuration()+1);
					Tween tween3 = Tween.to(knifeDrop, EntityTweener.X, 0.4f).target(38).start(tweens);
					if (main.historyMode) tween3.update(tween3.getFullDuration()+1);
					
					this.getTile(2, 4).walkable = false;
					this.getTile(2, 4).logic = new Tile.Logic() {
						@Override
						public boolean look(Tile tile) {
							balloon.setTextFromData("knife");
							return true;
						}
						
						@Override
						public boolean use(Tile tile) {
							if (inventory.addItem("knife", 4, 4)) {
								state.knife = 2;
								data.addMilestone(Data.MILESTONE.KNIFE, true);
								tile.logic = null;
								tile.walkable = true;
								knifeDrop.setVisible(false);
							}
							return true;
						}
					};
					
					data.addMilestone(Data.MILESTONE.KNIFE_SHOT, true);
				} else
					balloon.setRandomTextFromData("bbgun_miss");
			}
		}
	}
	
	@Override
	public void onButton(Data.BUTTON button) {
		// Maps close-up buttons to zero-based indices: BLOCK_n rotates wooden-box block n-1,
		// LOCK_n changes digit n-1 of the first lock, and the second lock's arrows step its code
		// by +1 (left) or -1 (right).
		switch (button) {
			case BLOCK_1: woodenboxFull.rotateBlock(0);	break;
			case BLOCK_2: woodenboxFull.rotateBlock(1);	break;
			case BLOCK_3: woodenboxFull.rotateBlock(2);	break;
			case BLOCK_4: woodenboxFull.rotateBlock(3);	break;
			case BLOCK_5: woodenboxFull.rotateBlock(4);	break;
			case BLOCK_6: woodenboxFull.rotateBlock(5);	break;
			case BLOCK_7: woodenboxFull.rotateBlock(6);	break;
			case BLOCK_8: woodenboxFull.rotateBlock(7);	break;
			case BLOCK_9: woodenboxFull.rotateBlock(8);	break;
			case BLOCK_10: woodenboxFull.rotateBlock(9); break;
			case BLOCK_11: woodenboxFull.rotateBlock(10); break;
			case BLOCK_12: woodenboxFull.rotateBlock(11); break;
			case BLOCK_13: woodenboxFull.rotateBlock(12); break;
			case BLOCK_14: woodenboxFull.rotateBlock(13); break;
			case BLOCK_15: woodenboxFull.rotateBlock(14); break;
			case BLOCK_16: woodenboxFull.rotateBlock(15); break;
			case LOCK_1: lock1.updateCode(0); break;
			case LOCK_2: lock1.updateCode(1); break;
			case LOCK_3: lock1.updateCode(2); break;
			case LOCK_4: lock1.updateCode(3); break;
			case LOCK_5: lock1.updateCode(4); break;
			case LOCK_6: lock1.updateCode(5); break;
			case LOCK2_LEFT: lock2.updateCode(1); break;
			case LOCK2_RIGHT: lock2.updateCode(-1); break;
			case LOCK2_RESET: lock2.resetCode(); break;
			default: break;
		}
	}
	
	@Override
	public boolean touch(float x, float y) {
		// Only the first visible close-up, in the order box, first lock, second lock, gets the
		// tap. The coordinates are shifted by spriteOffset into that close-up's space, and false
		// means no close-up took the tap.
		if (woodenboxFull.visible)
			return woodenboxFull.hitButton(
				x - spriteOffset[0],
				y - spriteOffset[1]
			);
		else
		if (lock1.visible)
			return lock1.hitButton(
				x - spriteOffset[0],
				y - spriteOffset[1]
			);
		else
		if (lock2.visible)
			return lock2.hitButton(
				x - spriteOffset[0],
				y - spriteOffset[1]
			);
		else
			return false;
	}
	
	@Override
	public void dispose() {
		// Only the wooden-box close-up is disposed here.
		this.woodenboxFull.dispose();
	}
	
	@Override
	public void update(float deltaTime) {
		
	}
	
	@Override
	public void draw(Rectangle rect, Renderer renderer, Sprite focusFader) {
		final SpriteBatch batch = renderer.batch;
		// Flushing before pushing the scissor rectangle keeps sprites already batched from being
		// clipped to it. The flush before popping draws this scene's sprites while the clip is
		// still active.
		batch.flush();
		
		ScissorStack.pushScissors(rect);
		
		// Layer order: 0, then the player unless climbing, then 1, then the player if climbing,
		// then focusFader, 2 and the close-ups on top.
		for (Entity e : entities[0])
			e.draw(renderer);
		
		// the player is drawn behind the middle layer unless climbing
		if (!climbing)
			player.draw(renderer);			
			
		for (Entity e : entities[1])
			e.draw(renderer);
		
		if (climbing)
			player.draw(renderer);
		
		focusFader.draw(batch);
		
		for (Entity e : entities[2])
			e.draw(renderer);
			
		woodenboxFull.draw(renderer);
		
		// locks (keypad)
		lock1.draw(renderer, rect);
		lock2.draw(renderer, rect);
		
		batch.flush();
		ScissorStack.popScissors();
	}
}
