/*
 * Gives a sprite entity a set of named animations loaded from JSON and keeps one of them current.
 * setData loads the sprite fields through the parent, builds one Animation per entry of the
 * "animation" array, then starts "idle". Every setAnimation overload ends in setAnimation(id,
 * force), which stops the old animation before restarting the new one. Hiding the entity stops the
 * current animation.
 */
package com.talvemex.tinyescape.e2.entity;

import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.JsonValue;
import com.talvemex.tinyescape.e2.Animation;
import com.talvemex.tinyescape.e2.Util;

import java.util.HashMap;

public class AnimationEntity extends SpriteEntity {

    /**
     * Animation now playing; null when none was chosen or the requested id is not in the map.
     */
    private Animation animation;

    /**
     * Animations keyed by id; setData and the eight-argument setAnimation each build a new map, so
     * animations added earlier are dropped.
     */
    private HashMap<String, Animation> animations;

    public AnimationEntity() {
        this("", 0, 0, true, null, null);
    }

    public AnimationEntity(String id, float x, float y, boolean visible, String textureId, TextureAtlas atlas) {
        super(id, x, y, visible, textureId, atlas);
    }

    public void setData(JsonValue entity, TextureAtlas atlas, TweenManager tweens) {
        super.setData(entity, atlas);

        JsonValue animations = entity.get("animation");
        // The entity JSON must contain an "animation" entry, because its size is read here with no
        // check.
        this.animations = new HashMap<String, Animation>(animations.size);

        for (int i = 0; i < animations.size; i++) {
            this.addAnimation(atlas, tweens, animations.get(i));
        }
        // A loaded entity always starts on "idle"; if no entry has that name, nothing plays.
        this.setAnimation("idle");
    }

    public void addAnimation(TextureAtlas atlas, TweenManager tweens, JsonValue jval) {
        // Keyed by the JSON entry's name, so two entries with the same name keep only the last;
        // the map must already exist, which setData or the eight-argument setAnimation ensures.
        this.animations.put(jval.name, new Animation(this, atlas, tweens, jval));
    }

    public void setAnimation(String id, TextureAtlas atlas, TweenManager tweens, String[] frames, float[] delays, float[] random, boolean loop, JsonValue next) {
        animations = new HashMap<String, Animation>(1);
        animations.put(id, new Animation(id, this, atlas, tweens, frames, delays, random, loop, next));
        // Forced so it restarts even when this id was already current, since the map now holds a
        // new Animation object.
        this.setAnimation(id, true);
    }

    public void setAnimation(JsonValue animations) {
        if (animations.isString()) {
            this.setAnimation(animations.asString());
        } else {
            String[] list = animations.asStringArray();
            // A string array selects one of its ids at random through Util.randomInt.
            this.setAnimation(list[Util.randomInt(0, list.length - 1)]);
        }
    }

    public void setAnimation(String id) {
        this.setAnimation(id, false);
    }

    public void setAnimation(String id, boolean force) {
        if (this.animation != null) {
            // Without force, asking for the animation already running returns early so it keeps
            // playing rather than restarting.
            if (force || !this.animation.id.equals(id)) {
                this.animation.stop();
            } else {
                return;
            }
        }

        // An unknown id leaves animation null, with the previous one already stopped.
        this.animation = this.animations.get(id);
        if (this.animation != null) {
            this.animation.restart();
        }
    }

    public void endAnimation() {
        if (this.animation != null) {
            this.animation.end();
        }
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Showing the entity again does not restart the animation; setAnimation(id) would return
        // early for the same id, so setAnimation(id, true) is needed.
        if (! visible && this.animation != null) {
            this.animation.stop();
        }
    }
}
