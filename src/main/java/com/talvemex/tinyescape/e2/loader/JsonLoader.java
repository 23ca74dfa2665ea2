/*
 * Loads a JSON file as a libGDX asset in two phases: loadAsync parses the file into the json field
 * off the render thread, then loadSync hands over that parsed tree and clears the field, so each
 * loadAsync must be followed by its loadSync.
 */
package com.talvemex.tinyescape.e2.loader;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

public class JsonLoader extends AsynchronousAssetLoader<JsonValue, JsonLoader.JsonParameter>{
	
	// Static class for wrapping loader parameters for JSON files.
	public static class JsonParameter extends AssetLoaderParameters<JsonValue> {}
	
	/**
	 * Holds the parsed tree between the two phases.
	 */
	JsonValue json;

	public JsonLoader (FileHandleResolver resolver) {
		super(resolver);
		
	}
	
	@Override
	public void loadAsync(AssetManager manager, String fileName, FileHandle file, JsonParameter parameter) {
		json = new JsonReader().parse(file);
	}

	@Override
	public JsonValue loadSync(AssetManager manager, String fileName, FileHandle file, JsonParameter parameter) {
		JsonValue json2 = json;
		// Cleared so the loader keeps no reference to a tree already handed to the AssetManager.
		json = null;
		return json2;
	}

	@Override
	public Array<AssetDescriptor> getDependencies(String fileName, FileHandle file, JsonParameter parameter) 
	{
		// Null tells the AssetManager there is nothing to load first.
		return null;
	}

}
