/*
 * Starts the game on Android in immersive mode and hands it a Bridge for platform work. The
 * gallery permission check answers main at once when storage writing is already granted; otherwise
 * it asks the system, whose reply arrives in onRequestPermissionsResult under code GALLERY and is
 * forwarded to main. Saving writes the pixmap as a timestamped PNG to external storage, registers
 * it with the media scanner, then reports success to main.
 */
package com.talvemex.tinyescape.e2;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;

public class AndroidLauncher extends AndroidApplication {

	private Main main;

	/**
	 * Request code that pairs the permission request with its result callback.
	 */
	public static final int GALLERY = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
		config.useImmersiveMode = true;
		main = new Main();
		// Captured so the anonymous bridge can pass the activity as the Context.
		final AndroidLauncher launcher = this;
		Bridge bridge = new Bridge() {
			@Override
			public void checkGalleryPermission() {
				if (ContextCompat.checkSelfPermission(launcher,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					// Asynchronous: the answer comes later through onRequestPermissionsResult.
					ActivityCompat.requestPermissions(launcher,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							GALLERY);
				} else {
					main.onRequestGalleryResult(true);
				}
			}

			@Override
			public void saveImage(Pixmap pixmap) {
				// The episode number plus a timestamp to the second keeps file names unique unless
				// two saves fall within the same second.
				FileHandle file = Gdx.files.external("TinyEscape" + main.getData().getEpisodeNo() + "_"
						+ Util.prettyDate("dd-MM-yyyy_HH-mm-ss") + ".png");
				PixmapIO.writePNG(file, pixmap);
				// saveImage disposes the pixmap, so callers must not use it afterwards.
				pixmap.dispose();
				// Scanning adds the new file to the media store so gallery apps can list it.
				MediaScannerConnection.scanFile(launcher, new String[]{file.file().getAbsolutePath()}, null, null);
				main.onSaveImageResult(true);
			}

			@Override
			public void setSafeAreaInsets() {

			}
		};
		// The bridge is set before initialize starts main's lifecycle.
		main.setBridge(bridge);
		initialize(main, config);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == GALLERY) {
			// An empty result array, as when the request is interrupted, counts as a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				main.onRequestGalleryResult(true);
			} else {
				main.onRequestGalleryResult(false);
			}
		}
	}
}
