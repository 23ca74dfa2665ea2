/*
 * Holds the SpriteBatch and three cameras. The scene camera is fitted to the window around a fixed
 * centre, the buffer camera shows a fixed 160 by 160 area, and the pixel camera maps one unit to
 * one window pixel. Frame buffers nest through a stack: beginBuffer suspends the current target
 * and endBuffer restores it. Blurring renders into tmpBuffer1 between startBlur and endBlur, then
 * runs a horizontal shader pass into tmpBuffer2 and a vertical pass onto whatever target is
 * current. beginTransform and endTransform must pair.
 */
package com.talvemex.tinyescape.e2;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Affine2;
import com.badlogic.gdx.math.Matrix4;
import com.talvemex.tinyescape.e2.Tweener.CameraTweener;

import java.util.Stack;

public class Renderer {
	private Main main;
	private TweenManager tweens;

	public SpriteBatch batch;
	public OrthographicCamera sceneCamera;
	public OrthographicCamera bufferCamera;
	public OrthographicCamera pixelCamera;
	
	public FrameBuffer tmpBuffer1, tmpBuffer2;
	public TextureRegion tmpBuffer1Texture, tmpBuffer2Texture;
	public Stack<FrameBuffer> frameBuffers;
	
	private Affine2 worldTransform;
	private Matrix4 oldTransform;
	private Matrix4 computedTransform;
	
	public Renderer(Main main, TweenManager tweens) {
		this.main = main;
		this.tweens = tweens;
		
		batch = new SpriteBatch();
		sceneCamera = new OrthographicCamera();
		bufferCamera = new OrthographicCamera();
		pixelCamera = new OrthographicCamera();
		frameBuffers = new Stack<FrameBuffer>();
		
		worldTransform = new Affine2();
		oldTransform = new Matrix4();
		computedTransform = new Matrix4();
		
		bufferCamera.setToOrtho(false, 160, 160);
		bufferCamera.position.x = bufferCamera.position.y = 80;
		bufferCamera.update();
	}
	
	/**
	 * The buffers match the current window size, so this must run again after the window size
	 * changes; old buffers are disposed before new ones are made.
	 */
	public void createBuffers() {
		frameBuffers.empty();
		
		int width = Gdx.graphics.getWidth();
		int height = Gdx.graphics.getHeight();
		
		if (tmpBuffer1 != null) tmpBuffer1.dispose();
		
		tmpBuffer1 = new FrameBuffer(Pixmap.Format.RGBA8888, width, height, false);
		// Nearest filtering keeps pixels sharp when the buffer is drawn back.
		tmpBuffer1.getColorBufferTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
		tmpBuffer1Texture = new TextureRegion(tmpBuffer1.getColorBufferTexture());
		// Frame buffer textures are stored upside down relative to SpriteBatch coordinates, so the
		// region is flipped vertically.
		tmpBuffer1Texture.flip(false, true);
		
		if (tmpBuffer2 != null) tmpBuffer2.dispose();
		
		tmpBuffer2 = new FrameBuffer(Pixmap.Format.RGBA8888, width, height, false);
		tmpBuffer2.getColorBufferTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
		tmpBuffer2Texture = new TextureRegion(tmpBuffer2.getColorBufferTexture());
		tmpBuffer2Texture.flip(false, true);
	}
	
	public void resize(int width, int height) {
		// The 0.95 factor leaves a 5% margin, and the smaller axis ratio wins. If the width ratio
		// is 4 and the height ratio is 3, zoom is 3 unless MAX_SCALE is lower, and camera.zoom
		// becomes 1/3, so each world unit covers 3 pixels.
		float zoom = Math.min(Main.MAX_SCALE, Math.min(width * 0.95f / Main.WIDTH, height * 0.95f / Main.HEIGHT));
		sceneCamera.zoom = 1f / zoom;
		sceneCamera.setToOrtho(false, width, height);
		sceneCamera.position.x = 80;
		sceneCamera.position.y = 92;
		sceneCamera.update();
		
		pixelCamera.setToOrtho(false, width, height);
		pixelCamera.position.x = width * 0.5f;
		pixelCamera.position.y = height * 0.5f;
		pixelCamera.update();
	}
	
	// Effects
	public void shakeCamera(int steps, float strength) {
		Timeline tl_x = Timeline.createSequence();
		Timeline tl_y = Timeline.createSequence();
		
		for (int i = 0; i < steps; i++) {
			// The shake fades linearly over the steps: with 5 steps the offset factors are 1,
			// 0.75, 0.5, 0.25 and 0.
			float local_str = 1.0f - ((float) i / (float) (steps - 1));
			
			tl_x.push(Tween.to(sceneCamera, CameraTweener.X, Util.randomFloat(0.01f, 0.05f)).target(80 + Util.randomFloat(-strength, strength) * local_str));
			tl_y.push(Tween.to(sceneCamera, CameraTweener.Y, Util.randomFloat(0.01f, 0.05f)).target(92 + Util.randomFloat(-strength, strength) * local_str));
		}
		
		// The final tweens return the camera to its resting centre of 80, 92 used by resize.
		tl_x.push(Tween.to(sceneCamera, CameraTweener.X, Util.randomFloat(0.01f, 0.05f)).target(80));
		tl_y.push(Tween.to(sceneCamera, CameraTweener.Y, Util.randomFloat(0.01f, 0.05f)).target(92));
		
		tl_x.start(tweens);
		tl_y.start(tweens);
		
		// Advancing past the full duration jumps both timelines to their end, so the camera lands
		// at rest without animating.
		if (main.historyMode) {
			tl_x.update(tl_x.getFullDuration() + 1);
			tl_y.update(tl_y.getFullDuration() + 1);
		}
	}
	
	// Rendering
	public void beginTransform(float x, float y, float rot, float u, float v, float ox, float oy) {
		oldTransform.set(batch.getTransformMatrix());
		// Flushing first makes sprites already queued render with the previous matrix.
		batch.flush();
		
		// Translating back by the origin after the rotate and scale makes rotation and scaling
		// pivot on (ox, oy) while the result is placed at x, y.
		worldTransform.setToTrnRotScl(x + ox, y + oy, rot, u, v);
		if (ox != 0 || oy != 0) worldTransform.translate(-ox, -oy);
		computedTransform.set(worldTransform);
		batch.setTransformMatrix(computedTransform);
	}
	
	/**
	 * Only one previous matrix is kept, so transforms cannot nest.
	 */
	public void endTransform() {
		batch.flush();
		batch.setTransformMatrix(oldTransform);
	}
	
	public void beginBuffer(FrameBuffer buffer) {
		beginBuffer(buffer, 0, 0, 0, 0);
	}
	
	public void beginBuffer(FrameBuffer buffer, float r, float g, float b, float a) {
		batch.flush();
		
		// Only the top buffer is bound at a time, so the parent is ended before the child begins
		// and is resumed in endBuffer.
		if (!frameBuffers.isEmpty()) frameBuffers.peek().end();
		frameBuffers.push(buffer).begin();
		Gdx.gl.glClearColor(r, g, b, a);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
	}
	
	public void endBuffer() {
		batch.flush();
		frameBuffers.pop().end();
		// When the stack is empty, drawing goes back to the default framebuffer.
		if (!frameBuffers.isEmpty()) frameBuffers.peek().begin();
	}
	
	public void startBlur() {
		beginBuffer(tmpBuffer1);
	}
	
	/**
	 * This needs startBlur first, since it closes that buffer and reads tmpBuffer1.
	 */
	public void endBlur(float intensity) {
		endBuffer();
		
		ShaderProgram blur = main.getData().assets.get("gfx/blur.frag", ShaderProgram.class);

		beginBuffer(tmpBuffer2);
		// The pixel camera maps the window-sized texture one to one onto the window-sized buffer.
		batch.setProjectionMatrix(pixelCamera.combined);
		batch.setShader(blur);
		blur.setUniformf("u_resolution", Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		blur.setUniformf("u_strength", intensity);
		blur.setUniformf("u_dir", 1, 0);
		batch.draw(tmpBuffer1Texture, 0, 0);
		endBuffer();
		
		// The second, vertical pass draws to the target that was active before startBlur, either a
		// parent buffer or the screen.
		batch.setProjectionMatrix(pixelCamera.combined);
		batch.setShader(blur);
		blur.setUniformf("u_dir", 0, 1);
		batch.draw(tmpBuffer2Texture, 0, 0);
		batch.setShader(null);
	}
	
	// Cleanup
	public void dispose() {
		batch.dispose();
		
		if (tmpBuffer1 != null) tmpBuffer1.dispose();
		if (tmpBuffer2 != null) tmpBuffer2.dispose();
	}
}
