/*
 * Base scene object with an id, position and visibility that setData can read from JSON. The size,
 * alpha and scale accessors, destroy, update and draw return fixed defaults or do nothing, and
 * subclasses override them. Logic carries look, use and item hooks with empty bodies, reached
 * through the public logic field.
 */
package com.talvemex.tinyescape.e2.entity;

import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.tinyescape.e2.Inventory;
import com.talvemex.tinyescape.e2.Renderer;

public class Entity {

    /**
     * Interaction handler; stays null unless other code assigns it.
     */
    public Logic logic;

    public String id;
    public float x;
    public float y;
    public boolean visible;

    public Entity() {
        this("", 0, 0, true);
    }

    public Entity(String id, float x, float y, boolean visible) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.visible = visible;
    }

    /**
     * Only keys present in the JSON overwrite fields, so constructor values remain as defaults;
     * "position" is read as [x, y], e.g. [12, 40] sets x=12 and y=40.
     */
    public void setData(JsonValue entity) {
        if (entity.has("id")) {
            this.id = entity.getString("id");
        }
        if (entity.has("visible")) {
            this.visible = entity.getBoolean("visible");
        }
        if (entity.has("position")) {
            float[] position = entity.get("position").asFloatArray();
            this.x = position[0];
            this.y = position[1];
        }
    }

    public float getWidth() {
        return 0;
    }

    public float getHeight() {
        return 0;
    }

    public float getAlpha() {
        return 1;
    }

    public void setAlpha(float alpha) {

    }

    public float getScale() {
        return 1;
    }

    public void setScale(float scale) {

    }

    public float getScaleY() {
        return 1;
    }

    public void setScaleY(float scaleY) {

    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void destroy() {

    }

    public void update(float delta) { }

    public void draw(Renderer renderer) { }

    /**
     * Every hook does nothing by default; a subclass overrides only the interactions it handles.
     */
    public static class Logic {

        public void look() { }
        public void use() { }
        public void item(Inventory.InventoryItem item) { }
    }
}
