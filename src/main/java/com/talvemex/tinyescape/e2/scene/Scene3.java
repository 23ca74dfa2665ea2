/*
 * Runs the periscope close-up. The arrow buttons move the periscope over a three-by-three grid: x
 * picks the left, center or right sprite, and y picks a height from Y. Only the cell x == 2, y ==
 * 0 brings periscopeView into focus and records the TREE milestone. Height changes are tweened,
 * and the shared periscopeCallback re-checks focus when a move finishes, while sideways moves
 * re-check at once. USE leaves for scene 2 behind a transition.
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

public class Scene3 extends Scene {

    private SpriteEntity cloud1, cloud2, periscope, periscopeView;
    private AnimationEntity butterfly1, butterfly2;
    private TweenCallback periscopeCallback;
    /**
     * Grid position: x (0 to 2) picks the sprite region and y (0 to 2) indexes Y. reset never
     * changes them, so after a reset the periscope lowers to its last height.
     */
    private int x = 0, y = 2;
    /**
     * Heights indexed by y. UP lowers the index and the target value, e.g. y 2 to 1 moves from 127
     * to 118.
     */
    static final int[] Y = {127, 118, 109};

    public Scene3(Main main, SceneManager scenes, TextureAtlas atlas, TweenManager tweens, State state, TextBalloon balloon, Inventory inventory, Player player, Data data, Control control) {
        super(main, scenes, tweens, state, balloon, player, inventory, data);
        
        // data & entities
        setData(data.data.get("scene").get("scene3"), atlas);
        
        butterfly1 = (AnimationEntity)getEntity("butterfly1");
        butterfly2 = (AnimationEntity)getEntity("butterfly2");
        cloud1 = (SpriteEntity)getEntity("cloud1");
        cloud2 = (SpriteEntity)getEntity("cloud2");
        periscope = (SpriteEntity)getEntity("periscope");
        periscopeView = (SpriteEntity)getEntity("periscope_view");

        // callbacks
        periscopeCallback = new TweenCallback() {

            @Override
            public void onEvent(int i, BaseTween<?> base) {
                setPeriscopeView();
            }
        };
    }
    
    /**
     * Focuses only at x 2, y 0 and only if nothing is focused yet, so the milestone is added once
     * per arrival. Any other cell drops an existing focus.
     */
    public void setPeriscopeView() {
        if (x == 2 && y == 0) {
            if (!scenes.isFocused()) {
                scenes.focusItem(null, periscopeView);
                data.addMilestone(Data.MILESTONE.TREE, true);
            }
        } else {
            if (scenes.isFocused()) scenes.focusItem(null, null);
        }
    }

    @Override
    public void reset() {
        super.reset();
        
        // scene viewport
        scenes.view.set(0, 26, Main.WIDTH, 114);
        
        // animate butterflies
        animateButterfly(butterfly1, +10, +7, 0.00f, 0.25f);
        // butterfly2 swings 8 left and 19 up, with legs of 1.11 on X and 1.48 on Y. It starts 0.5
        // into its loops, out of step with butterfly1.
        animateButterfly(butterfly2, -8, +19, 0.50f, 0.37f);
        
        // animate periscope
        periscope.y = 160;
        // Drops the periscope from 160 to its stored height over one second. No callback is
        // attached, so a reset on the target cell does not refocus the view. In history mode the
        // tween is stepped past its full duration so it lands at once.
        Tween tween = Tween.to(periscope, EntityTweener.Y, 1).target(Y[y]).start(tweens);
        if (main.historyMode) tween.update(tween.getFullDuration() + 1);
    }
    
    @Override
    public void button(Control.BUTTON button, Inventory.InventoryItem item) {
        if (button == Control.BUTTON.USE) {
            // The scene swap happens inside the transition-in callback. That callback re-enables
            // input, showing item buttons only for occupied slots. It then narrows the viewport to
            // a 62-high strip, switches to scene 2, transitions out and puts the player at (2, 1)
            // facing left.
            scenes.transitionIn(new TweenCallback() {

                @Override
                public void onEvent(int i, BaseTween<?> base) {
                    balloon.enabled = true;
                    player.enabled = true;
                    Control control = main.getControl();
                    control.enableButton(Control.BUTTON.LOOK, true, true);
                    if (inventory.getItem(1) != null) control.enableButton(Control.BUTTON.ITEM1, true, true);
                    if (inventory.getItem(2) != null) control.enableButton(Control.BUTTON.ITEM2, true, true);
                    scenes.view.set(0, 0, Main.WIDTH, 62);
                    scenes.setScene(2);
                    scenes.transitionOut(null);
                    balloon.reset();
                    player.setFacing(Player.DIRECTION.LEFT);
                    player.setPosition(2, 1);
                }
            });
        } else if (button == Control.BUTTON.LEFT) {
            if (x > 0) {
                x--;
                // x 0 shows the left sprite and 1 the center. Focus is re-checked at once because
                // no tween is involved.
                periscope.setRegion(data.atlas.findRegion(x == 0 ? "periscope_left" : "periscope_center")); 
                setPeriscopeView();  
            }
        } else if (button == Control.BUTTON.RIGHT) {
            if (x < 2) {
                x++;
                periscope.setRegion(data.atlas.findRegion(x == 2 ? "periscope_right" : "periscope_center")); 
                setPeriscopeView();            
            }
        } else if (button == Control.BUTTON.UP) {
            if (y > 0) {
                y--;
                Tween tween = Tween.to(periscope, EntityTweener.Y, 0.25f).target(Y[y]).setCallback(periscopeCallback).start(tweens);
                if (main.historyMode) tween.update(tween.getFullDuration() + 1);
                // Leaving the target cell unfocuses immediately instead of waiting for the tween;
                // arriving there is left to periscopeCallback. In history mode the forced update
                // has already fired it.
                if (scenes.isFocused() && !(x == 2 && y == 0)) setPeriscopeView();            
            }
        } else if (button == Control.BUTTON.DOWN) {
            if (y < 2) {
                y++;
                Tween tween = Tween.to(periscope, EntityTweener.Y, 0.25f).target(Y[y]).setCallback(periscopeCallback).start(tweens);
                if (main.historyMode) tween.update(tween.getFullDuration() + 1);
                if (scenes.isFocused() && !(x == 2 && y == 0)) setPeriscopeView();            
            }
        }
    }

    @Override
    public void update(float delta) {
        cloud1.x += (delta * 1);
        // Clouds move right by 1 and 1.75 per unit of delta. Past Main.WIDTH a cloud restarts at
        // minus its own width, just off the left edge, e.g. a 20-wide cloud restarts at x -20.
        if (cloud1.x > Main.WIDTH) cloud1.x = -cloud1.getWidth();
        cloud2.x += (delta * 1.75f);
        if (cloud2.x > Main.WIDTH) cloud2.x = -cloud2.getWidth();        
    }

    @Override
    public void draw(Rectangle viewport, Renderer renderer, Sprite focusFader) {
        // Layers 0 and 1 are drawn under the focus fader and layer 2 over it, so the fader never
        // dims layer 2.
        SpriteBatch batch = renderer.batch;

        // draw
        batch.flush();
        // Flushing before the push keeps earlier batched sprites from being clipped to this
        // viewport. Flushing again before the pop draws this scene's sprites while the clip is
        // still active.
        ScissorStack.pushScissors(viewport);
        
        // draw layer 0
        for (Entity entity : entities[0]) entity.draw(renderer);

        // draw layer 1
        for (Entity entity : entities[1]) entity.draw(renderer);

        // draw focus fader
        focusFader.draw(batch);

        // draw layer 2
        for (Entity entity : entities[2]) entity.draw(renderer);

        batch.flush();
        ScissorStack.popScissors();
    
    }
    
    @Override
    public void dispose() {
        // The butterfly timelines repeat without end, so they are killed by target here.
        tweens.killTarget(butterfly1);
        tweens.killTarget(butterfly2);
    }
    
    // -------------------------------------------------------------------------
    // animation
    // -------------------------------------------------------------------------
    
    public void animateButterfly(AnimationEntity b, float x, float y, float start, float speed) {
        // Two independent sequences move out by x and back, and out by y and back, so each loop
        // ends where it began. Legs last 3 * speed and 4 * speed. With speed
        // 0.25 the loops take 1.5 and 2, and the unequal lengths keep the path from repeating
        // every cycle.
        Timeline timeline1 = Timeline.createSequence();
        timeline1
                .push(Tween.to(b, EntityTweener.X, 3 * speed).targetRelative(x).ease(Sine.INOUT))
                .push(Tween.to(b, EntityTweener.X, 3 * speed).targetRelative(-x).ease(Sine.INOUT));
        Timeline timeline2 = Timeline.createSequence();
        timeline2
                .push(Tween.to(b, EntityTweener.Y, 4 * speed).targetRelative(y).ease(Sine.INOUT))
                .push(Tween.to(b, EntityTweener.Y, 4 * speed).targetRelative(-y).ease(Sine.INOUT));

        // repeat(-1, 0) loops without end and with no pause between cycles. The start offset is
        // applied once started, since update does nothing before.
        timeline1.repeat(-1, 0).start(tweens).update(start);
        timeline2.repeat(-1, 0).start(tweens).update(start);
    }
}
