/*
 * A clipped, vertically scrollable panel. Its content is drawn off-screen into contentBuffer
 * between startContent and endContent. draw then shows the part of that content inside the view
 * rectangle, along with a scroll track (slider) and a thumb (button). touch and drag feed a
 * velocity that draw applies to a normalised scroll value and decays each frame.
 */
package com.talvemex.tinyescape.e2;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;

public class Scroller {
	private float x, y;
	private int width, height;
	private float alpha = 1, scale = 1;
	
	public Sprite content;
	public FrameBuffer contentBuffer;
	private TextureRegion contentRegion;
	private int contentWidth, contentHeight;
	private OrthographicCamera contentCamera;
	
	private Sprite button, slider;
	private float scroll;
	private float speedY = 0;
	private float lastY = 0;
	private boolean doScroll = false;
	
	private Matrix4 prevMatrix;
	private Rectangle view, scissors;
	
	public Scroller(int width, int height, float x, float y, Renderer renderer, TextureAtlas atlas) {
		view = new Rectangle();
		scissors = new Rectangle();
		contentCamera = new OrthographicCamera();
		prevMatrix = new Matrix4();
		
		this.button = atlas.createSprite("solid");
		button.setSize(5, 5);
		
		this.slider = atlas.createSprite("solid");
		slider.setAlpha(0.1f);
		
		this.setSize(width, height, renderer);
		this.setPosition(x, y, renderer);
	}
	
	public void setSize(int width, int height, Renderer renderer) {
		this.width = width;
		this.height = height;
		this.update(renderer);
	}
	
	/**
	 * The scissor rectangle is computed from the scene camera and the batch transform at this
	 * moment, so a later camera change needs another update.
	 */
	public void update(Renderer renderer) {
		view.set(x, y, width, height);
		ScissorStack.calculateScissors(renderer.sceneCamera, renderer.batch.getTransformMatrix(), view, scissors);
		
		slider.setSize(5, height);
		slider.setPosition(x + width - 5, y);
	}
	
	public void setContentSize(int sizeX, int sizeY) {
		this.contentWidth = sizeX;
		this.contentHeight = sizeY;
		
		if (contentBuffer != null) contentBuffer.dispose();
		
		// setContentSize must run before draw whenever alpha is non-zero, because draw uses
		// content without a null check.
		contentBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, sizeX, sizeY, false);
		contentBuffer.getColorBufferTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
		contentRegion = new TextureRegion(contentBuffer.getColorBufferTexture());
		contentRegion.flip(false, true);
		
		content = new Sprite(contentRegion);
		
		contentCamera.setToOrtho(false, sizeX, sizeY);
		// Centring the camera on the buffer maps content coordinates one to one onto its pixels.
		contentCamera.position.x = sizeX * 0.5f;
		contentCamera.position.y = sizeY * 0.5f;
		contentCamera.update();
	}
	
	public void setPosition(float x, float y, Renderer renderer) {
		this.x = x;
		this.y = y;
		this.update(renderer);
	}
	
	public void setAlpha(float a) {
		alpha = a;
		button.setAlpha(a);
		slider.setAlpha(0.1f * a);
		if (content != null) content.setAlpha(a);
	}
	
	public float getAlpha() {
		return alpha;
	}
	
	public void setScale(float s) {
		scale = s;
	}
	
	public float getScale() {
		return scale;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public void startContent(Renderer renderer) {
		SpriteBatch batch = renderer.batch;
		prevMatrix.set(batch.getProjectionMatrix());
		renderer.beginBuffer(contentBuffer);
		batch.setProjectionMatrix(contentCamera.combined);
	}
	
	public void endContent(Renderer renderer) {
		renderer.endBuffer();
		renderer.batch.setProjectionMatrix(prevMatrix);
	}

	public void touch(float x, float y) {
		lastY = y;
		// Only a touch that starts inside the view enables scrolling for the following drags.
		doScroll = view.contains(x, y);
	}
	
	public void drag(float x, float y) {
		if (!doScroll) return;
		float deltaY = y - lastY;
		lastY = y;
		
		// Each unit of drag adds 1/1500 to the per-frame speed, so a 30-unit drag adds 0.02; only
		// the upward value is capped, at 0.5.
		speedY += deltaY / 1500f;
		if (speedY > 0.5f) speedY = 0.5f;
	}
	
	public void draw(Renderer renderer) {
		SpriteBatch batch = renderer.batch;
		
		// Scroll advances once per draw call, not by elapsed time.
		scroll += speedY;
		if (scroll < 0) scroll = 0;
		else if (scroll > 1) scroll = 1;
		
		// The speed decays by 10% each frame, so 0.02 becomes 0.018 and then 0.0162.
		speedY *= 0.9f;
		
		button.setPosition(x + width - 5, y + (height - 5) * (1 - scroll));
		
		// Scroll physics and the thumb position still update while the panel is invisible.
		if (alpha == 0) return;
		
		// Flushing before pushing the scissor keeps earlier sprites unclipped, and the flush
		// before popping makes these sprites clip.
		batch.flush();
		
		ScissorStack.pushScissors(scissors);
		
		// At scroll 0 the content's top edge lines up with the view's top. At scroll 1 its bottom
		// edge lines up with the view's bottom, and the thumb moves from top to bottom to match.
		content.setPosition(x, y - (contentHeight - height) * (1 - scroll));
		content.draw(batch);
		slider.draw(batch);
		button.draw(batch);
		
		batch.flush();
		ScissorStack.popScissors();
	}
	
	public void dispose() {
		if (contentBuffer != null) contentBuffer.dispose();
	}
}
