/*
 * Public fields with starting values: crate begins at 4, every other field at 0 or false.
 */
package com.talvemex.tinyescape.e2;

public class State {
	public int rope = 0;
	public int knife = 0;
	public boolean gunloaded = false;
	public int gun = 0;
	public int rod = 0;
	public int crate = 4;
	public int locker = 0;
	public int hatch = 0;
	public boolean bird = false;
	public boolean periscope = false;
}
