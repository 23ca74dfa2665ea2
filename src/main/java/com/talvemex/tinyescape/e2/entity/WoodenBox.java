/*
 * Runs a 4x4 wooden-box puzzle in which each of sixteen blocks shows one of four labels from
 * LABELS, and a tap turns the tapped block to its next label with a half-second tween animation.
 * WoodenBox holds the atlas, Data, tween manager and one shared end-of-animation callback. The
 * inner Block class keeps each cell's sprites, position, bounds and animating flag. draw applies
 * the box transform and then draws the background and every block at the box alpha. hitButton maps
 * a tap to a block, turns it and records its button in Data's history, while rotateBlock turns a
 * block instantly without recording anything.
 */
package com.talvemex.tinyescape.e2.entity;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Rectangle;
import com.talvemex.tinyescape.e2.Data;
import com.talvemex.tinyescape.e2.Renderer;
import com.talvemex.tinyescape.e2.Tweener.SpriteTweener;

public class WoodenBox extends Entity {

    private TextureAtlas atlas;
    private Data data;
    private TweenManager tweens;

    /**
     * A single callback serves every block: it reads the Block from the finished tween's user data
     * and clears that block's animating flag.
     */
    private TweenCallback blockAnimationEnd;

    private Block blocks[];

    private Sprite background;

    private float alpha, scale;

    /**
     * LABEL tints every label sprite, while LIGHT and DARK tint the two flash overlays drawn over
     * a turning block.
     */
    static final Color LABEL =  Color.valueOf("#2d2316");
    static final Color LIGHT =  Color.valueOf("#c9b9a2");
    static final Color DARK =  Color.valueOf("#675b49");

    /**
     * Each row belongs to the block with the same index (row i*4+j), and its four columns are that
     * block's labels in turn order, starting from column 0.
     */
    static final String LABELS[][] = {
        {"block_cross", "block_arrow_right", "block_3", "block_arrow_up"},
        {"block_3", "block_cross", "block_arrow_up", "block_arrow_right"},
        {"block_arrow_up", "block_cross", "block_arrow_left", "block_1"},
        {"block_9", "block_arrow_up", "block_cross", "block_arrow_left"},
        {"block_arrow_down", "block_2", "block_cross", "block_arrow_right"},
        {"block_4", "block_cross", "block_arrow_down", "block_arrow_up"},
        {"block_cross", "block_arrow_left", "block_arrow_up", "block_8"},
        {"block_cross", "block_arrow_up", "block_5", "block_arrow_left"},
        {"block_0", "block_arrow_up", "block_cross", "block_arrow_down"},
        {"block_6", "block_cross", "block_arrow_right", "block_arrow_up"},
        {"block_arrow_up", "block_arrow_left", "block_9", "block_cross"},
        {"block_arrow_down", "block_2", "block_arrow_up", "block_cross"},
        {"block_arrow_down", "block_arrow_right", "block_cross", "block_4"},
        {"block_7", "block_arrow_left", "block_arrow_right", "block_cross"},
        {"block_cross", "block_arrow_left", "block_7", "block_arrow_down"},
        {"block_5", "block_cross", "block_arrow_left", "block_arrow_down"}
    };

    public WoodenBox(TextureAtlas atlas, Data data, TweenManager tweens){
        this.atlas = atlas;
        this.data = data;
        this.tweens = tweens;

        this.blockAnimationEnd = new TweenCallback() {
            @Override
            public void onEvent(int type, BaseTween<?> source) {
                ((Block)source.getUserData()).animating = false;
            }
        };

        this.blocks = new Block[16];

        this.background = atlas.createSprite("woodenbox_bg");
        this.background.setPosition(0,0);

        // Cells sit on a 22-unit pitch with a 7-unit margin, so i=1 and j=2 gives index 6 at x=51
        // and y=29.
        for(int i=0;i<4;i++){
            for(int j=0;j<4;j++){
                int index = i*4+j;
                blocks[index] = new Block(index, j*22+7, i*22+7);
            }
        }

        // Buttons follow block index, so block n reports BLOCK_(n+1) to the history.
        blocks[0].button = Data.BUTTON.BLOCK_1;
        blocks[1].button = Data.BUTTON.BLOCK_2;
        blocks[2].button = Data.BUTTON.BLOCK_3;
        blocks[3].button = Data.BUTTON.BLOCK_4;

        blocks[4].button = Data.BUTTON.BLOCK_5;
        blocks[5].button = Data.BUTTON.BLOCK_6;
        blocks[6].button = Data.BUTTON.BLOCK_7;
        blocks[7].button = Data.BUTTON.BLOCK_8;

        blocks[8].button = Data.BUTTON.BLOCK_9;
        blocks[9].button = Data.BUTTON.BLOCK_10;
        blocks[10].button = Data.BUTTON.BLOCK_11;
        blocks[11].button = Data.BUTTON.BLOCK_12;

        blocks[12].button = Data.BUTTON.BLOCK_13;
        blocks[13].button = Data.BUTTON.BLOCK_14;
        blocks[14].button = Data.BUTTON.BLOCK_15;
        blocks[15].button = Data.BUTTON.BLOCK_16;

        this.alpha = 1f;
        this.scale = 1f;
        // The box starts hidden, and draw returns at once until visible is set to true.
        this.visible = false;
    }

    @Override
    public void draw(Renderer renderer){
        if(!visible) return;

        SpriteBatch batch = renderer.batch;

        // Scale is given for both axes, together with half of the background's width and height.
        renderer.beginTransform(x, y, 0, scale, scale, 0.5f*getWidth(), 0.5f*getHeight());

        background.draw(batch, alpha);

        for(Block block : blocks)
            block.draw(batch);

        renderer.endTransform();
    }

    /**
     * Returns true whenever the tap lands on a block, even one that is still turning. Returns
     * false only if the tap misses every block. Only the box position is subtracted, not the
     * scale, so bounds are tested in unscaled box-local space.
     */
    public boolean hitButton(float x, float y){
        x = x - this.x;
        y = y - this.y;

        for(Block block : blocks){
            if(block.bounds.contains(x, y)){
                // A block still turning drops the tap, so it is not recorded either.
                if(block.animating) return true;
                block.rotate(true);

                data.addHistory(block.button);

                return true;
            }
        }

        return false;
    }

    /**
     * Turns the block without animation or history. The index must be 0 to 15, and a block that is
     * mid-animation is left unchanged.
     */
    public void rotateBlock(int index){
        blocks[index].rotate(false);
    }

    @Override
    public float getWidth() {
        return background.getWidth();
    }

    @Override
    public float getHeight() {
        return background.getHeight();
    }

    @Override
    public float getAlpha() {
        return alpha;
    }

    @Override
    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    @Override
    public float getScale() {
        return scale;
    }

    @Override
    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Only stops running tweens on each block's sprites. The sprites come from the atlas, and the
     * atlas is not released here.
     */
    public void dispose(){
        for(Block block : blocks)
            block.dispose();
    }

    /**
     * One cell of the grid. Its coordinates are box-local, so bounds match the shifted tap
     * position in hitButton.
     */
    private class Block{
        public Data.BUTTON button;
        public int index;
        public float x,y;
        public Rectangle bounds;
        /**
         * Set by rotate(true) and cleared by blockAnimationEnd 0.5 s later. While it is set, taps
         * on this block are dropped and rotate does nothing.
         */
        private boolean animating = false;

        private Sprite bg;

        private Sprite label1;
        private Sprite label2;
        private Sprite label3;
        private Sprite label4;
        /**
         * The label currently shown. Once the block is at rest, it is the only label with nonzero
         * alpha.
         */
        private Sprite currLabel;

        private Sprite light;
        private Sprite dark;

        public Block(int index, float x, float y){
            this.index = index;
            this.x = x;
            this.y = y;

            this.bg = atlas.createSprite("woodenbox_block");

            // Only label1 keeps full alpha, so each block first shows column 0 of its LABELS row.
            this.label1 = atlas.createSprite(LABELS[index][0]);
            this.label1.setColor(LABEL);

            this.label2 = atlas.createSprite(LABELS[index][1]);
            this.label2.setColor(LABEL);
            this.label2.setAlpha(0f);

            this.label3 = atlas.createSprite(LABELS[index][2]);
            this.label3.setColor(LABEL);
            this.label3.setAlpha(0f);

            this.label4 = atlas.createSprite(LABELS[index][3]);
            this.label4.setColor(LABEL);
            this.label4.setAlpha(0f);

            this.currLabel = label1;

            this.light = atlas.createSprite("solid");
            this.light.setColor(LIGHT);
            this.light.setAlpha(0f);
            // The light strip is 18 wide and offset by 1, so it sits inside the cell. The dark
            // overlay covers the full 20x20 cell.
            this.light.setSize(18,20);
            this.light.setPosition(1+x,y);

            this.dark = atlas.createSprite("solid");
            this.dark.setColor(DARK);
            this.dark.setAlpha(0f);
            this.dark.setSize(20,20);
            this.dark.setPosition(x,y);

            this.bg.setPosition(x,y);
            // Centres each label in the 20-unit cell. For example, a 12-wide label lands at x+4.
            this.label1.setPosition(x + (20 - label1.getWidth()) * 0.5f, y + (20 - label1.getHeight()) * 0.5f);
            this.label2.setPosition(x + (20 - label2.getWidth()) * 0.5f, y + (20 - label2.getHeight()) * 0.5f);
            this.label3.setPosition(x + (20 - label3.getWidth()) * 0.5f, y + (20 - label3.getHeight()) * 0.5f);
            this.label4.setPosition(x + (20 - label4.getWidth()) * 0.5f, y + (20 - label4.getHeight()) * 0.5f);

            // Taken from the bg sprite after it has been positioned, so the bounds are its 20-unit
            // cell in box coordinates.
            this.bounds = bg.getBoundingRectangle();
        }

        public void rotate(boolean animate){
            // Ignored while a turn is running, for both animated and instant calls.
            if(animating) return;

            if(animate){
                animating = true;

                // The light starts at the top edge with zero height, then grows to full height
                // while sliding down to y. Its alpha rises over 0.125 s and falls over the next
                // 0.125 s, so the flash is gone at 0.25 s while the scale and slide run to 0.5 s.
                light.setPosition(x + 1, y + 20);
                light.setScale(1f, 0f);
                light.setAlpha(0f);

                Tween.to(light, SpriteTweener.SCALE_Y, 0.5f).target(1f).start(tweens);
                Tween.to(light, SpriteTweener.Y, 0.5f).target(y).start(tweens);
                Tween.to(light, SpriteTweener.ALPHA, 0.125f).target(1f).start(tweens);
                Tween.to(light, SpriteTweener.ALPHA, 0.125f).target(0f).delay(0.125f).start(tweens);

                // The dark overlay fades in to full alpha while its height shrinks to zero over
                // the same 0.5 s.
                dark.setPosition(x, y);
                dark.setScale(1f, 1f);
                dark.setAlpha(0f);
                Tween.to(dark, SpriteTweener.SCALE_Y, 0.5f).target(0f).start(tweens);
                Tween.to(dark, SpriteTweener.ALPHA, 0.5f).target(1f).start(tweens);

                Sprite next;

                // The labels cycle 1, 2, 3, 4 and back to 1, so four turns bring a block back to
                // its starting label.
                if(currLabel == label1) next = label2;
                else if(currLabel == label2) next = label3;
                else if(currLabel == label3) next = label4;
                else next = label1;

                // The outgoing label squashes flat, drops to half its height below the cell
                // bottom, and fades out.
                Tween.to(currLabel, SpriteTweener.SCALE_Y, 0.5f).target(0f).start(tweens);
                Tween.to(currLabel, SpriteTweener.Y, 0.5f).target(y - currLabel.getHeight() * 0.5f).start(tweens);
                Tween.to(currLabel, SpriteTweener.ALPHA, 0.5f).target(0f).start(tweens);

                next.setScale(1f, 0f);
                // The incoming label starts flat near the cell top, at y+20 minus 0.4 of its
                // height, and then grows, slides to the centred position and fades in.
                next.setPosition(x + (20 - next.getWidth()) * 0.5f, y + 20 - next.getHeight() * 0.4f);
                next.setAlpha(0f);

                Tween.to(next, SpriteTweener.SCALE_Y, 0.5f).target(1f).start(tweens);
                Tween.to(next, SpriteTweener.Y, 0.5f).target(y + (20 - next.getHeight()) * 0.5f).start(tweens);
                Tween.to(next, SpriteTweener.ALPHA, 0.5f).target(1f).start(tweens);

                // currLabel changes at once, before the tweens finish, so a later instant turn
                // continues from the new label.
                currLabel = next;

                // The callback fires after 0.5 s, the longest tween here. It gets this block as
                // user data, so the shared callback can find which block to unlock.
                Tween.call(blockAnimationEnd).setUserData(this).delay(0.5f).start(tweens);
            }else{
                Sprite next;

                if(currLabel == label1) next = label2;
                else if(currLabel == label2) next = label3;
                else if(currLabel == label3) next = label4;
                else next = label1;

                // The instant turn hides the old label and shows the next one centred at full
                // size. The light and dark overlays are not touched.
                currLabel.setScale(1f, 0f);
                currLabel.setAlpha(0f);

                next.setScale(1f, 1f);
                next.setAlpha(1f);
                next.setPosition(x + (20 - next.getWidth()) * 0.5f, y + (20 - next.getHeight()) * 0.5f);

                currLabel = next;
            }
        }

        public void draw(SpriteBatch batch){
            // Each sprite's own alpha is multiplied by the box alpha. Sprites at zero alpha are
            // skipped, so hidden labels and finished flashes are not drawn.
            bg.draw(batch, alpha);

            if(label1.getColor().a > 0)     label1.draw(batch, alpha);
            if(label2.getColor().a > 0)     label2.draw(batch, alpha);
            if(label3.getColor().a > 0)     label3.draw(batch, alpha);
            if(label4.getColor().a > 0)     label4.draw(batch, alpha);

            if(light.getColor().a > 0)      light.draw(batch, alpha);
            if(dark.getColor().a > 0)       dark.draw(batch, alpha);
        }

        public void dispose(){
            // Stops any running tweens on the overlay and label sprites.
            tweens.killTarget(light);
            tweens.killTarget(dark);
            tweens.killTarget(label1);
            tweens.killTarget(label2);
            tweens.killTarget(label3);
            tweens.killTarget(label4);
        }
    }
}
