/*
 * Shared helpers: random numbers in a range, formatting of a millisecond duration as hh:mm:ss, and
 * formatting of the current date.
 */
package com.talvemex.tinyescape.e2;

import com.badlogic.gdx.math.Vector3;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class Util {
	/**
	 * One shared scratch vector, whose contents any caller may overwrite.
	 */
	public static final Vector3 tmpVec3 = new Vector3();
	public static final Random random = new Random();

	public static float randomFloat(float from, float to) {
		// nextFloat is in [0, 1), so the result lies in [from, to).
		return from + random.nextFloat() * (to - from);
	}

	public static int randomInt(int from, int to) {
		// Both bounds are inclusive: (2, 5) gives 2 + nextInt(4), i.e. 2 to 5. If to is less than
		// from, the bound is not positive and nextInt throws.
		return from + random.nextInt(to - from + 1);
	}

	public static String prettyTime(long time) {
		int sec = (int) (time / 1000 % 60);
		int min = (int) (time / (1000 * 60) % 60);
		// Hours wrap at 24. Example: 3725000 ms gives 01:02:05.
		int hrs = (int) (time / (1000 * 60 * 60) % 24);

		return (hrs < 10 ? "0" : "") + hrs + ":" + (min < 10 ? "0" : "") + min + ":" + (sec < 10 ? "0" : "") + sec;
	}

	public static String prettyDate(String format) {
		// Uses the default locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat(format);

		return sdf.format(new Date());
	}
}
