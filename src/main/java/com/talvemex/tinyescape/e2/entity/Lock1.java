/*
 * Draws a six-digit rolling combination lock: a panel plus six digit strips clipped to a window. A
 * tap on a digit's rectangle advances that digit, records the matching button in Data's history,
 * and tweens the strip up one step. When the tween ends, the callback clears the animating flag
 * and hands the code array to UpdateCallback. Taps are ignored while a tween runs, and in history
 * mode each tween is finished at once.
 */
package com.talvemex.tinyescape.e2.entity;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Quart;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.talvemex.tinyescape.e2.Data;
import com.talvemex.tinyescape.e2.Main;
import com.talvemex.tinyescape.e2.Renderer;
import com.talvemex.tinyescape.e2.Tweener.SpriteTweener;

public class Lock1 extends Entity {

    private Main main;
    private TweenManager tweens;
    private Data data;

    private Sprite panel;
    private Sprite[] character;
    private Rectangle[] rect;
    private Rectangle scissors;

    private TweenCallback tweenCallback;
    private boolean animating;
    /**
     * Receives the live code array after every roll, not a copy.
     */
    private UpdateCallback updateCallback;

    /**
     * One value in 0–9 per digit, left to right, all starting at 0.
     */
    private int[] code;
    private float alpha;
    private float scale;

    public Lock1(Main main, TextureAtlas atlas, TweenManager tweens, Data data, UpdateCallback updateCallback) {

        alpha = 1;
        scale = 1;
        code = new int[]{0, 0, 0, 0, 0, 0};
        this.updateCallback = updateCallback;
        this.tweens = tweens;
        this.data = data;
        this.main = main;

        animating = false;
        tweenCallback = new TweenCallback() {
            @Override
            public void onEvent(int type, BaseTween<?> source) {
                animating = false;
                // Runs when a digit tween finishes, so new taps are accepted again only after the
                // roll ends.
                updateCallback.update(code);
            }
        };

        panel = atlas.createSprite("lock_bg");
        panel.setPosition(0, 0);

        character = new Sprite[6];
        rect = new Rectangle[6];
        for (int i = 0; i < 6; i++) {
            character[i] = atlas.createSprite("lock_digits");
            character[i].setAlpha(0.5f);
            // Strips sit 14 units apart from x=5, e.g. digit 2 at x=33; each hit rectangle starts
            // one unit left and one unit lower than its strip.
            character[i].setPosition(5 + i * 14, 17);
            rect[i] = new Rectangle(4 + i * 14, 16, 12, 20);
        }

        // Clip rectangle in panel-local coordinates that limits the digit strips to the display
        // window.
        scissors = new Rectangle(5, 15, 116, 19);

        visible = false;
    }

    /**
     * The scissors argument is filled with the screen-space clip derived from this.scissors
     * through the current transform. The batch is flushed before pushing so the panel is not
     * clipped, and again before popping so the digits are.
     */
    public void draw(Renderer renderer, Rectangle scissors) {
        if (! visible) { return; }
        SpriteBatch batch = renderer.batch;
        renderer.beginTransform(x, y, 0, scale, scale, getWidth() * 0.5f, getHeight() * 0.5f);
        panel.draw(batch, alpha);
        batch.flush();
        ScissorStack.calculateScissors(renderer.sceneCamera, batch.getTransformMatrix(), this.scissors, scissors);
        ScissorStack.pushScissors(scissors);
        for (Sprite sprite : character) {
            sprite.draw(batch, alpha);
        }
        batch.flush();
        ScissorStack.popScissors();
        renderer.endTransform();
    }

    public boolean hitButton(float x, float y) {
        if (animating) { return false; }
        // Taps are tested in the lock's local, unscaled coordinates.
        x -= this.x; y -= this.y;
        for (int i = 0; i < rect.length; i++) {
            if (rect[i].contains(x, y)) {
                updateCode(i);
                // Each digit index records its own history button, LOCK_1 to LOCK_6.
                if(i==0) data.addHistory(Data.BUTTON.LOCK_1);
                else if(i==1) data.addHistory(Data.BUTTON.LOCK_2);
                else if(i==2) data.addHistory(Data.BUTTON.LOCK_3);
                else if(i==3) data.addHistory(Data.BUTTON.LOCK_4);
                else if(i==4) data.addHistory(Data.BUTTON.LOCK_5);
                else if(i==5) data.addHistory(Data.BUTTON.LOCK_6);

                return true;
            }
        }

        return false;
    }

    public void updateCode(int index) {
        // Values wrap within 0–9: 9 becomes 10 and resets to 0.
        code[index]++;
        if (code[index] < 0) {
            code[index] = 9;
        } else if (code[index] > 9) {
            code[index] = 0;
        }

        animating = true;

        Sprite sprite = character[index];
        // -163 is ten 18-unit steps below 17, so the strip jumps back one full cycle and ten rolls
        // (-163, -145, …, 17) return it to the start, in step with the 0–9 wrap.
        if (sprite.getY() == 17) {
            sprite.setY(-163);
        }

        Tween tween = Tween
                .to(sprite, SpriteTweener.Y, 0.3f)
                .target(sprite.getY() + 18)
                .setCallback(tweenCallback)
                .ease(Quart.INOUT).start(tweens);

        // In history mode the tween is advanced past its full duration so it completes at once
        // instead of over frames.
        if(main.historyMode) tween.update(tween.getFullDuration() + 1);
    }

    @Override
    public float getWidth() {
        return panel.getWidth();
    }

    @Override
    public float getHeight() {
        return panel.getHeight();
    }

    @Override
    public float getAlpha() {
        return alpha;
    }

    @Override
    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    @Override
    public float getScale() {
        return scale;
    }

    @Override
    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Does nothing by default; callers subclass it and override update.
     */
    public static class UpdateCallback {
        public void update(int[] code) {
            // do nothing
        }
    }
}
