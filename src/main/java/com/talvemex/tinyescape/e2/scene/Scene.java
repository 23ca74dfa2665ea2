/*
 * Base for one room: a 10x10 tile grid plus layered entities, both built from JSON by setData.
 * look, use and item find the tile the player faces and ask that tile's own logic, then the logic
 * on the tile edge toward the player. When nothing handles the action, the shared text balloon
 * shows a default line. The update, draw, resize, touch and button methods here do nothing or only
 * log, so a room supplies its own.
 */
package com.talvemex.tinyescape.e2.scene;

import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.tinyescape.e2.Control;
import com.talvemex.tinyescape.e2.Data;
import com.talvemex.tinyescape.e2.Debug;
import com.talvemex.tinyescape.e2.Inventory;
import com.talvemex.tinyescape.e2.Main;
import com.talvemex.tinyescape.e2.Player;
import com.talvemex.tinyescape.e2.Renderer;
import com.talvemex.tinyescape.e2.State;
import com.talvemex.tinyescape.e2.TextBalloon;
import com.talvemex.tinyescape.e2.Tile;
import com.talvemex.tinyescape.e2.entity.AnimationEntity;
import com.talvemex.tinyescape.e2.entity.Entity;
import com.talvemex.tinyescape.e2.entity.SpriteEntity;

public class Scene
{
	protected Main main;
	protected SceneManager scenes;
	protected TweenManager tweens;
	protected Player player;
	protected TextBalloon balloon;
	protected Data data;
	protected State state;
	protected Inventory inventory;
	
	/**
	 * Stored row by row from the top: index 0 is worldX 0, worldY 9.
	 */
	protected Tile [] tiles;
	protected Entity [][] entities;
	/**
	 * Two ints from the JSON, applied to the player by reset.
	 */
	public int [] playerOffset;
	public int [] spriteOffset;
	
	public Scene(Main main, SceneManager scenes, TweenManager tweens, State state, TextBalloon balloon, Player player, Inventory inventory, Data data)
	{
		this.main = main;
		this.player = player;
		this.balloon = balloon;
		this.data = data;
		this.scenes = scenes;
		this.tweens = tweens;
		this.state = state;
		this.inventory = inventory;
	}
	
	public void setData(JsonValue json, TextureAtlas atlas)
	{
		// Needs at least 100 entries or the tile loop overruns; any nonzero value marks the tile
		// walkable.
		int [] walkable = json.get("walkable").asIntArray();
		this.spriteOffset = json.get("sprite_offset").asIntArray();
		this.playerOffset = json.get("player_offset").asIntArray();
		
		int width = 10;
		int height = 10;
		tiles = new Tile[width * height];
		
		for(int i = 0; i < tiles.length; i++)
		{
			// Example: i = 23 gives worldX 23 % 10 = 3 and worldY 10 - 1 - 2 = 7.
			tiles[i] = new Tile(i % width, height - 1 - i / width, walkable[i] != 0);
		}
		
		JsonValue entityLayerValues = json.get("entity");
		// One inner array per layer, sized to that layer's entries.
		entities = new Entity [entityLayerValues.size][];
		for(int i = 0; i < entityLayerValues.size; i++)
		{
			JsonValue entityValues = entityLayerValues.get(i);
			entities[i] = new Entity [entityValues.size];
			
			for(int j = 0; j < entityValues.size; j++)
			{
				JsonValue entityValue = entityValues.get(j);
				Entity newEntity;
				
				// "animation" is checked before "texture", so an entry with both keys becomes an
				// AnimationEntity.
				if(entityValue.has("animation"))
				{
					newEntity = new AnimationEntity();
					((AnimationEntity) newEntity).setData(entityValue, atlas, this.tweens);
					entities[i][j] = newEntity;
				}
				else if(entityValue.has("texture"))
				{
					newEntity = new SpriteEntity();
					((SpriteEntity) newEntity).setData(entityValue, atlas);
					entities[i][j] = newEntity;
				}
				else
				{
					newEntity = new Entity();
					newEntity.setData(entityValue);
					entities[i][j] = newEntity;
				}
				
			}
		}
	}
	
	public Tile getTile(int worldX, int worldY)
	{
		// Any coordinate outside 0..9 yields null, which callers treat as no tile.
		if(worldX < 0 || worldX > 9 || worldY < 0 || worldY > 9)
		{
			return null;
		}
		
		// Reverses the setData layout: worldX 3, worldY 7 gives 10 * 2 + 3 = 23.
		return tiles[10 * (9 - worldY) + worldX];
	}
	
	public Tile getFacingTile(int worldX, int worldY, Player.DIRECTION direction)
	{
		Tile tile = null;
		
		switch(direction)
		{
		case RIGHT:
			tile = getTile(worldX + 1, worldY);
			break;
		case LEFT:
			tile = getTile(worldX - 1, worldY);
			break;
		case DOWN:
			tile = getTile(worldX, worldY - 1);
			break;
		case UP:
			// UP raises worldY, because the row order is flipped when stored.
			tile = getTile(worldX, worldY + 1);
			break;
		}
		
		return tile;
	}
	
	public Entity getEntity(String entityId)
	{
		for(int i = 0; i < entities.length; i++)
		{
			for(int j = 0; j < entities[i].length; j++)
			{
				Entity entity = entities[i][j];
				// Every entity needs a non-null id; the first match in layer order is returned.
				if(entity.id.equals(entityId))
				{
					return entity;
				}
			}
		}
		return null;
	}
	
	public void replaceEntity(String entityId, Entity replacement)
	{
		for(int i = 0; i < entities.length; i++)
		{
			for(int j = 0; j < entities[i].length; j++)
			{
				// Every entity with this id is destroyed and swapped, so the same replacement
				// object can end up in several slots.
				if(entities[i][j].id.equals(entityId))
				{
					entities[i][j].destroy();
					entities[i][j] = replacement;
				}
			}
		}
	}
	
	public void reset()
	{
		player.setPosition(0, 0);
		// Needs setData to have run first, or playerOffset is still null.
		player.setOffset(playerOffset[0], playerOffset[1]);
	}
	
	public void update(float delta)
	{
		Debug.log("Scene update not implemented!");
	}
	
	public void draw(Rectangle rect, Renderer renderer, Sprite focusFader)
	{
		Debug.log("Scene draw not implemented!");
	}
	
	public void resize(int width, int height)
	{
		Debug.log("Scene resize not implemented!");
	}
	
	public boolean look()
	{
		Tile tile = getFacingTile(player.worldX, player.worldY, player.direction);
		boolean handled = false;
		
		if(tile != null)
		{
			if(tile.logic != null)
			{
				// The edge logic below, when present, overwrites this result, so the edge decides
				// whether the action counts as handled.
				handled = tile.logic.look(tile);
			}
			
			switch(player.direction)
			{
			case RIGHT:
				// Facing right, the player meets the faced tile's left edge, the side toward the
				// player; each case picks the opposite edge the same way.
				if(tile.logicLeft != null)
				{
					handled = tile.logicLeft.look(tile);
				}
				break;
			case LEFT:
				if(tile.logicRight != null)
				{
					handled = tile.logicRight.look(tile);
				}
				break;
			case DOWN:
				if(tile.logicTop != null)
				{
					handled = tile.logicTop.look(tile);
				}
				break;
			case UP:
				if(tile.logicBottom != null)
				{
					handled = tile.logicBottom.look(tile);
				}
				break;
			}
		}
		
		if(!handled)
		{
			// The balloon picks a random line stored under this key in the data.
			balloon.setRandomTextFromData("defaultLook");
		}
		return handled;
	}
	
	public boolean use()
	{
		Tile tile = getFacingTile(player.worldX, player.worldY, player.direction);
		boolean handled = false;
		
		if(tile != null)
		{
			if(tile.logic != null)
			{
				// Same order as look: tile logic first, then the edge toward the player overrides.
				handled = tile.logic.use(tile);
			}
			
			switch(player.direction)
			{
			case RIGHT:
				if(tile.logicLeft != null)
				{
					handled = tile.logicLeft.use(tile);
				}
				break;
			case LEFT:
				if(tile.logicRight != null)
				{
					handled = tile.logicRight.use(tile);
				}
				break;
			case DOWN:
				if(tile.logicTop != null)
				{
					handled = tile.logicTop.use(tile);
				}
				break;
			case UP:
				if(tile.logicBottom != null)
				{
					handled = tile.logicBottom.use(tile);
				}
				break;
			}
		}
		
		if(!handled)
		{
			balloon.setRandomTextFromData("defaultUse");
		}
		
		return handled;
	}
	
	// BUTTONS
	public void button(Control.BUTTON btn, Inventory.InventoryItem item)
	{
	}
	
	public void dispose()
	{
		Debug.log("Scene dispose not implemented!");
	}

	public void item(Inventory.InventoryItem activeItem)
	{
		Tile tile = getFacingTile(player.worldX, player.worldY, player.direction);
		boolean handled = false;
		
		if(tile != null)
		{
			if(tile.logic != null)
			{
				// Same order as look: tile logic first, then the edge toward the player overrides.
				handled = tile.logic.item(tile, activeItem);
			}
			
			switch(player.direction)
			{
			case RIGHT:
				if(tile.logicLeft != null)
				{
					handled = tile.logicLeft.item(tile, activeItem);
				}
				break;
			case LEFT:
				if(tile.logicRight != null)
				{
					handled = tile.logicRight.item(tile, activeItem);
				}
				break;
			case DOWN:
				if(tile.logicTop != null)
				{
					handled = tile.logicTop.item(tile, activeItem);
				}
				break;
			case UP:
				if(tile.logicBottom != null)
				{
					handled = tile.logicBottom.item(tile, activeItem);
				}
				break;
			}
		}
		
		if(!handled)
		{
			// An item used on nothing shows the text stored under the item's id.
			balloon.setTextFromData(activeItem.id);
		}
		
	}

	public boolean touch(float x, float y)
	{
		// False reports that the touch was not consumed.
		return false;
	}

	public void onButton(Data.BUTTON selectedButton)
	{
		// TO OVERRIDE
	}

	public void onHistoryPlayed()
	{
		
	}
}
