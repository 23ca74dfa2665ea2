/*
 * Adapters for the Universal Tween Engine: each nested class implements TweenAccessor for one type
 * and maps its own int constants to fields or getters and setters of that type. getValues copies
 * the current value(s) into the engine's array and returns how many it wrote, and setValues writes
 * the interpolated values back. Both return -1 or do nothing for a tween type the class doesn't
 * handle. The constants only mean something within their own accessor, since the same numbers name
 * different properties in different classes.
 */
package com.talvemex.tinyescape.e2;

import aurelienribon.tweenengine.TweenAccessor;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.talvemex.tinyescape.e2.entity.Entity;
import com.talvemex.tinyescape.e2.scene.SceneManager;

public class Tweener {
	public static class SceneManagerTweener implements TweenAccessor<SceneManager> {
		/**
		 * Only tween type here; animates the scene manager's transition field.
		 */
		public static final int TRANSITION = 1;

		@Override
		public int getValues(SceneManager sm, int tweenType, float[] returnValues) {
			switch (tweenType) {
			case TRANSITION:
				returnValues[0] = sm.transition;
				return 1;

			default:
				// Tells the engine this tween type isn't supported by this accessor.
				return -1;
			}
		}

		@Override
		public void setValues(SceneManager sm, int tweenType, float[] newValues) {
			switch (tweenType) {
			case TRANSITION:
				sm.transition = newValues[0];
				break;
			default:
				break;
			}
		}
	}

	public static class EntityTweener implements TweenAccessor<Entity> {
		public static final int X = 1;
		public static final int Y = 2;
		/**
		 * XY is the only two-value type here: getValues fills two slots and returns 2, and
		 * setValues reads newValues[0] as x and newValues[1] as y.
		 */
		public static final int XY = 3;
		public static final int SCALE = 4;
		public static final int ALPHA = 5;
		public static final int SCALE_Y = 6;

		@Override
		public int getValues(Entity sp, int tweenType, float[] returnValues) {
			switch (tweenType) {
			case X:
				returnValues[0] = sp.x;
				return 1;
			case Y:
				returnValues[0] = sp.y;
				return 1;
			case XY:
				returnValues[0] = sp.x;
				returnValues[1] = sp.y;
				return 2;
			case SCALE:
				// SCALE and SCALE_Y go through getters and setters instead of fields, so any logic
				// in Entity's setters runs for every tween step.
				returnValues[0] = sp.getScale();
				return 1;
			case ALPHA:
				returnValues[0] = sp.getAlpha();
				return 1;
			case SCALE_Y:
				returnValues[0] = sp.getScaleY();
				return 1;

			default:
				return -1;
			}
		}

		@Override
		public void setValues(Entity sp, int tweenType, float[] newValues) {
			switch (tweenType) {
			case X:
				sp.x = newValues[0];
				break;
			case Y:
				sp.y = newValues[0];
				break;
			case XY:
				sp.x = newValues[0];
				sp.y = newValues[1];
				break;
			case SCALE:
				sp.setScale(newValues[0]);
				break;
			case ALPHA:
				sp.setAlpha(newValues[0]);
				break;
			case SCALE_Y:
				sp.setScaleY(newValues[0]);
				break;
			default:
				break;
			}
		}
	}

	public static class TalvemexTweener implements TweenAccessor<Talvemex> {
		/**
		 * RIPPLE drives the ripple field of Talvemex.
		 */
		public static final int RIPPLE = 1;

		@Override
		public int getValues(Talvemex talvemex, int tweenType, float[] returnValues) {
			switch (tweenType) {
			case RIPPLE:
				returnValues[0] = talvemex.ripple;
				return 1;
			default:
				return -1;
			}
		}

		@Override
		public void setValues(Talvemex talvemex, int tweenType, float[] newValues) {
			switch (tweenType) {
			case RIPPLE:
				talvemex.ripple = newValues[0];
				break;
			default:
				break;
			}
		}
	}

	public static class ScrollerTweener implements TweenAccessor<Scroller> {
		/**
		 * ALPHA and SCALE go through Scroller's own getters and setters.
		 */
		public static final int ALPHA = 1;
		public static final int SCALE = 2;

		@Override
		public int getValues(Scroller scroller, int tweenType, float[] returnValues) {
			switch (tweenType) {
			case ALPHA:
				returnValues[0] = scroller.getAlpha();
				return 1;
			case SCALE:
				returnValues[0] = scroller.getScale();
				return 1;

			default:
				return -1;
			}
		}

		@Override
		public void setValues(Scroller scroller, int tweenType, float[] newValues) {
			switch (tweenType) {
			case ALPHA:
				scroller.setAlpha(newValues[0]);
				break;
			case SCALE:
				scroller.setScale(newValues[0]);
				break;
			default:
				break;
			}
		}
	}

	public static class StatsTweener implements TweenAccessor<Stats> {
		public static final int TIME = 1;

		@Override
		public int getValues(Stats timer, int tweenType, float[] returnValues) {
			switch (tweenType) {
			case TIME:
				// The time is read as a float so the engine can interpolate it.
				returnValues[0] = timer.getTime();
				return 1;
			default:
				return -1;
			}
		}

		@Override
		public void setValues(Stats timer, int tweenType, float[] newValues) {
			switch (tweenType) {
			case TIME:
				// Truncated back to int on every step, e.g. 12.7 is written as 12, so a tween on a
				// counter goes up in whole steps.
				timer.setTime((int) newValues[0]);
				break;
			default:
				break;
			}
		}
	}

	public static class TimerTweener implements TweenAccessor<Timer> {
		/**
		 * Same ALPHA and SCALE mapping as ScrollerTweener, applied to Timer.
		 */
		public static final int ALPHA = 1;
		public static final int SCALE = 2;

		@Override
		public int getValues(Timer timer, int tweenType, float[] returnValues) {
			switch (tweenType) {
			case ALPHA:
				returnValues[0] = timer.getAlpha();
				return 1;
			case SCALE:
				returnValues[0] = timer.getScale();
				return 1;

			default:
				return -1;
			}
		}

		@Override
		public void setValues(Timer timer, int tweenType, float[] newValues) {
			switch (tweenType) {
			case ALPHA:
				timer.setAlpha(newValues[0]);
				break;
			case SCALE:
				timer.setScale(newValues[0]);
				break;
			default:
				break;
			}
		}
	}

	public static class CameraTweener implements TweenAccessor<Camera> {
		public static final int X = 1;
		public static final int Y = 2;

		@Override
		public int getValues(Camera cam, int tweenType, float[] returnValues) {
			switch (tweenType) {
			case X:
				// Only the position vector is read and written; this accessor doesn't call the
				// camera's update.
				returnValues[0] = cam.position.x;
				return 1;
			case Y:
				returnValues[0] = cam.position.y;
				return 1;
			default:
				return -1;
			}
		}

		@Override
		public void setValues(Camera cam, int tweenType, float[] newValues) {
			switch (tweenType) {
			case X:
				cam.position.x = newValues[0];
				break;
			case Y:
				cam.position.y = newValues[0];
				break;
			default:
				break;
			}
		}
	}

	public static class SpriteTweener implements TweenAccessor<Sprite> {
		public static final int ALPHA = 1;
		public static final int SCALE = 2;
		public static final int X = 3;
		public static final int Y = 4;
		/**
		 * X_INT and Y_INT read the same float position as X and Y but write it truncated to an
		 * int, keeping the sprite on whole pixels.
		 */
		public static final int X_INT = 5;
		public static final int Y_INT = 6;
		public static final int SCALE_Y = 7;

		@Override
		public int getValues(Sprite spr, int tweenType, float[] returnValues) {
			switch (tweenType) {
			case ALPHA:
				returnValues[0] = spr.getColor().a;
				return 1;
			case SCALE:
				// Reads only the X scale, while setValues passes the value to setScale as a
				// uniform scale, so a SCALE tween leaves both axes equal.
				returnValues[0] = spr.getScaleX();
				return 1;
			case X:
			case X_INT:
				returnValues[0] = spr.getX();
				return 1;
			case Y:
			case Y_INT:
				returnValues[0] = spr.getY();
				return 1;
			case SCALE_Y:
				returnValues[0] = spr.getScaleY();
				return 1;

			default:
				return -1;
			}
		}

		@Override
		public void setValues(Sprite spr, int tweenType, float[] newValues) {
			switch (tweenType) {
			case ALPHA:
				spr.setAlpha(newValues[0]);
				break;
			case SCALE:
				spr.setScale(newValues[0]);
				break;
			case X:
				spr.setX(newValues[0]);
				break;
			case Y:
				spr.setY(newValues[0]);
				break;
			case X_INT:
				// The int cast truncates toward zero, e.g. 3.9 becomes 3 and -0.5 becomes 0.
				spr.setX((int) newValues[0]);
				break;
			case Y_INT:
				spr.setY((int) newValues[0]);
				break;
			case SCALE_Y:
				// Keeps the current X scale and changes only Y.
				spr.setScale(spr.getScaleX(), newValues[0]);
			default:
				break;
			}
		}
	}

	public static class BitmapFontCacheTweener implements TweenAccessor<BitmapFontCache> {
		public static final int ALPHA = 1;
		public static final int Y = 2;

		@Override
		public int getValues(BitmapFontCache cache, int tweenType, float[] returnValues) {
			switch (tweenType) {
			case ALPHA:
				// Reads the cache's color alpha, and setValues applies the new alpha to every
				// glyph through setAlphas.
				returnValues[0] = cache.getColor().a;
				return 1;
			case Y:
				returnValues[0] = cache.getY();
				return 1;

			default:
				return -1;
			}
		}

		@Override
		public void setValues(BitmapFontCache cache, int tweenType, float[] newValues) {
			switch (tweenType) {
			case ALPHA:
				cache.setAlphas(newValues[0]);
				break;
			case Y:
				// Keeps the current x so that only the vertical position moves.
				cache.setPosition(cache.getX(), newValues[0]);
				break;
			default:
				break;
			}
		}
	}

	public static class PlayerTweener implements TweenAccessor<Player> {
		/**
		 * X and Y map straight to the player's public position fields.
		 */
		public static final int X = 1;
		public static final int Y = 2;

		@Override
		public int getValues(Player player, int tweenType, float[] returnValues) {
			switch (tweenType) {
			case X:
				returnValues[0] = player.x;
				return 1;
			case Y:
				returnValues[0] = player.y;
				return 1;
			default:
				return -1;
			}
		}

		@Override
		public void setValues(Player player, int tweenType, float[] newValues) {
			switch (tweenType) {
			case X:
				player.x = newValues[0];
				break;
			case Y:
				player.y = newValues[0];
				break;
			default:
				break;
			}
		}
	}
}
