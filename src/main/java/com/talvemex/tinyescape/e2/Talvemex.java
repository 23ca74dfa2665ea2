/*
 * Plays the intro logo sequence. The text and logo fade and scale in, the logo shakes twice while
 * ripple waves and ring sounds play, then both fade out and finishedCallback fires. Timelines on
 * the shared TweenManager change the sprites and the public ripple field. Each frame, draw renders
 * both sprites into an offscreen frame buffer and then draws that buffer across the whole screen
 * through the ripple shader. resize recreates the buffer at the current screen size, and dispose
 * releases it.
 */
package com.talvemex.tinyescape.e2;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Back;
import aurelienribon.tweenengine.equations.Sine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;
import com.talvemex.tinyescape.e2.Tweener.SpriteTweener;
import com.talvemex.tinyescape.e2.Tweener.TalvemexTweener;

public class Talvemex {
    /**
     * Offsets are added to the logo's resting position and paired by index with the durations in
     * seconds; each array has ten entries, matching the shake loops.
     */
    private final float[] offsetX = new float[]{-2, 1.8f, -0.8f, -1.4f, 1.2f, -1, 0, 0.6f, 0, -0.2f};
    private final float[] durationX = new float[]{.055979624f, .068236716f, .03127637f, .074993126f, .03445692f, .096341215f, .042687457f, .0472008f, .02735157f, .03236258f};
    private final float[] offsetY = new float[]{2, -1.8f, 1.6f, -0.7f, 0.6f, 0.5f, -0.4f, 0.3f, 0, -0.3f};
    private final float[] durationY = new float[]{.044774584f, .056241352f, .087934636f, .041822627f, .039490107f, .062319428f, .039366674f, .075881906f, .041502982f, .08348238f};

    /**
     * Once set, draw pins the text to the logo every frame, so the shakes move both.
     */
    private boolean link = false;
    private Data data;
    private Sprite txt;
    private Sprite logo;
    private ShaderProgram rippleShader;
    /**
     * Ripple progress, tweened from 0 to 1 through TalvemexTweener.RIPPLE and passed to the shader
     * as u_progress.
     */
    public float ripple;
    private FrameBuffer buffer;
    private TextureRegion bufferTexture;

    public Talvemex(final TextureAtlas atlas, final AssetManager assetManager, final TweenManager tweens, final Data data, TweenCallback finishedCallback) {
        this.data = data;
        buffer = new FrameBuffer(Pixmap.Format.RGBA8888, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), false);
        buffer.getColorBufferTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        bufferTexture = new TextureRegion(buffer.getColorBufferTexture());
        // Frame buffer textures are stored upside down relative to sprite drawing, so the region
        // is flipped vertically.
        bufferTexture.flip(false, true);
        ripple = 0;
        rippleShader = assetManager.get("gfx/ripple.frag", ShaderProgram.class);
        txt = atlas.createSprite("talvemex_txt");
        txt.setScale(0.9f);
        txt.setCenter(80, 92);
        logo = atlas.createSprite("talvemex_logo");
        logo.setScale(1.5f);
        logo.setCenter(80, 100);
        // Resting position and scale are captured after centering, before the start state is
        // applied; the shake targets are relative to this position.
        final float logoX = logo.getX();
        final float logoY = logo.getY();
        final float logoS = logo.getScaleX();
        TweenCallback shake = new TweenCallback() {
            @Override
            public void onEvent(int type, BaseTween<?> source) {
                shake(tweens, logoX, logoY);
            }
        };
        txt.setAlpha(0);
        logo.setAlpha(0);
        // Starts at 1.5 times the resting scale, so 2.25 shrinks to 1.5 with a Back.OUT overshoot.
        logo.setScale(logoS * 1.5f);
        // A 0.25 s pause, then the fade-in group, whose start plays the ambiance sound, then a
        // parallel group with the shakes, ripples and fade-outs.
        Timeline.createSequence()
                .pushPause(0.25f)
                .push(Timeline.createParallel()
                        .push(Tween.to(txt, SpriteTweener.Y, 0.25f).ease(Sine.INOUT).target(logo.getY() - 26))
                        .push(Tween.to(txt, SpriteTweener.ALPHA, 0.25f).target(1))
                        .push(Tween.to(logo, SpriteTweener.SCALE, 0.5f).delay(.1f).ease(Back.OUT).target(logoS))
                        .push(Tween.to(logo, SpriteTweener.ALPHA, .1f).delay(.1f).target(1))
                        .setCallback(new TweenCallback() {
                            @Override
                            public void onEvent(int type, BaseTween<?> source) {
                                data.playSound("talvemex_ambiance");
                            }
                        }).setCallbackTriggers(TweenCallback.START))
                .push(Timeline.createParallel()
                        .push(Tween.call(new TweenCallback() {
                            @Override
                            public void onEvent(int type, BaseTween<?> source) {
                                link = true;
                            }
                        }))
                        .push(Tween.call(shake).delay(.15f))
                        .push(Timeline.createParallel()
                                .push(Tween.to(this, TalvemexTweener.RIPPLE, 1.35f).target(1))
                                .setCallback(new TweenCallback() {
                                    @Override
                                    public void onEvent(int type, BaseTween<?> source) {
                                        ripple = 0;
                                        data.playSound("talvemex_ring");
                                    }
                                }).setCallbackTriggers(TweenCallback.START))
                        .push(Tween.call(shake).delay(1.5f))
                        .push(Timeline.createParallel().delay(1.35f)
                                .push(Tween.to(this, TalvemexTweener.RIPPLE, 1.35f).target(1))
                                .setCallback(new TweenCallback() {
                                    @Override
                                    public void onEvent(int type, BaseTween<?> source) {
                                        ripple = 0;
                                        data.playSound("talvemex_ring");
                                    }
                                }).setCallbackTriggers(TweenCallback.START))
                        .push(Tween.to(logo, SpriteTweener.ALPHA, 1.25f).delay(2.5f).target(0))
                        .push(Tween.to(txt, SpriteTweener.ALPHA, 1.25f).delay(3).target(0)))
                .setCallbackTriggers(TweenCallback.COMPLETE)
                .setCallback(finishedCallback)
                .start(tweens);
    }

    private void shake(TweenManager tweens, float logoX, float logoY) {
        Timeline t = Timeline.createSequence();
        // The x and y sequences run at the same time.
        for (int i = 0; i < 10; i++) {
            // Each step moves to an absolute target; the first moves to logoX - 2 in about 0.056
            // s.
            t.push(Tween.to(logo, SpriteTweener.X, durationX[i]).target(offsetX[i] + logoX));
        }
        t.start(tweens);
        t = Timeline.createSequence();
        for (int i = 0; i < 10; i++) {
            t.push(Tween.to(logo, SpriteTweener.Y, durationY[i]).target(offsetY[i] + logoY));
        }
        t.start(tweens);
    }

    public void draw(Renderer renderer) {
        SpriteBatch batch = renderer.batch;
        Vector3 tmp = Util.tmpVec3;
        if (link) {
            // The text sits 30 left of and 26 below the logo's corner.
            txt.setPosition(logo.getX() - 30, logo.getY() - 26);
        }
        // Flushes sprites already queued so they reach the screen before the buffer is bound.
        batch.flush();
        buffer.begin();
        // Clears to transparent, so only the two sprites end up in the buffer.
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        txt.draw(batch);
        logo.draw(batch);
        // Flushes before unbinding so the sprites land in the buffer and not on screen.
        batch.flush();
        buffer.end();
        // A point offset from the logo's corner in scene units, projected to screen pixels to
        // center the ripple.
        tmp.x = logo.getX() + 32;
        tmp.y = logo.getY() + 35;
        renderer.sceneCamera.project(tmp);
        // The buffer is screen-sized, so it is drawn at 0,0 with the pixel camera.
        batch.setProjectionMatrix(renderer.pixelCamera.combined);
        batch.setShader(rippleShader);
        rippleShader.setUniformf("u_progress", ripple);
        rippleShader.setUniformf("u_center", tmp.x, tmp.y);
        rippleShader.setUniformf("u_resolution", Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        batch.draw(bufferTexture, 0, 0);
        // Restores the default shader for later batch draws.
        batch.setShader(null);
    }

    public void resize(int width, int height) {
        if (buffer != null) {
            buffer.dispose();
        }
        // The size comes from Gdx.graphics, not from the parameters.
        buffer = new FrameBuffer(Pixmap.Format.RGBA8888, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), false);
        buffer.getColorBufferTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        bufferTexture = new TextureRegion(buffer.getColorBufferTexture());
        bufferTexture.flip(false, true);
    }

    public void dispose() {
        buffer.dispose();
    }
}
