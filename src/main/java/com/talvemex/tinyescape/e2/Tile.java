/*
 * Describes one map cell of SIZE units: its world grid position, whether it can be walked on, a
 * vertical offset, and per-side flags and target coordinates for entering and leaving. Logic
 * objects attached to the tile or to its sides carry its behaviour. The base Logic does nothing
 * and returns false, so subclasses override only the events they need.
 */
package com.talvemex.tinyescape.e2;

public class Tile {
	public static class Logic {
		public void onEnter (Tile t, Tile p) {};
		public void onEntered (Tile t) {};
		public void onLeave (Tile t, Tile n) {};
		public void onLeft (Tile t) {};
		
		public boolean use (Tile t) {
			return false;
		};
		
		public boolean look (Tile t) {
			return false;
		}
		
		public boolean item (Tile t, Inventory.InventoryItem i) {
			return false;
		};
	}
	
	public static final int SIZE = 16;
	
	public int worldX, worldY;
	
	public boolean walkable;
	public float yOffset;
	public Logic logic, logicLeft, logicRight, logicTop, logicBottom;
	
	public boolean leaveBottom;
	public boolean leaveTop;
	public boolean leaveRight;
	public boolean leaveLeft;
		
	public boolean enterTop;
	public boolean enterBottom;
	public boolean enterRight;
	public boolean enterLeft;
	
	/**
	 * Every side link starts at -1 for both coordinates, and the constructor leaves them
	 * unchanged.
	 */
	public int leftToWorldX = -1, leftToWorldY = -1;
	public int rightToWorldX = -1, rightToWorldY = -1;
	public int topToWorldX = -1, topToWorldY = -1;
	public int bottomToWorldX = -1, bottomToWorldY = -1;
	
	public Tile(int x, int y, boolean walkable) {
		worldX = x;
		worldY = y;
		this.walkable = walkable;
		
		yOffset = 0;
		
		// All eight enter and leave flags start true, so a new tile allows crossing on every side
		// until they are changed.
		leaveBottom = true;
		leaveTop = true;
		leaveRight = true;
		leaveLeft = true;
		
		enterTop = true;
		enterBottom = true;
		enterRight = true;
		enterLeft = true;
	}
}
