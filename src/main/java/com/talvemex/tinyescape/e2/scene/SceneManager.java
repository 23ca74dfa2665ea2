/*
 * Owns the game's scene switching and the screen-level effects drawn around each scene: the
 * animated title, the black focus and screen faders, the closing bars of scene transitions, and
 * the enlarged view of a focused item. Input, updates, resize, draw and dispose are all forwarded
 * to the one current scene. Scenes are created on first use and kept for later visits. Every
 * animation runs on the shared TweenManager. In history mode each one is pushed straight to its
 * end so that it, and its callback, complete inside the call that started it.
 */
package com.talvemex.tinyescape.e2.scene;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Back;
import aurelienribon.tweenengine.equations.Bounce;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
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
import com.talvemex.tinyescape.e2.Tweener.BitmapFontCacheTweener;
import com.talvemex.tinyescape.e2.Tweener.EntityTweener;
import com.talvemex.tinyescape.e2.Tweener.SceneManagerTweener;
import com.talvemex.tinyescape.e2.Tweener.SpriteTweener;
import com.talvemex.tinyescape.e2.entity.Entity;

public class SceneManager 
{
	//** title
	private Sprite tinyT, tinyI, tinyN, tinyY, escape;
	private BitmapFontCache episode;
	
	//** scenes	
	public Scene scene, scene1, scene2, scene3, scene4;
	
	/**
	 * Share of the view that the black transition bars cover: 1 means fully closed, 0 means fully
	 * open. It starts closed and is tweened by transitionIn and transitionOut through
	 * SceneManagerTweener.
	 */
	public float transition = 1;
	
	/**
	 * Filled by draw with the screen-space clip rectangle of view, then handed to the current
	 * scene.
	 */
	private Rectangle scissors = new Rectangle();	
	/**
	 * A 160 by 184 area, clipped through the scene camera in draw.
	 */
	public Rectangle view = new Rectangle(0, 0, Main.WIDTH, Main.HEIGHT);
	
	/**
	 * Black overlay the size of the game area; its alpha is driven by focusFade and it is given to
	 * the scene's draw.
	 */
	public Sprite focusFader;
	/**
	 * Black overlay sized to the window and kept at that size by resize; its alpha is driven by
	 * screenFade.
	 */
	public Sprite screenFader;
	
	private Main main;
	private Renderer renderer;
	
	private TextureAtlas atlas;	
	private TextBalloon balloon;
	private TweenManager tweens;
	private Inventory inventory;
	private Player player;
	private Data data;
	private Control control;
	private State state;
	
	/**
	 * Black bars that close from the top and bottom edges of view as transition grows.
	 */
	private Sprite upperTransition, lowerTransition;
	
	public SceneManager(Main main,
			TextureAtlas atlas,
			Renderer renderer,
			TweenManager tweens,
			State state,
			TextBalloon balloon,
			Inventory inventory,
			Player player,
			Data data,
			Control control)
	{
		this.main = main;
		this.renderer = renderer;
		this.atlas = atlas;
		this.balloon = balloon;
		this.tweens = tweens;
		this.inventory = inventory;
		this.player = player;
		this.data = data;
		this.control = control;
		this.state = state;
		
		focusFader = data.atlas.createSprite("solid");
		focusFader.setSize(Main.WIDTH, Main.HEIGHT);
		focusFader.setColor(Color.BLACK);
		focusFader.setAlpha(0);
		
		screenFader = data.atlas.createSprite("solid");
		screenFader.setSize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		screenFader.setColor(Color.BLACK);
		screenFader.setAlpha(0);
		
		upperTransition = atlas.createSprite("solid");
		upperTransition.setColor(Color.BLACK);		
		lowerTransition = atlas.createSprite("solid");
		lowerTransition.setColor(Color.BLACK);
	}

	public void showTitle( TweenCallback callback )
	{
		tinyT = atlas.createSprite("tinyescape_t");		
		tinyT.setColor(Main.THEME_COLOR);
		
		tinyI = atlas.createSprite("tinyescape_i");		
		tinyI.setColor(Main.THEME_COLOR);
		
		tinyN = atlas.createSprite("tinyescape_n");		
		tinyN.setColor(Main.THEME_COLOR);
		
		tinyY = atlas.createSprite("tinyescape_y");		
		tinyY.setColor(Main.THEME_COLOR);	
		
		escape = atlas.createSprite("tinyescape_escape");
		
		tinyT.setPosition(41, 114);
		tinyT.setAlpha(0);
		
		tinyI.setPosition(48, 114);
		tinyI.setAlpha(0);
		
		tinyN.setPosition(51, 114);
		tinyN.setAlpha(0);
		
		tinyY.setPosition(58, 114);
		tinyY.setAlpha(0);
		
		escape.setPosition(Main.WIDTH/2 - 88/2, 90);
		escape.setAlpha(0);

		episode = new BitmapFontCache( data.assets.get("gfx/04b03.fnt", BitmapFont.class) );
		episode.setColor(Main.THEME_COLOR);
		episode.addText( data.getTitle(), 0, 0 );
		// The difference is truncated before it is halved, so a 75-unit difference gives an x of
		// 37.5.
		episode.setPosition( (int)(Main.WIDTH - episode.getLayouts().get(0).width ) * 0.5f, 80 );
		episode.setAlphas(0);
		
		// Tween.from runs each letter from a point above down to its y of 114, bouncing, while the
		// letters fade in 0.2 s apart. T, for example, starts at 122. The callback fires once the
		// last letter settles, about 1.6 s in.
		Timeline timeline = Timeline.createParallel()				
				.push( Tween.to(tinyT, SpriteTweener.ALPHA, 0.25f).target(1) )
				.push( Tween.from(tinyT, SpriteTweener.Y, 1f).target(tinyY.getY() + 8).ease(Bounce.OUT) )
				.push( Tween.to(tinyI, SpriteTweener.ALPHA, 0.25f).target(1).delay(0.2f) )
				.push( Tween.from(tinyI, SpriteTweener.Y, 1f).target(tinyY.getY() + 10).ease(Bounce.OUT).delay(0.2f) )
				.push( Tween.to(tinyN, SpriteTweener.ALPHA, 0.25f).target(1).delay(0.4f) )
				.push( Tween.from(tinyN, SpriteTweener.Y, 1f).target(tinyY.getY() + 6).ease(Bounce.OUT).delay(0.4f))
				.push( Tween.to(tinyY, SpriteTweener.ALPHA, 0.25f).target(1).delay(0.6f) )
				.push( Tween.from(tinyY, SpriteTweener.Y, 1f).target(tinyY.getY() + 9).ease(Bounce.OUT).delay(0.6f))
				.push( Tween.to(escape, SpriteTweener.ALPHA, 0.25f).target(1) )		
				.push( Tween.to(episode, BitmapFontCacheTweener.ALPHA, 0.25f).target(1) )
				.setCallback(callback).start(tweens);	
		// History mode skips the intro by running the timeline past its full duration at once.
		if ( main.historyMode ) {timeline.update(timeline.getFullDuration()+1);}
	}
	
	public void hideTitle()
	{				
		Timeline timeline = Timeline.createParallel()
				.push( Tween.to(tinyT, SpriteTweener.ALPHA, 2f).target(0) )
				.push( Tween.to(tinyI, SpriteTweener.ALPHA, 2f).target(0) )
				.push( Tween.to(tinyN, SpriteTweener.ALPHA, 2f).target(0) )
				.push( Tween.to(tinyY, SpriteTweener.ALPHA, 2f).target(0) )				
				.push( Tween.to(escape, SpriteTweener.ALPHA, 2f).target(0) )				
				.push( Tween.to(episode, BitmapFontCacheTweener.ALPHA, 3f).target(0).delay(1.5f) )				
				.setCallback(new TweenCallback()
				{
					@Override
					public void onEvent(int type, BaseTween<?> source)
					{
						// Dropping the sprites makes draw stop drawing the title. hideTitle tweens
						// the sprites that showTitle created, so it must come after showTitle.
						tinyT = tinyI = tinyN = tinyY = escape = null;
						episode = null;
					}
				}).start(tweens);	
		
		if ( main.historyMode ) {timeline.update(timeline.getFullDuration()+1);}
	}

	public void setScene( int index )
	{
		// An index other than 1 to 4 leaves no current scene, and update, draw and input are then
		// ignored.
		scene = null;
		boolean reset = true;
		
		switch( index )
		{
			case 1:
				if ( scene1 == null )
				{					
					scene1 = new Scene1(main, this, atlas, tweens, state, balloon, inventory, player, data, control);
				}
				else
				{
					// A cached scene keeps its state from the last visit, so it is not reset.
					reset = false;					
				}				
				scene = scene1;
				break;
				
			case 2:
				if ( scene2 == null )
				{					
					scene2 = new Scene2(main, this, atlas, tweens, state,balloon, inventory, player, data, control);
				}
				else
				{
					reset = false;
				}	
				scene = scene2;
				break;
				
		    case 3:
		    	if ( scene3 == null )
		        {	                
		        	scene3 = new Scene3(main, this, atlas, tweens, state,balloon, inventory, player, data, control);
		        }
		    	else
		        {
		           reset = false;
		        }	
		        scene = scene3;
		        break;
		        
		    case 4:
		    	if ( scene4 == null )
		        {	        		        
		    		scene4 = new Scene4(main, this, atlas, tweens, state, balloon, inventory, player, data, control);		            
		        }
		    	else
		        {
		         	reset = false;
		        }	
		        scene = scene4;
		        break;
		} 

		// Only a newly created scene is reset, so reset runs once for each scene.
		if ( reset && scene != null ) scene.reset();
	}	
	
	public void resize(int width, int height)
	{
		if ( scene != null ) scene.resize(width, height);
		
		// focusFader stays at game size; only the window-sized overlay follows the window.
		screenFader.setSize(width, height);
	}
	
	public void focusFade( float amount, float time, float delay, TweenCallback callback )
	{
		// we never fade the overlay below this level once the player has
		// focused on an item
		if ( amount < Main.FOCUS_FADE && isFocused() ) amount = Main.FOCUS_FADE;
		
		// Removing any fade still running stops it from overwriting the new target. For example,
		// while focused, a call asking for 0 gets Main.FOCUS_FADE instead.
		tweens.killTarget(focusFader);
		
		Tween tween = Tween.to(focusFader, SpriteTweener.ALPHA, time).target(amount);
		if ( delay > 0 ) tween.delay(delay);
		if ( callback != null )	tween.setCallback(callback);
		tween.start(tweens);
		
		if ( main.historyMode ) {tween.update(tween.getFullDuration()+1);}
	}
	
	public void screenFade( float amount, float time, float delay, TweenCallback callback )
	{
		// we never fade the overlay below this level once the player has
		// focused on an item
		if ( amount < Main.FOCUS_FADE && isFocused() ) amount = Main.FOCUS_FADE;
		
		tweens.killTarget(screenFader);
		
		Tween tween = Tween.to(screenFader, SpriteTweener.ALPHA, time).target(amount);
		if ( delay > 0 ) tween.delay(delay);
		if ( callback != null )	tween.setCallback(callback);
		tween.start(tweens);
		
		if ( main.historyMode ) {tween.update(tween.getFullDuration()+1);}
	}
	
	public void transitionIn()
	{
		transitionIn(null);
	}
	
	public void transitionIn(TweenCallback callback)
	{
		if ( main.historyMode )
		{
			// In history mode the bars are not animated and transition keeps its value; the
			// callback still runs at once.
			if ( callback != null ) Tween.call(callback).start(tweens).update(1);
			return;
		}
		
		// 0.25 s from the current value to fully closed, so a half-closed transition finishes
		// sooner in value but not in time.
		Tween tween = Tween.to(this, SceneManagerTweener.TRANSITION, 0.25f).target(1);
		if ( callback != null )	tween.setCallback(callback);
		tween.start(tweens);
	}
	
	public void transitionOut()
	{
		transitionOut(null);
	}
	
	public void transitionOut(TweenCallback callback)
	{
		if ( main.historyMode )
		{
			if ( callback != null ) Tween.call(callback).start(tweens).update(1);
			return;
		}
		
		Tween tween = Tween.to(this, SceneManagerTweener.TRANSITION, 0.25f).target(0);
		if ( callback != null )	tween.setCallback(callback);
		tween.start(tweens);
	}

	/**
	 * The small item hidden while focused. It is made visible again when the focus ends.
	 */
	private Entity focus;
	private Entity focusFull;	
	/**
	 * Passing null for both entities ends the focus. Otherwise the full entity pops in at the
	 * centre, the small one is hidden, and the focus fade is raised.
	 */
	public void focusItem( Entity small, Entity full )
	{
		if ( small != null || full != null )
		{
			if ( small != null ) small.visible = false;
			
			if ( full != null )
			{
				// Kills any pop-in or pop-out still running on this entity before restarting it
				// from scale 1.25 and alpha 0.
				tweens.killTarget(full);
				
				full.visible = true;				
				// Centres within 160 units. A 100-wide entity gets x = (160 - 100) * 0.5 = 30.
				full.x = (int)((160 - full.getWidth()) * 0.5f);
				full.y = (int)((160 - full.getHeight()) * 0.5f);
				full.setScale(1.25f);
				full.setAlpha(0);
				
				Timeline timeline = Timeline.createParallel()
						.push( Tween.to(full, EntityTweener.SCALE, 0.2f).ease(Back.OUT).target(1) )
						.push( Tween.to(full, EntityTweener.ALPHA, 0.2f).target(1) )
						.start(tweens);	
				if ( main.historyMode ) {timeline.update(timeline.getFullDuration()+1);}
			}
			
			// focusFull is set before focusFade, so isFocused is already true and the fade is
			// clamped to at least Main.FOCUS_FADE.
			focus = small;
			focusFull = full;
			focusFade( Main.FOCUS_FADE, 0.15f, 0, null );
		}
		else
		{			
			if ( this.focus != null ) this.focus.visible = true;				
			
			if ( this.focusFull != null )
			{
				// The field is cleared before the timeline ends, so the callback hides the entity
				// through this captured copy.
				final Entity oldFocusFull = this.focusFull;				
				
				tweens.killTarget(this.focusFull);
				
				Timeline timeline = Timeline.createParallel()
						.push( Tween.to(this.focusFull, EntityTweener.SCALE, 0.2f).ease(Back.IN).target(1.1f) )
						.push( Tween.to(this.focusFull, EntityTweener.ALPHA, 0.2f).target(0) )
						.setCallback(new TweenCallback()
						{						
							@Override
							public void onEvent(int type, BaseTween<?> source)
							{
								oldFocusFull.visible = false;
							}
						}).start(tweens);	
				if ( main.historyMode ) {timeline.update(timeline.getFullDuration()+1);}
			}
						
			// Clearing focusFull before fading is what lets the fade drop to 0. If it were still
			// set, focusFade would clamp it back to Main.FOCUS_FADE.
			this.focus = null;
			this.focusFull = null;
			focusFade( 0, 0.15f, 0.05f, null );
		}
	}
	
	public boolean isFocused()
	{
		// Only the full entity counts, so focusing with a small item but no full one does not
		// clamp later fades.
		return focusFull != null;
	}
	
	public void onButton(Data.BUTTON button)
	{
		if ( scene != null ) scene.onButton(button);
	}
	
	public void update( float delta )
	{	
		if ( scene != null ) scene.update(delta);
	}
	
	public void draw()
	{
		SpriteBatch batch = renderer.batch;
		// Projects view through the scene camera and the batch's current transform to get the
		// window-space clip area.
		ScissorStack.calculateScissors( renderer.sceneCamera, batch.getTransformMatrix(), view, scissors );
		
		if ( scene != null ) scene.draw( scissors, renderer, focusFader );
		
		// transitions
		if ( transition > 0 )
		{
			// Each bar covers half the view times transition. For a 200-tall view at transition
			// 0.5, each bar is 50 tall and the upper one starts at view.y + 150.
			upperTransition.setSize( view.width, view.height * 0.5f * transition );
			upperTransition.setPosition(  view.x, view.y + view.height - (view.height * 0.5f * transition) );
			upperTransition.draw(batch);			
			
			lowerTransition.setSize( view.width, view.height * 0.5f * transition );
			lowerTransition.setPosition( view.x, view.y );		
			lowerTransition.draw(batch);
		}
		
		// title stuff
		if ( tinyT != null )
		{
			// Resets the projection to the scene camera before the title is drawn over the scene
			// and the bars.
			batch.setProjectionMatrix(renderer.sceneCamera.combined);
			tinyT.draw(batch);		
			tinyI.draw(batch);		
			tinyN.draw(batch);		
			tinyY.draw(batch);		
			escape.draw(batch);
			
			episode.draw(batch);
		}
	}
	
	public void dispose()
	{
		// Only the current scene is disposed; other cached scenes are left as they are.
		if ( scene != null ) scene.dispose();
	}
}
