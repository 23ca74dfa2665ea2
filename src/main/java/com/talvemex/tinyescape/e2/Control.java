/*
 * Turns key presses and screen touches into game actions through a row of on-screen buttons: look,
 * use, two item slots and four moves, plus a settings button and two language choices. The
 * constructor builds every sprite from the atlas, places it and leaves it invisible and disabled.
 * show, hide, enableButton, focusButton and pressButton then animate the sprites through the
 * shared TweenManager. keyDown and touchDown both funnel into onButton, which records the press in
 * Data's history, acts on the player, inventory or scene, and passes the press on to the current
 * scene unless an action claims it. doHistory feeds recorded presses back through onButton, and
 * with main.historyMode on they are neither recorded again nor animated.
 */
package com.talvemex.tinyescape.e2;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenEquations;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Back;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.talvemex.tinyescape.e2.Tweener.SpriteTweener;
import com.talvemex.tinyescape.e2.scene.SceneManager;

import java.util.EnumMap;

public class Control implements InputProcessor{
	/**
	 * The order of these constants is the iteration order of the EnumMap, so it decides the order
	 * in which draw paints the buttons and in which show and hide visit them.
	 */
	public enum BUTTON{
		LEFT,
		RIGHT,
		UP,
		DOWN,
		LOOK,
		USE,
		ITEM1,
		ITEM2,
		SETTINGS,
		LAN_EN,
		LAN_NL
	}
	
	/**
	 * Pairs a button id with its sprite, an enabled flag that onButton checks before acting, and a
	 * cached hit box.
	 */
	public class ControlButton{
		public BUTTON id;
		public Sprite sprite;
		public boolean enabled;
		
		/**
		 * Stays null until updateBB runs, and touchDown reads it for every button, so each button
		 * needs updateBB before the first touch.
		 */
		public Rectangle bb;
		
		public ControlButton(BUTTON id, Sprite sprite){
			this.id = id;
			this.sprite = sprite;
			enabled = false;
		}
		
		/**
		 * The rectangle reflects the sprite's position and scale at the time of the call, so it
		 * has to be refreshed after the sprite is moved or rescaled.
		 */
		public Rectangle updateBB(){
			bb = sprite.getBoundingRectangle();
			return bb;
		}
	}

	private SceneManager scenes;
	
	private Tutorial tutorial;
	
	/**
	 * Checked by keyDown and touchDown only, while touchDragged still forwards drags when this is
	 * false.
	 */
	private boolean enabled = true;

	private Main main;
	private TextBalloon balloon;
	private OrthographicCamera camera;
	private Player player;
	private TweenManager tweens;
	private TextureAtlas atlas;
	private Data data;
	private Settings settings;
	private Inventory inventory;

	/**
	 * Holds one entry for every BUTTON constant, filled in the constructor.
	 */
	public final EnumMap<BUTTON, ControlButton> btns;
	
	public Control(Main game, TextureAtlas atlas, TweenManager tweens, OrthographicCamera camera, TextBalloon balloon, Player player, Inventory inventory, Data data, Settings settings){
		this.main = game;
		this.balloon = balloon;
		this.camera = camera;
		this.player = player;
		this.tweens = tweens;
		this.atlas = atlas;
		this.data = data;
		this.settings = settings;
		this.inventory = inventory;
		
		btns = new EnumMap<Control.BUTTON, Control.ControlButton>(BUTTON.class);
		
		btns.put(BUTTON.LEFT, new ControlButton(BUTTON.LEFT, atlas.createSprite("btn_left")));
		btns.put(BUTTON.RIGHT, new ControlButton(BUTTON.RIGHT, atlas.createSprite("btn_right")));
		btns.put(BUTTON.UP, new ControlButton(BUTTON.UP, atlas.createSprite("btn_up")));
		btns.put(BUTTON.DOWN, new ControlButton(BUTTON.DOWN, atlas.createSprite("btn_down")));
		
		btns.put(BUTTON.LOOK, new ControlButton(BUTTON.LOOK, atlas.createSprite("btn_look")));
		btns.put(BUTTON.USE, new ControlButton(BUTTON.USE, atlas.createSprite("btn_use")));
		
		btns.put(BUTTON.ITEM1, new ControlButton(BUTTON.ITEM1, atlas.createSprite("btn_inventory")));
		btns.put(BUTTON.ITEM2, new ControlButton(BUTTON.ITEM2, atlas.createSprite("btn_inventory")));
		
		btns.put(BUTTON.SETTINGS, new ControlButton(BUTTON.SETTINGS, atlas.createSprite("btn_settings")));
		
		btns.put(BUTTON.LAN_EN, new ControlButton(BUTTON.LAN_EN, atlas.createSprite("btn_en")));
		btns.put(BUTTON.LAN_NL, new ControlButton(BUTTON.LAN_NL, atlas.createSprite("btn_nl")));
		
		// The bottom row steps 19 units per button: LOOK 0, USE 19, ITEM1 38, ITEM2 57, then a
		// wider gap to LEFT at 87 (57 + 30) to separate the move group.
		btns.get(BUTTON.LOOK).sprite.setX(0);
		btns.get(BUTTON.USE).sprite.setX(19);
		
		btns.get(BUTTON.ITEM1).sprite.setX(38);
		btns.get(BUTTON.ITEM2).sprite.setX(57);
		
		
		btns.get(BUTTON.LEFT).sprite.setX(87);
		btns.get(BUTTON.RIGHT).sprite.setX(106);
		
		btns.get(BUTTON.UP).sprite.setX(125);
		btns.get(BUTTON.DOWN).sprite.setX(144);
		
		// The two language buttons sit 20 units either side of x 80 and start at scale 1.5, so
		// showLanguageButtons can shrink them to 1 as they fade in.
		btns.get(BUTTON.LAN_EN).sprite.setOriginBasedPosition(60, 92);
		btns.get(BUTTON.LAN_EN).sprite.setScale(1.5f);
		btns.get(BUTTON.LAN_EN).sprite.setAlpha(0);
		
		btns.get(BUTTON.LAN_NL).sprite.setOriginBasedPosition(100, 92);
		btns.get(BUTTON.LAN_NL).sprite.setScale(1.5f);
		btns.get(BUTTON.LAN_NL).sprite.setAlpha(0);
		
		btns.get(BUTTON.SETTINGS).sprite.setOriginBasedPosition(80, 160);
		btns.get(BUTTON.SETTINGS).sprite.setAlpha(0);
		
		// The hit boxes are taken here, while the language sprites are still at scale 1.5, and the
		// language show and hide tweens do not refresh them.
		btns.get(BUTTON.LOOK).updateBB();
		btns.get(BUTTON.USE).updateBB();
		
		btns.get(BUTTON.ITEM1).updateBB();
		btns.get(BUTTON.ITEM2).updateBB();
		
		btns.get(BUTTON.LEFT).updateBB();
		btns.get(BUTTON.RIGHT).updateBB();
		btns.get(BUTTON.UP).updateBB();
		btns.get(BUTTON.DOWN).updateBB();
		
		btns.get(BUTTON.SETTINGS).updateBB();
		
		btns.get(BUTTON.LAN_EN).updateBB();
		btns.get(BUTTON.LAN_NL).updateBB();
		
		// enableButton(false) sets alpha 0.25 and scale 1, then alpha is forced to 0, so every
		// button starts invisible and ignored by onButton.
		for(BUTTON id : btns.keySet()){
			enableButton(id, false, false);
			btns.get(id).sprite.setAlpha(0f);
		}
		
		// resize places the settings button first, and its scale is only set to 0 afterwards, so
		// its hit box is full size while the sprite stays hidden until showSettingsButton grows
		// it.
		resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		
		btns.get(BUTTON.SETTINGS).sprite.setScale(0);
	}
	
	public void setSceneManager(SceneManager scenes){
		this.scenes = scenes;
	}
	
	/**
	 * Converts the right edge and the safe-area top inset from screen to world units, then sets
	 * the settings origin one sprite width and height inward from that corner. Scale is forced to
	 * 1 while the hit box is taken and restored after, so a button hidden at scale 0 still gets a
	 * full-size box rather than an empty one. tmpVec3 is a shared scratch vector and holds no
	 * value between calls.
	 */
	public void resize(int width, int height){
		final Vector3 tmpVec3 = Util.tmpVec3;
		final ControlButton settingsBtn = btns.get(BUTTON.SETTINGS);
		
		camera.unproject(tmpVec3.set(width, main.safeAreaInsetTop, 0));
		float scaleX = settingsBtn.sprite.getScaleX();
		settingsBtn.sprite.setScale(1);
		settingsBtn.sprite.setOriginBasedPosition(tmpVec3.x - settingsBtn.sprite.getWidth(), tmpVec3.y - settingsBtn.sprite.getHeight());
		settingsBtn.updateBB();
		settingsBtn.sprite.setScale(scaleX);
	}
	
	public void draw(Renderer r){
		final SpriteBatch batch = r.batch;
		
		// Settings is skipped here because drawSettingsButton draws it separately.
		for(ControlButton cb : btns.values()){
			if(cb.id != BUTTON.SETTINGS){
				cb.sprite.draw(batch);
			}
		}
		
		final ControlButton item1Btn = btns.get(BUTTON.ITEM1);
		final ControlButton item2Btn = btns.get(BUTTON.ITEM2);
		
		// A filled slot's item sprite is placed at its button plus the item's own offset and
		// copies the button's scale and colour, so the button's fades carry over to the item.
		final Inventory.InventoryItem item1 = inventory.getItem(1);
		if(item1 != null){
			item1.sprite.setPosition(item1Btn.sprite.getX() + item1.x, item1Btn.sprite.getY() + item1.y);
			item1.sprite.setScale(item1Btn.sprite.getScaleX());
			item1.sprite.setColor(item1Btn.sprite.getColor());
			
			item1.sprite.draw(batch);
		}
		
		
		final Inventory.InventoryItem item2 = inventory.getItem(2);
		if(item2 != null){
			item2.sprite.setPosition(item2Btn.sprite.getX() + item2.x, item2Btn.sprite.getY() + item2.y);
			item2.sprite.setScale(item2Btn.sprite.getScaleX());
			item2.sprite.setColor(item2Btn.sprite.getColor());
			
			item2.sprite.draw(batch);
		}
		
		// Drawn last so the tutorial appears above the buttons.
		if(tutorial != null){
			tutorial.draw(r);
		}
	}
	
	public void drawSettingsButton(Renderer r){
		btns.get(BUTTON.SETTINGS).sprite.draw(r.batch);
	}
	
	public void showLanguageButtons(){
		final ControlButton btnEN = btns.get(BUTTON.LAN_EN);
		final ControlButton btnNL = btns.get(BUTTON.LAN_NL);
		
		// The buttons are enabled before the fade-in starts, so taps register during the
		// animation.
		btnNL.enabled = true;
		btnEN.enabled = true;
		
		// Each sprite shrinks from 1.5 to 1 with a Back.OUT overshoot while its alpha rises to 1,
		// all over 0.25 s.
		Timeline.createParallel()
		.push(Tween.to(btnEN.sprite, SpriteTweener.SCALE, 0.25f).target(1).ease(Back.OUT))
		.push(Tween.to(btnEN.sprite, SpriteTweener.ALPHA, 0.25f).target(1))
		.push(Tween.to(btnNL.sprite, SpriteTweener.SCALE, 0.25f).target(1).ease(Back.OUT))
		.push(Tween.to(btnNL.sprite, SpriteTweener.ALPHA, 0.25f).target(1))
		.start(tweens);
		
		
	}
	
	public void hideLanguageButtons(TweenCallback tc){
		final ControlButton btnEN = btns.get(BUTTON.LAN_EN);
		final ControlButton btnNL = btns.get(BUTTON.LAN_NL);
		
		// Disabling first means a second tap on either language button is ignored while the hide
		// plays.
		btnNL.enabled = false;
		btnEN.enabled = false;
		
		// Both sprites fade out while growing to 1.275 (0.85 × 1.5) with Back.IN.
		Timeline tl = Timeline.createParallel()
		.push(Tween.to(btnNL.sprite, SpriteTweener.SCALE, 0.25f).target(0.85f * 1.5f).ease(Back.IN))
		.push(Tween.to(btnNL.sprite, SpriteTweener.ALPHA, 0.25f).target(0))
		.push(Tween.to(btnEN.sprite, SpriteTweener.SCALE, 0.25f).target(0.85f * 1.5f).ease(Back.IN))
		.push(Tween.to(btnEN.sprite, SpriteTweener.ALPHA, 0.25f).target(0));
		
		// In a parallel timeline the callback's 0.25 s delay equals the tween length, so it fires
		// as the fades end.
		if(tc != null){
			tl.push(Tween.call(tc).delay(0.25f));
		}
		
		tl.start(tweens);
	}
	
	public void showSettingsButton(){
		final ControlButton btn = btns.get(BUTTON.SETTINGS);
		btn.enabled = true;
		
		// Settings rests faint at alpha 0.15 and at scale 0.75, the rest scale pressButton returns
		// it to.
		Timeline.createParallel()
		.push(Tween.to(btn.sprite, SpriteTweener.ALPHA, 0.25f).target(0.15f))
		.push(Tween.to(btn.sprite, SpriteTweener.SCALE, 0.5f).target(0.75f).ease(Back.OUT))
		.start(tweens);
	}
	
	public void hideSettingsBtn(){
		final ControlButton btn = btns.get(BUTTON.SETTINGS);
		btn.enabled = false;
		
		Timeline.createParallel()
		.push(Tween.to(btn.sprite, SpriteTweener.ALPHA, 0.25f).target(0))
		.push(Tween.to(btn.sprite, SpriteTweener.SCALE, 0.25f).target(0).ease(Back.IN))
		.start(tweens);
	}
	
	/**
	 * A disabled button is dimmed to alpha 0.25 rather than hidden, and scale is reset to 1 so a
	 * button hidden at scale 0 reappears. The flag is set at once even when the look is animated.
	 */
	public void enableButton(BUTTON id, boolean enabled, boolean animate){
		final ControlButton btn = btns.get(id);
		if(btn == null){
			return;
		}
		
		final float alpha = 0.25f;
		
		if(animate){
			Timeline.createParallel()
			.push(Tween.to(btn.sprite, SpriteTweener.ALPHA, 0.25f).target(enabled ? 1f : alpha))
			.push(Tween.to(btn.sprite, SpriteTweener.SCALE, 0.25f).target(1).ease(TweenEquations.easeOutQuint))
			.start(tweens);
		}
		else{
			btn.sprite.setAlpha(enabled ? 1f : alpha);
			btn.sprite.setScale(1f);
		}
		
		btn.enabled = enabled;
	}
	
	public void hideButton(BUTTON id, boolean animate){
		final ControlButton btn = btns.get(id);
		if(btn == null){
			return;
		}
		
		// Pending alpha tweens are killed so an earlier enableButton fade cannot bring
		// the button back. The enabled flag is left as is so show can restore it.
		tweens.killTarget(btn.sprite, SpriteTweener.ALPHA);
		
		if(animate){
			Timeline.createParallel()
			.push(Tween.to(btn.sprite, SpriteTweener.ALPHA, 0.25f).target(0))
			.push(Tween.to(btn.sprite, SpriteTweener.SCALE, 0.25f).target(0).ease(TweenEquations.easeInQuint))
			.start(tweens);
		}
		else{
			// Scale goes to 0 as well as alpha, so the button is fully gone, not just transparent.
			btn.sprite.setAlpha(0);
			btn.sprite.setScale(0);
		}
	}
	
	public void focusButton(BUTTON id){
		final ControlButton btn = btns.get(id);
		if(btn == null){
			return;
		}
		
		// A 0.25 s pulse, up to 1.25 and back to 1.
		Timeline t = Timeline.createSequence()
		.push(Tween.to(btn.sprite, SpriteTweener.SCALE, 0.125f).target(1.25f).ease(TweenEquations.easeInQuint))
		.push(Tween.to(btn.sprite, SpriteTweener.SCALE, 0.125f).target(1f).ease(TweenEquations.easeOutQuint))
		.start(tweens);
		
		// In history mode the timeline is advanced past its full length (0.25 + 1 s), so it ends
		// at scale 1 at once instead of animating.
		if(main.historyMode){
			t.update(t.getFullDuration()+1f);
		}
		
		// A filled item slot pulses its item sprite the same way, and an empty slot skips it.
		if(id == BUTTON.ITEM1 || id == BUTTON.ITEM2){
			final Inventory.InventoryItem item = inventory.getItem(id == BUTTON.ITEM1 ? 1 : 2);
			if(item == null){
				return;
			}
			
			t = Timeline.createSequence()
			.push(Tween.to(item.sprite, SpriteTweener.SCALE, 0.125f).target(1.25f).ease(TweenEquations.easeInQuint))
			.push(Tween.to(item.sprite, SpriteTweener.SCALE, 0.125f).target(1f).ease(TweenEquations.easeOutQuint))
			.start(tweens);
			
			if(main.historyMode){
				t.update(t.getFullDuration()+1f);
			}
		}
	}
	
	public void pressButton(BUTTON id){
		final ControlButton btn = btns.get(id);
		if(btn == null){
			return;
		}
		
		// Most buttons dip from 1 to 0.75 and back. Settings rests at 0.75, so it dips to 0.5
		// instead.
		float scale = 0.75f;
		float def = 1f;
		if(id == BUTTON.SETTINGS){
			scale = 0.5f;
			def = 0.75f;
		}
		
		Timeline.createSequence()
		.push(Tween.to(btn.sprite, SpriteTweener.SCALE, 0.125f).target(scale).ease(TweenEquations.easeInQuint))
		.push(Tween.to(btn.sprite, SpriteTweener.SCALE, 0.125f).target(def).ease(TweenEquations.easeOutQuint))
		.start(tweens);
		
		if(id == BUTTON.ITEM1 || id == BUTTON.ITEM2){
			final Inventory.InventoryItem item = inventory.getItem(id == BUTTON.ITEM1 ? 1 : 2);
			if(item == null){
				return;
			}
			
			Timeline.createSequence()
			.push(Tween.to(item.sprite, SpriteTweener.SCALE, 0.125f).target(scale).ease(TweenEquations.easeInQuint))
			.push(Tween.to(item.sprite, SpriteTweener.SCALE, 0.125f).target(def).ease(TweenEquations.easeOutQuint))
			.start(tweens);
		}
	}
	
	/**
	 * Each button keeps the enabled flag it had before hide, so enabled ones return bright and
	 * disabled ones dimmed. Settings and the language buttons are left out because they have their
	 * own show methods.
	 */
	public void show(boolean animate){
		for(ControlButton btn : btns.values()){
			if(btn.id != BUTTON.SETTINGS && btn.id != BUTTON.LAN_NL && btn.id != BUTTON.LAN_EN){
				enableButton(btn.id, btn.enabled, animate);
			}
		}
		
		if(tutorial != null){
			tutorial.show();
		}
	}
	
	public void hide(boolean animate){
		for(BUTTON id : btns.keySet()){
			if(id != BUTTON.SETTINGS && id != BUTTON.LAN_NL && id != BUTTON.LAN_EN){
				hideButton(id, animate);
			}
		}
		
		if(tutorial != null){
			tutorial.hide();
		}
	}
	
	public void enable(){
		enabled = true;
	}
	
	public void disable(){
		enabled = false;
	}
	
	/**
	 * Any running tutorial is replaced, and next() starts its first step.
	 */
	public void startTutorial(){
		tutorial = new Tutorial(atlas, this, tweens, main);	
		tutorial.setLanguage(data.getLanguage());
		tutorial.next();
	}
	
	public void endTutorial(){
		tutorial = null;
	}
	
	public void setLanguage(Data.LAN lan){
		if(tutorial != null){
			tutorial.setLanguage(lan);
		}
	}
	
	/**
	 * The enabled check is first, so a disabled button does nothing at all, not even a history
	 * entry.
	 */
	private void onButton(BUTTON id){
		final boolean history = main.historyMode;
		
		final ControlButton btn = btns.get(id);
		if(btn.enabled == false){
			return;
		}
		
		// These gates skip settings so the settings panel can still be closed. While it is open,
		// other presses are swallowed. If the text balloon has more text, the press only advances
		// it. Otherwise the balloon is cleared and the press goes on.
		if(id != BUTTON.SETTINGS){
			if(settings.shown){
				return;
			}
			
			if(balloon.setNextText()){
				return;
			}
			else{
				balloon.reset();
			}
			
			if(tutorial != null){
				tutorial.onButton(id);
			}
		}
		
		// When prevent ends up true, the scene's generic button handler is not called. item
		// carries the slot's inventory item to that handler.
		boolean prevent = false;
		Inventory.InventoryItem item = null;
		
		switch(id){
			case LEFT:
				if(!history){
					// History is recorded even when the player is disabled and does not move.
					data.addHistory(Data.BUTTON.LEFT);
				}
				
				if(player.enabled){
					player.move(Player.DIRECTION.LEFT, true);
				}
				break;
			
			case RIGHT:
				if(!history){
					data.addHistory(Data.BUTTON.RIGHT);
				}
				
				if(player.enabled){
					player.move(Player.DIRECTION.RIGHT, true);
				}
				break;
				
			case UP:
				if(!history){
					data.addHistory(Data.BUTTON.UP);
				}
				
				if(player.enabled){
					player.move(Player.DIRECTION.UP, true);
				}
				break;
				
			case DOWN:
				if(!history){
					data.addHistory(Data.BUTTON.DOWN);
				}
				
				if(player.enabled){
					player.move(Player.DIRECTION.DOWN, true);
				}
				break;
				
			case SETTINGS:
				if(history){
					break;
				}
				
				prevent = true;
				// Presses during the panel's own animation are dropped, and opening the panel
				// first clears any focused scene item.
				if(!settings.animating){
					if(settings.shown){
						settings.hide(false);
					}
					else{
						if(scenes.isFocused()){
							scenes.focusItem(null, null);
						}
						settings.show();
					}
				}
				break;
			
			case ITEM1:
				if(!history){
					data.addHistory(Data.BUTTON.ITEM1);
				}
				
				item = inventory.getItem(1);
				if(item != null){
					scenes.scene.item(item);
				}
				
				break;
				
			case ITEM2:
				if(!history){
					data.addHistory(Data.BUTTON.ITEM2);
				}
				
				item = inventory.getItem(2);
				if(item != null){
					scenes.scene.item(item);
				}
				break;
				
			case LOOK:
			{
				if(!history){
					data.addHistory(Data.BUTTON.LOOK);
				}
				
				final boolean looked = scenes.scene.look();
				if(scenes.isFocused()){
					break;
				}
				
				// If the look leaves an item focused, prevent stays false and the scene also gets
				// the button. Otherwise look's result decides.
				prevent = looked;
				break;
			}
				
			case USE:
				if(!history){
					data.addHistory(Data.BUTTON.USE);
				}
				
				// USE with an item focused only clears the focus and stops there. Otherwise the
				// scene's use result decides.
				if(scenes.isFocused()){
					scenes.focusItem(null, null);
					prevent = true;
				}
				else{
					prevent = scenes.scene.use();
				}
				break;

			case LAN_EN:
				if(history){
					break;
				}
				
				prevent = true;
				// The language is set and the next screen shown only after the buttons finish
				// hiding. Language presses are not recorded in history.
				hideLanguageButtons(new TweenCallback() {
					@Override
					public void onEvent(int type, BaseTween<?> source) {
						data.setLanguage(Data.LAN.EN);
						settings.updateLanguage(Data.LAN.EN, false);
						main.showTalvemex();
					}
				});
				
				break;
				
			case LAN_NL:
				if(history){
					break;
				}
				
				prevent = true;
				hideLanguageButtons(new TweenCallback() {
					@Override
					public void onEvent(int type, BaseTween<?> source) {
						data.setLanguage(Data.LAN.NL);
						settings.updateLanguage(Data.LAN.NL, false);
						main.showTalvemex();
					}
				});				
				
				break;
			
		}
		
		if(!prevent){
			scenes.scene.button(id, item);
		}
		
		// Replayed presses skip the squeeze animation.
		if(!history){
			pressButton(id);
		}
	}
	
	@Override
	public boolean keyDown(int keycode){
		// While the settings panel is open, keys are swallowed rather than passed on. true is
		// returned for every key, mapped or not.
		if(!enabled || settings.shown){
			return true;
		}
		
		// Arrow keys move, and A, S, D, F map to look, use, item 1 and item 2.
		switch(keycode){
			case Keys.LEFT:
				onButton(BUTTON.LEFT);
				break;
			case Keys.RIGHT:
				onButton(BUTTON.RIGHT);
				break;
			case Keys.UP:
				onButton(BUTTON.UP);
				break;
			case Keys.DOWN:
				onButton(BUTTON.DOWN);
				break;
			case Keys.A:
				onButton(BUTTON.LOOK);
				break;
			case Keys.S:
				onButton(BUTTON.USE);
				break;
			case Keys.D:
				onButton(BUTTON.ITEM1);
				break;
			case Keys.F:
				onButton(BUTTON.ITEM2);
				break;
		}
		
		return true;
	}

	@Override
	public boolean keyUp(int keycode) {
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}

	@Override
	public boolean touchDown(int x, int y, int pointer, int button){
		if(!enabled){
			return true;
		}
		
		final Vector3 tmpVec3 = Util.tmpVec3;
		camera.unproject(tmpVec3.set(x, y, 0));
		
		// While the stats screen exists it takes every touch.
		final Stats stats = main.getStats();
		if(stats != null){
			stats.touch(tmpVec3.x, tmpVec3.y);
			return true;
		}
		
		// Until a language is chosen, only the two language buttons respond, and touches elsewhere
		// are swallowed.
		if(data.getLanguage() == null){
			if(btns.get(BUTTON.LAN_EN).bb.contains(tmpVec3.x, tmpVec3.y)){
				onButton(BUTTON.LAN_EN);
			}
			else if(btns.get(BUTTON.LAN_NL).bb.contains(tmpVec3.x, tmpVec3.y)){
				onButton(BUTTON.LAN_NL);
			}
			
			return true;
		}
		
		// Settings is tested before settings.shown so a tap on it can close the open panel. A tap
		// inside its box stops here even when the button is disabled, because onButton then
		// ignores it.
		if(btns.get(BUTTON.SETTINGS).bb.contains(tmpVec3.x, tmpVec3.y)){
			onButton(BUTTON.SETTINGS);
		}
		else if(settings.shown){
			settings.touch(tmpVec3.x, tmpVec3.y);
		}
		
		else if(btns.get(BUTTON.LEFT).bb.contains(tmpVec3.x, tmpVec3.y)){
			onButton(BUTTON.LEFT);
		}
		else if(btns.get(BUTTON.RIGHT).bb.contains(tmpVec3.x, tmpVec3.y)){
			onButton(BUTTON.RIGHT);
		}
		else if(btns.get(BUTTON.UP).bb.contains(tmpVec3.x, tmpVec3.y)){
			onButton(BUTTON.UP);
		}
		else if(btns.get(BUTTON.DOWN).bb.contains(tmpVec3.x, tmpVec3.y)){
			onButton(BUTTON.DOWN);
		}
		
		else if(btns.get(BUTTON.LOOK).bb.contains(tmpVec3.x, tmpVec3.y)){
			onButton(BUTTON.LOOK);
		}
		else if(btns.get(BUTTON.USE).bb.contains(tmpVec3.x, tmpVec3.y)){
			onButton(BUTTON.USE);
		}
		
		else if(btns.get(BUTTON.ITEM1).bb.contains(tmpVec3.x, tmpVec3.y)){
			onButton(BUTTON.ITEM1);
		}
		else if(btns.get(BUTTON.ITEM2).bb.contains(tmpVec3.x, tmpVec3.y)){
			onButton(BUTTON.ITEM2);
		}
		
		else if(scenes.scene != null){
			scenes.scene.touch(tmpVec3.x, tmpVec3.y);
		}
		
		return true;
	}

	@Override
	public boolean touchUp(int x, int y, int pointer, int button) {
		return false;
	}

	/**
	 * Drags matter only to the stats screen, and are consumed either way.
	 */
	@Override
	public boolean touchDragged(int x, int y, int pointer) {
		final Vector3 tmpVec3 = Util.tmpVec3;
		camera.unproject(tmpVec3.set(x, y, 0));
		
		final Stats stats = main.getStats();
		if(stats != null){
			stats.drag(tmpVec3.x, tmpVec3.y);
			return true;
		}

		return true;
	}

	@Override
	public boolean mouseMoved(int x, int y) {
		return false;
	}

	@Override
	public boolean scrolled(float amountX, float amountY) {
		return false;
	}
	
	/**
	 * Replayed presses go through the same gates as live ones, including the enabled flags and the
	 * balloon. scenes.onButton gets every entry, including ones the switch does not map.
	 */
	public void doHistory(TweenCallback done){
		for(Data.HistoryItem hi : data.getHistory()){
			switch(hi.b){
				case LEFT:
					onButton(BUTTON.LEFT);
					break;
				case RIGHT:
					onButton(BUTTON.RIGHT);
					break;
				case UP:
					onButton(BUTTON.UP);
					break;
				case DOWN:
					onButton(BUTTON.DOWN);
					break;
					
				case LOOK:
					onButton(BUTTON.LOOK);
					break;
				case USE:
					onButton(BUTTON.USE);
					break;
					
				case ITEM1:
					onButton(BUTTON.ITEM1);
					break;
				case ITEM2:
					onButton(BUTTON.ITEM2);
					break;
					
				default:
					break;
			}
			
			scenes.onButton(hi.b);
		}
		
		if(done != null){
			// A call tween with no delay fires on its first update, so update(1) runs done
			// immediately.
			Tween.call(done).start(tweens).update(1);
		}
		
		// The tutorial's current text is shown again 0.25 s after the replay.
		Tween.call(new TweenCallback() {
			@Override
			public void onEvent(int type, BaseTween<?> source) {
				if(tutorial != null){
					tutorial.showCurrentText();
				}
			}
		})
		.delay(0.25f)
		.start(tweens);
	}
}
