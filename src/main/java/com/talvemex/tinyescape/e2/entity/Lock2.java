/*
 * Sequence lock that slides a digit strip left or right and checks each move against the fixed
 * CODE list. A left tap tweens the strip with tag +1 and a right tap with tag -1; the completion
 * callback compares the tag with CODE at the current index, latches correct to false on the first
 * mismatch, advances index and reports solved only when all twenty moves matched. Reset clears the
 * progress. Taps are ignored while a tween runs, and history mode finishes tweens at once.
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

public class Lock2 extends Entity {

    /**
     * Expected moves, -1 for the right button and +1 for the left: four right, eight left, five
     * right, then three left.
     */
    public static final int[] CODE = new int[]{-1, -1, -1, -1, 1, 1, 1, 1, 1, 1, 1, 1, -1, -1, -1, -1, -1, 1, 1, 1};

    private Main main;
    private TweenManager tweens;
    private Data data;

    private Sprite panel;
    private Sprite btn;
    private Sprite character;
    private Sprite overlay;
    private Rectangle rectLeft;
    private Rectangle rectRight;
    private Rectangle rectReset;
    private Rectangle scissors;

    private TweenCallback tweenCallback;
    private boolean animating;
    private UpdateCallback updateCallback;

    private float alpha;
    private float scale;
    /**
     * Once any move mismatches this stays false until reset, while index keeps advancing.
     */
    private boolean correct;
    /**
     * Moves made since the last reset; past CODE.length moves are no longer checked and solved is
     * never reported.
     */
    private int index;

    public Lock2(Main main, TextureAtlas atlas, TweenManager tweens, Data data, UpdateCallback updateCallback) {

        alpha = 1;
        scale = 1;
        correct = true;
        index = 0;
        this.updateCallback = updateCallback;
        this.tweens = tweens;
        this.data = data;
        this.main = main;

        animating = false;
        tweenCallback = new TweenCallback() {
            @Override
            public void onEvent(int type, BaseTween<?> source) {
                animating = false;
                // The user data is the Integer tag set in updateCode, unboxed by the cast.
                if (index < Lock2.CODE.length && (int) source.getUserData() != Lock2.CODE[index]) {
                    correct = false;
                }
                index++;
                // Reports true only on the move that brings index to exactly 20 with every move
                // matching; a 21st move reports false.
                updateCallback.update(correct && index == Lock2.CODE.length);
                // After every move the strip returns to its rest x of -10, so each tween starts
                // there, e.g. a right move tweens from -10 to 6 and then snaps back.
                character.setPosition(-10, 9);
            }
        };

        overlay = atlas.createSprite("lock2_overlay");
        overlay.setPosition(4, 4);
        panel = atlas.createSprite("lock2_bg");
        panel.setPosition(0, 0);
        btn = atlas.createSprite("lock2_btn_active");
        btn.setPosition(85, 4);
        character = atlas.createSprite("lock2_digits");
        character.setPosition(-10, 9);

        rectLeft = new Rectangle(4, 3, 38, 29);
        rectRight = new Rectangle(42, 3, 38, 29);
        rectReset = new Rectangle(84, 3, 29, 29);
        scissors = new Rectangle(4, 3, 76, 29);

        visible = false;
    }

    public void draw(Renderer renderer, Rectangle scissors) {
        if (! visible) { return; }
        final SpriteBatch batch = renderer.batch;
        renderer.beginTransform(x, y, 0, scale, scale, getWidth() * 0.5f, getHeight() * 0.5f);
        panel.draw(batch, alpha);
        btn.draw(batch, alpha);
        batch.flush();
        // Same clip pattern as the digit strip; the overlay is drawn inside the clip too.
        ScissorStack.calculateScissors(renderer.sceneCamera, batch.getTransformMatrix(), this.scissors, scissors);
        ScissorStack.pushScissors(scissors);
        character.draw(batch, alpha);
        overlay.draw(batch, alpha);
        batch.flush();
        ScissorStack.popScissors();
        renderer.endTransform();
    }

    public boolean hitButton(float x, float y) {
        if (animating) { return false; }
        x -= this.x; y -= this.y;
        if (rectLeft.contains(x, y)) {
            // Left does nothing on the first move but still consumes the tap, so a sequence must
            // open with a right move, matching CODE[0] = -1.
            if (index > 0) {
                data.addHistory(Data.BUTTON.LOCK2_LEFT);
                updateCode(1);
            }
            return true;
        }
        if (rectRight.contains(x, y)) {
            data.addHistory(Data.BUTTON.LOCK2_RIGHT);
            updateCode(-1);
            return true;
        }
        if (rectReset.contains(x, y)) {
            data.addHistory(Data.BUTTON.LOCK2_RESET);
            resetCode();
            return true;
        }

        return false;
    }

    public void resetCode() {
        // The sound plays only when a reset discards moves already made.
        if (index != 0) { data.playSound("score"); }
        correct = true;
        index = 0;
        // Button bounce: scales to 0.95, then back to 1 after 0.1 s; skipped in history mode.
        if (!main.historyMode) {
            Tween.to(btn, SpriteTweener.SCALE, 0.1f).target(0.95f).start(tweens);
            Tween.to(btn, SpriteTweener.SCALE, 0.1f).target(1).delay(0.1f).start(tweens);
        }
        btn.setRegion(data.atlas.findRegion("lock2_btn_active"));
    }

    public void updateCode(int value) {
        // Any move switches the button to its "lock2_btn" region until resetCode restores the
        // active one.
        btn.setRegion(data.atlas.findRegion("lock2_btn"));
        animating = true;
        if (value == -1) {
            if (character.getX() == 3) {
                character.setX(-140);
            }
            Tween tween = Tween
                    .to(character, SpriteTweener.X, 0.3f)
                    .target(character.getX() + 16)
                    .setUserData(value)
                    .setCallback(tweenCallback)
                    .ease(Quart.INOUT).start(tweens);

            if (main.historyMode) tween.update(tween.getFullDuration() + 1);
        } else {
            if (character.getX() == -140) {
                character.setX(143);
            }

            Tween tween = Tween
                    .to(character, SpriteTweener.X, 0.3f)
                    .target(character.getX() - 16)
                    .setUserData(value)
                    .setCallback(tweenCallback)
                    .ease(Quart.INOUT).start(tweens);

            if (main.historyMode) tween.update(tween.getFullDuration() + 1);
        }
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
        public void update(boolean solved) {
            // do nothing
        }
    }
}
