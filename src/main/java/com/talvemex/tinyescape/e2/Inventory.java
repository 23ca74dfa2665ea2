/*
 * Two-slot item inventory. addItem fills the first free slot with a sprite taken from the atlas
 * and shows the item's text in the balloon. removeItem clears a slot, and both keep the two item
 * buttons on the Control in step with which slots are filled. setControl has to be called before
 * any add or remove that updates the buttons.
 */
package com.talvemex.tinyescape.e2;

import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.JsonValue;

public class Inventory {
	public class InventoryItem {
		public String id;
		public Sprite sprite;
		public int x;
		public int y;
		public JsonValue text;

		public InventoryItem(String id, Sprite sprite, int x, int y) {
			this.id = id;
			this.sprite = sprite;
			this.x = x;
			this.y = y;
		}
	}

	private TextureAtlas atlas;
	private TweenManager tweens;
	private Data data;
	private TextBalloon balloon;
	private Control control;

	private InventoryItem[] items;

	public Inventory(TextureAtlas atlas, TweenManager tweens, TextBalloon balloon, Data data) {
		this.atlas = atlas;
		this.tweens = tweens;
		this.data = data;
		this.balloon = balloon;

		// Fixed at two slots; the ITEM1 and ITEM2 buttons in updateControl map to indexes 0 and 1.
		items = new InventoryItem[2];
	}

	public void setControl(Control control) {
		this.control = control;
	}

	public boolean addItem(String id, int x, int y) {
		return addItem(id, x, y, false);
	}

	public boolean addItem(String id, int x, int y, boolean hideNotification) {
		return addItem(id, x, y, hideNotification, false);
	}

	public boolean addItem(String id, int x, int y, boolean hideNotification, boolean preventControlUpdate) {
		for (int i = 0; i < items.length; i++) {
			if (items[i] == null) {
				// The sprite region is looked up as "item_" followed by the id. The same id can be
				// added twice and takes both slots.
				InventoryItem item = new InventoryItem(id, atlas.createSprite("item_" + id), x, y);
				items[i] = item;

				balloon.setText(data.getText(id));

				if (!preventControlUpdate) updateControl();

				if (!hideNotification) data.playSound("itemfound");

				return true;
			}
		}

		// Both slots are full: the item is not stored, and the caller gets false.
		balloon.setText(data.getText("cantCarry"));

		return false;
	}

	public void removeItem(String id) {
		for (InventoryItem item : items) {
			if (item == null) continue;
			
			if (item.id.equals(id)) {
				// InventoryItem does not override equals, so this is an identity check. A match
				// that is not in slot 0 must be in slot 1.
				items[item.equals(items[0]) ? 0 : 1] = null;
				break;
			}
		}

		// Runs even when no item matched, so the buttons are refreshed either way.
		updateControl();
	}

	public boolean hasItem(String id) {
		for (InventoryItem item : items) {
			if (item == null) continue;
			
			if (item.id.equals(id)) {
				return true;
			}
		}

		return false;
	}

	public InventoryItem getItem(int number) {
		// Slots are numbered from 1, so only 1 and 2 are valid; any other number throws
		// ArrayIndexOutOfBoundsException.
		return items[number - 1];
	}

	private void updateControl() {
		control.enableButton(Control.BUTTON.ITEM1, items[0] != null, true);
		control.enableButton(Control.BUTTON.ITEM2, items[1] != null, true);
	}
}
