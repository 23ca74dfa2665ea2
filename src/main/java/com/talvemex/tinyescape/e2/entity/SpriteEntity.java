/*
 * Draws an entity as one atlas sprite. setData reads the texture name and an optional RGBA color
 * from JSON, draw places the sprite at the entity's x and y when visible, and the alpha, scale and
 * size accessors map onto the sprite, returning fallback values when there is none.
 */
package com.talvemex.tinyescape.e2.entity;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.tinyescape.e2.Renderer;

public class SpriteEntity extends Entity {

    /**
     * Null when built without a textureId; the getters, setAlpha, setScale and setScaleY check for
     * that, while draw, setColor and setRegion need a sprite.
     */
    public Sprite sprite;

    public SpriteEntity() {
        this("", 0, 0, true, null, null);
    }

    public SpriteEntity(String id, float x, float y, boolean visible, String textureId, TextureAtlas atlas) {
        super(id, x, y, visible);
        if (textureId != null) {
            this.sprite = atlas.createSprite(textureId);
        }
    }

    public void setData(JsonValue entity, TextureAtlas atlas) {
        super.setData(entity);
        // The "texture" key is required here, unlike the optional keys read in Entity.setData.
        this.sprite = atlas.createSprite(entity.getString("texture"));
        if (entity.has("color") && this.sprite != null) {
            float[] color = entity.get("color").asFloatArray();
            // Color is four floats r, g, b, a, e.g. [1, 1, 1, 0.5] gives half-transparent white.
            this.setColor(new Color(color[0], color[1], color[2], color[3]));
        }
    }

    public void setColor(Color color) {
        this.sprite.setColor(color);
    }

    @Override
    public void draw(Renderer renderer) {
        if (! visible) { return; }
        // Position is copied from x and y on each draw, so moving the sprite directly is
        // overwritten on the next frame.
        this.sprite.setPosition(this.x, this.y);
        this.sprite.draw(renderer.batch);
    }

    public void setRegion(TextureRegion region) {
        this.sprite.setRegion(region);
        // Resizes to the region's pixel size so a region of different dimensions is not stretched
        // to the old size.
        this.sprite.setSize(region.getRegionWidth(), region.getRegionHeight());
    }

    @Override
    public void setAlpha(float alpha) {
        if (this.sprite != null) {
            this.sprite.setAlpha(alpha);
        }
    }

    @Override
    public float getAlpha() {
        // Without a sprite alpha reads 0, unlike the base default of 1.
        return (this.sprite != null) ? this.sprite.getColor().a : 0;
    }

    @Override
    public float getWidth() {
        return (this.sprite != null) ? this.sprite.getWidth() : 0;
    }

    @Override
    public float getHeight() {
        return (this.sprite != null) ? this.sprite.getHeight() : 0;
    }

    @Override
    public float getScale() {
        // Returns only the X scale; getScaleY reads Y separately.
        return (this.sprite != null) ? this.sprite.getScaleX() : 1;
    }

    @Override
    public float getScaleY() {
        return (this.sprite != null) ? this.sprite.getScaleY() : 1;
    }

    @Override
    public void setScale(float scale) {
        if (this.sprite != null) {
            this.sprite.setScale(scale);
        }
    }

    @Override
    public void setScaleY(float scaleY) {
        if (this.sprite != null) {
            // Keeps the current X scale and changes only Y.
            this.sprite.setScale(this.sprite.getScaleX(), scaleY);
        }
    }
}
