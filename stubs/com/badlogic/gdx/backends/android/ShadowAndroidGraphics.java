// Stand-in for the phone's GPU, which this machine lacks: under Robolectric, libGDX's probe for
// GLES 2.0 fails in EGLImpl (UnsatisfiedLinkError). This Robolectric shadow answers that the
// device has GLES 2.0, so AndroidApplication.initialize completes.
package com.badlogic.gdx.backends.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AndroidGraphics.class)
public class ShadowAndroidGraphics {
	@Implementation
	protected boolean checkGL20() {
		return true;
	}
}
