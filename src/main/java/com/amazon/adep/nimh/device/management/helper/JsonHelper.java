package com.amazon.adep.nimh.device.management.helper;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** JsonHelper provides helper functions for working with JSON files. */
public final class JsonHelper {
  private static final String TAG = LogHelper.getTag(JsonHelper.class);

  private JsonHelper() {}

  /**
   * readJsonFile reads a JSON file, located in the assets directory and return the resulting JSONObject instance.
   * @param assetManager AssetManager for reading assets files
   * @param fileName JSON file name
   * @return JSON object that holds all of the data from JSON file.
   */
  public static JSONObject readJsonFile(AssetManager assetManager, String fileName) {

    // Lines are joined without separators. JSON treats line breaks between tokens as whitespace,
    // so the parse is unaffected.
    try (InputStreamReader inputStreamReader = new InputStreamReader(assetManager.open(fileName), StandardCharsets.UTF_8);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
      StringBuilder stringBuilder = new StringBuilder();
      String line;
      while((line = bufferedReader.readLine()) != null) {
        stringBuilder.append(line);
      }
      return new JSONObject(stringBuilder.toString());
    } catch (IOException | JSONException e) {
      Log.wtf(TAG, "Exception occurred while reading file " + fileName);
      // A missing or malformed file yields an empty object, not null. Callers cannot tell a
      // failure from an empty file except through this log line.
      return new JSONObject();
    }
  }
}
