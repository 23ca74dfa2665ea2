/*
 * Platform services the game core calls: gallery permission, image saving, safe-area insets.
 */
package com.talvemex.tinyescape.e2;

import com.badlogic.gdx.graphics.Pixmap;

public interface Bridge {
    public void checkGalleryPermission();

    public void saveImage(Pixmap pixmap);

    public void setSafeAreaInsets();
}
