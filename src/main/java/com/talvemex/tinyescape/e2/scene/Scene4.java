/*
 * Plays a closing scene. reset starts the butterflies and calls intro.next() to begin a cutscene
 * in which the drone glides in for five seconds and then jerks through short hops. Each step's
 * tween calls intro.next() when it completes, so steps run in array order. The hop to (112, 60)
 * also shows the "uhoh" text and plays a sound, and the last step resets the balloon and shows the
 * stats instead of advancing. The player has no tweens of its own but is pinned to the drone in
 * draw every frame, while clouds drift and wrap.
 */
package com.talvemex.tinyescape.e2.scene;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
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
import com.talvemex.tinyescape.e2.Tweener.EntityTweener;
import com.talvemex.tinyescape.e2.entity.AnimationEntity;
import com.talvemex.tinyescape.e2.entity.Entity;
import com.talvemex.tinyescape.e2.entity.SpriteEntity;

public class Scene4 extends Scene {

    private SpriteEntity cloud1, cloud2, drone;
    private AnimationEntity butterfly1, butterfly2;
    /**
     * The steps read this field, so it must be assigned before any of them runs. That holds
     * because the constructor only builds the cutscene and reset starts it.
     */
    private Cutscene intro;

    public Scene4(Main main, SceneManager scenes, TextureAtlas atlas, TweenManager tweens, State state, TextBalloon balloon, Inventory inventory, Player player, Data data, Control control) {
        super(main, scenes, tweens, state, balloon, player, inventory, data);

        // data & entities
        setData(data.data.get("scene").get("scene4"), atlas);
        butterfly1 = (AnimationEntity)getEntity("butterfly1");
        butterfly2 = (AnimationEntity)getEntity("butterfly2");
        cloud1 = (SpriteEntity)getEntity("cloud1");
        cloud2 = (SpriteEntity)getEntity("cloud2");
        drone = (AnimationEntity)getEntity("drone2");
        
        // The first step only starts the transition out. Every later step starts one drone tween:
        // a 5-second glide to (110, 70), then hops of 0.2, 0.2, 0.2, 0.1, 0.05, 0.05 and 0.05
        // seconds ending back at (110, 70).
        intro = new Cutscene(new Cutscene.Play[] {
            new Cutscene.Play( new TweenCallback() {
                @Override
                public void onEvent(int i, BaseTween<?> base) {
                    scenes.transitionOut();
                }
            }, 0.75f, false),
            new Cutscene.Play( new TweenCallback() {
                @Override
                public void onEvent(int i, BaseTween<?> base) {
                    Tween tween = Tween.to(drone, EntityTweener.XY, 5).target(110, 70).setCallback(new TweenCallback() {
                        @Override public void onEvent(int i, BaseTween<?> base) { intro.next(); } 
                    }).start(tweens);
                    // In history mode each tween is stepped past its end, so its callback fires at
                    // once and the cutscene advances without waiting for the flight.
                    if (main.historyMode) tween.update(tween.getFullDuration() + 1);
                }
            }, 0.25f, true),
            new Cutscene.Play( new TweenCallback() {
                @Override
                public void onEvent(int i, BaseTween<?> base) {
                    Tween tween = Tween.to(drone, EntityTweener.XY, 0.2f).target(114, 72).setCallback(new TweenCallback() {
                        @Override public void onEvent(int i, BaseTween<?> base) { intro.next(); } 
                    }).start(tweens);
                    if (main.historyMode) tween.update(tween.getFullDuration() + 1);
                }
            }, 0, true),
            new Cutscene.Play( new TweenCallback() {
                @Override
                public void onEvent(int i, BaseTween<?> base) {
                    Tween tween = Tween.to(drone, EntityTweener.XY, 0.2f).target(106, 68).setCallback(new TweenCallback() {
                        @Override public void onEvent(int i, BaseTween<?> base) { intro.next(); } 
                    }).start(tweens);
                    if (main.historyMode) tween.update(tween.getFullDuration() + 1);
                }
            }, 0, true),
            new Cutscene.Play( new TweenCallback() {
                @Override
                public void onEvent(int i, BaseTween<?> base) {
                    Tween tween = Tween.to(drone, EntityTweener.XY, 0.2f).target(112, 60).setCallback(new TweenCallback() {
                        @Override 
                        public void onEvent(int i, BaseTween<?> base) { 
                            // The balloon text and sound start before the next step is requested,
                            // so the following hops play under the reaction.
                            balloon.setTextFromData("uhoh");
                            data.playSound("helium");
                            intro.next(); 
                        }
                    }).start(tweens);
                    if (main.historyMode) tween.update(tween.getFullDuration() + 1);
                }
            }, 0, true),
            new Cutscene.Play( new TweenCallback() {
                @Override
                public void onEvent(int i, BaseTween<?> base) {
                    Tween tween = Tween.to(drone, EntityTweener.XY, 0.1f).target(106, 73).setCallback(new TweenCallback() {
                        @Override public void onEvent(int i, BaseTween<?> base) { intro.next(); } 
                    }).start(tweens);
                    if (main.historyMode) tween.update(tween.getFullDuration() + 1);
                }
            }, 0, true),
            new Cutscene.Play( new TweenCallback() {
                @Override
                public void onEvent(int i, BaseTween<?> base) {
                    Tween tween = Tween.to(drone, EntityTweener.XY, 0.05f).target(113, 82).setCallback(new TweenCallback() {
                        @Override public void onEvent(int i, BaseTween<?> base) { intro.next(); } 
                    }).start(tweens);
                    if (main.historyMode) tween.update(tween.getFullDuration() + 1);
                }
            }, 0, true),
            new Cutscene.Play( new TweenCallback() {
                @Override
                public void onEvent(int i, BaseTween<?> base) {
                    Tween tween = Tween.to(drone, EntityTweener.XY, 0.05f).target(100, 75).setCallback(new TweenCallback() {
                        @Override public void onEvent(int i, BaseTween<?> base) { intro.next(); } 
                    }).start(tweens);
                    if (main.historyMode) tween.update(tween.getFullDuration() + 1);
                }
            }, 0, true),
            new Cutscene.Play( new TweenCallback() {
                @Override
                public void onEvent(int i, BaseTween<?> base) {
                    Tween tween = Tween.to(drone, EntityTweener.XY, 0.05f).target(110, 70).setCallback(new TweenCallback() {
                        @Override
                        public void onEvent(int i, BaseTween<?> base) {
                            // The final hop does not call intro.next(), so the cutscene ends here
                            // with the balloon cleared and the stats shown.
                            balloon.reset();
                            main.showStats();
                        }
                    }).start(tweens);
                    if (main.historyMode) tween.update(tween.getFullDuration() + 1);
                }
            }, 0, true),
        }, main, tweens);
    }

    @Override
    public void reset() {
        super.reset();
        
        // scene viewport
        scenes.view.set(0, 26, Main.WIDTH, 114);

        // animate butterflies
        animateButterfly(butterfly1, +10, +7, 0.00f, 0.25f);
        // butterfly2 moves 8 left and 19 up at speed 0.37, slower than butterfly1 at 0.25. The
        // intro.next() below starts the cutscene's first step.
        animateButterfly(butterfly2, -8, +19, 0.50f, 0.37f);
        
        // position player
        player.setFacing(Player.DIRECTION.LEFT);
        
        // animate drone
        intro.next();
    }
    
    @Override
    public void update(float delta) {
        cloud1.x += (delta * 1);
        // Clouds advance 1 and 1.75 per unit of delta. Once past Main.WIDTH each restarts at minus
        // its width, so it re-enters from the left.
        if (cloud1.x > Main.WIDTH) cloud1.x = -cloud1.getWidth();
        cloud2.x += (delta * 1.75f);
        if (cloud2.x > Main.WIDTH) cloud2.x = -cloud2.getWidth();
    }
    
    /**
     * The player rides the drone: each frame its position is copied from the drone with an offset
     * of (1, 3). So the drone at (110, 70) puts the player at (111, 73), and every drone tween
     * carries the player along.
     */
    @Override
    public void draw(Rectangle viewport, Renderer renderer, Sprite focusFader) {
        // position player        
        player.x = drone.x + 1;
        player.y = drone.y + 3;
        
        // draw
        SpriteBatch batch = renderer.batch;
        batch.flush();
        // Flushing around the scissor push and pop confines only this scene's sprites to the
        // viewport. Layers 0 and 1 are drawn, then the player on top; focusFader is not used here.
        ScissorStack.pushScissors(viewport);
                
        // draw layer 0
        for (Entity entity : entities[0]) entity.draw(renderer);

        // draw layer 1
        for (Entity entity : entities[1]) entity.draw(renderer);

        // draw player
        player.draw(renderer);
        
        batch.flush();
        ScissorStack.popScissors();
        
    }    

    @Override
    public void dispose() {
        // The butterfly timelines loop forever, so they are killed by target when the scene is
        // disposed.
        tweens.killTarget(butterfly1);
        tweens.killTarget(butterfly2);
    }

    // -------------------------------------------------------------------------
    // animation
    // -------------------------------------------------------------------------    
    
    public void animateButterfly(AnimationEntity b, float x, float y, float start, float speed) {
        // X moves out by x and back in two 3 * speed legs, and Y out by y and back in two 4 *
        // speed legs, so each loop returns to its start. With speed 0.37 the loops last 2.22 and
        // 2.96.
        Timeline timeline1 = Timeline.createSequence();
        timeline1
                .push(Tween.to(b, EntityTweener.X, 3 * speed).targetRelative(x).ease(Sine.INOUT))
                .push(Tween.to(b, EntityTweener.X, 3 * speed).targetRelative(-x).ease(Sine.INOUT))
                .update(start);
        Timeline timeline2 = Timeline.createSequence();
        timeline2
                .push(Tween.to(b, EntityTweener.Y, 4 * speed).targetRelative(y).ease(Sine.INOUT))
                .push(Tween.to(b, EntityTweener.Y, 4 * speed).targetRelative(-y).ease(Sine.INOUT))
                .update(start);

        // repeat(-1, 0) makes both timelines loop indefinitely with no delay between cycles.
        timeline1.repeat(-1, 0).start(tweens);
        timeline2.repeat(-1, 0).start(tweens);        
    }    
    
}
