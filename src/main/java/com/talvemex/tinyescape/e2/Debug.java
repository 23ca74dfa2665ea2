/*
 * Debug drawing helpers that overlay a scene's 10 by 10 tile grid, rectangles and lines in world
 * coordinates using a shared ShapeRenderer, plus a timestamped log call. Each draw helper sets the
 * camera's combined matrix itself and opens and closes its own shape pass. The exception is tiles,
 * which has to interleave with the caller's SpriteBatch.
 */
package com.talvemex.tinyescape.e2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.Rectangle;
import com.talvemex.tinyescape.e2.scene.Scene;
import com.talvemex.tinyescape.e2.scene.SceneManager;

public class Debug {
	public static final boolean ENABLED = true;

	/**
	 * Created when the class is first used; libGDX renderers need a live GL context, so the first
	 * call has to happen after the application has started.
	 */
	private static final ShapeRenderer shapes = new ShapeRenderer();
	private static final BitmapFont font = new BitmapFont();

	public static void walkable(OrthographicCamera cam, Scene scene) {
		// Blending has to be on for the 0.5 alpha fills below to show the scene through them. It
		// is switched off again at the end.
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

		shapes.setProjectionMatrix(cam.combined);
		shapes.setColor(1, 0, 0, 0.5f);
		shapes.begin(ShapeType.Filled);

		int x, y;
		for (y = 0; y < 10; y++) {
			for (x = 0; x < 10; x++) {
				// Filled pass: a translucent red square marks every tile that is not walkable.
				if (!scene.getTile(x, y).walkable) {
					shapes.rect(x * Tile.SIZE, y * Tile.SIZE, Tile.SIZE, Tile.SIZE);
				}
			}
		}
		shapes.end();

		// Second pass outlines all 100 cells in translucent black, whether walkable or not.
		shapes.setColor(0, 0, 0, 0.5f);
		shapes.begin(ShapeType.Line);

		for (y = 0; y < 10; y++) {
			for (x = 0; x < 10; x++) {
				shapes.rect(x * Tile.SIZE, y * Tile.SIZE, Tile.SIZE, Tile.SIZE);
			}
		}
		shapes.end();

		Gdx.gl.glDisable(GL20.GL_BLEND);
	}

	public static void tiles(OrthographicCamera cam, SpriteBatch batch, Scene scene) {
		Tile tile;
		// A ShapeRenderer pass cannot run while the SpriteBatch is drawing, so the caller's batch
		// is ended first. It is begun again before returning and left open for the caller to end.
		batch.end();
		shapes.setProjectionMatrix(cam.combined);
		shapes.begin(ShapeType.Line);
		
		int x, y;
		for (y = 0; y < 10; y++) {
			for (x = 0; x < 10; x++) {
				shapes.setColor(1, 0, 0, 1);
				shapes.rect(x * Tile.SIZE, y * Tile.SIZE, Tile.SIZE, Tile.SIZE);

				tile = scene.getTile(x, y);

				// Yellow edges, inset by one unit, mark the sides of a tile that carry logic.
				shapes.setColor(1, 1, 0, 1);
				if (tile.logicLeft != null) shapes.line(x * Tile.SIZE + 1, y * Tile.SIZE + 1, x * Tile.SIZE + 1, y * Tile.SIZE + Tile.SIZE - 1);
				if (tile.logicRight != null) shapes.line(x * Tile.SIZE + Tile.SIZE - 1, y * Tile.SIZE + 1, x * Tile.SIZE + Tile.SIZE - 1, y * Tile.SIZE + Tile.SIZE - 1);
				if (tile.logicTop != null) shapes.line(x * Tile.SIZE + 1, y * Tile.SIZE + Tile.SIZE - 1, x * Tile.SIZE + Tile.SIZE - 1, y * Tile.SIZE + Tile.SIZE - 1);
				if (tile.logicBottom != null) shapes.line(x * Tile.SIZE + 1, y * Tile.SIZE + 1, x * Tile.SIZE + Tile.SIZE - 1, y * Tile.SIZE + 1);

				// Magenta marks sides the player cannot leave through. It is drawn after yellow,
				// so it covers a yellow edge on the same side.
				shapes.setColor(1, 0, 1, 1);
				if (!tile.leaveLeft) shapes.line(x * Tile.SIZE + 1, y * Tile.SIZE + 1, x * Tile.SIZE + 1, y * Tile.SIZE + Tile.SIZE - 1);
				if (!tile.leaveRight) shapes.line(x * Tile.SIZE + Tile.SIZE - 1, y * Tile.SIZE + 1, x * Tile.SIZE + Tile.SIZE - 1, y * Tile.SIZE + Tile.SIZE - 1);
				if (!tile.leaveTop) shapes.line(x * Tile.SIZE + 1, y * Tile.SIZE + Tile.SIZE - 1, x * Tile.SIZE + Tile.SIZE - 1, y * Tile.SIZE + Tile.SIZE - 1);
				if (!tile.leaveBottom) shapes.line(x * Tile.SIZE + 1, y * Tile.SIZE + 1, x * Tile.SIZE + Tile.SIZE - 1, y * Tile.SIZE + 1);
			}
		}

		shapes.end();

		// The scale is set on the shared font and stays in effect for any later use of it.
		font.getData().setScale(0.2f);
		batch.begin();

		for (y = 0; y < 10; y++) {
			for (x = 0; x < 10; x++) {
				// The label is drawn in the cell at column y and row x and reads "y, x", so it
				// gives column then row for the cell it sits in.
				font.draw(batch, y + ", " + x, y * Tile.SIZE + 1, x * Tile.SIZE + Tile.SIZE - 1);
			}
		}
	}

	public static void sceneView(OrthographicCamera cam, SceneManager sman) {
		shapes.setProjectionMatrix(cam.combined);
		shapes.setColor(0, 1, 0, 1);
		shapes.begin(ShapeType.Line);
		// Outlines the scene manager's current view rectangle in green.
		shapes.rect(sman.view.x, sman.view.y, sman.view.width, sman.view.height);
		shapes.end();        
	}

	public static void rect(OrthographicCamera cam, Rectangle rec) {
		shapes.setProjectionMatrix(cam.combined);
		shapes.setColor(1, 1, 0, 1);
		shapes.begin(ShapeType.Line);
		shapes.rect(rec.x, rec.y, rec.width, rec.height);
		shapes.end();
	}

	public static void line(OrthographicCamera cam, float sx, float sy, float ex, float ey) {
		shapes.setProjectionMatrix(cam.combined);
		shapes.setColor(1, 1, 0, 1);
		shapes.begin(ShapeType.Line);
		shapes.line(sx, sy, ex, ey);
		shapes.end();
	}

	public static void log(String msg) {
		// Prefixes each message with the wall-clock time in milliseconds so log lines can be
		// ordered and spaced in time.
		Gdx.app.log("CMX", System.currentTimeMillis() + ": " + msg);
	}
}
