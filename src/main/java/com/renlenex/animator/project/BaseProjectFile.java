/*
 * Keeps one animation project on disk under projectPath. The folder holds a meta.json with type,
 * version, title, preview, base projects, authors and two free-form maps, an animator folder of
 * JSON animation files, a res folder of images and thumbnails, and a preview folder. A project is
 * made through create, which either loads meta.json from an existing folder or empties a folder
 * for a new typed project. save writes the current fields back to meta.json under the same keys
 * that load reads. Image helpers name resources from the current time, and mutators such as
 * setMainPreview, move and copyToResources set the shared ProjectManager modified flag.
 */
package com.renlenex.animator.project;

import android.graphics.Bitmap;

import com.renlenex.animator.util.AppUtils;

import com.google.gson.Gson;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseProjectFile implements Serializable {

	public static final String RESOURCE_DIRECTORY = "res";
	public static final String CONTENT_DIRECTORY = "animator";
	public static final String[] TEXT_FILES = { "txt", "json", "xml" };
	public static final String PREVIEW_RELATIVE_PATH = "preview";
	public static final String RESOURCE_PREFIX = "pics";
	public static final String THUMBS_PREFIX = "thumb";

	private String type;
	private int version;
	/**
	 * Indexed by version number in getBaseProject, and saved under the "base-projects" key.
	 */
	public ArrayList<String> baseProjects;
	private ArrayList<String> authors;

	/**
	 * Free-form map saved and reloaded as "project-info"; load parses it again from JSON into
	 * nested maps and lists.
	 */
	private HashMap<String, Object> projectInfo;

	/**
	 * Free-form map saved and reloaded as "project-data", converted the same way by jsonToMap.
	 */
	public HashMap<String, Object> projectData;

	public String title = "";

	/**
	 * Root folder of the project. Every other path is built by appending "/" and a sub-path, so a
	 * trailing slash here would double it.
	 */
	public String projectPath;
	/**
	 * Preview image path as given to setMainPreview; it is written to meta.json only when
	 * non-null.
	 */
	public String preview;

	/**
	 * Starts with empty collections so getMetaData and save work before any load.
	 */
	public BaseProjectFile() {
		baseProjects = new ArrayList<String>();
		authors = new ArrayList<String>();
		projectInfo = new HashMap<String, Object>();
		projectData = new HashMap<String, Object>();
	}

	/**
	 * Returns a project filled from meta.json in projectPath; if that file cannot be read, the
	 * object keeps its empty defaults with type "unknown".
	 */
	public static BaseProjectFile create(String projectPath) {
		BaseProjectFile project = new BaseProjectFile();
		project.init(projectPath);
		return project;
	}
	
	/**
	 * Returns a fresh project of the given type at projectPath, with the folder created and
	 * emptied; nothing is written until save.
	 */
	public static BaseProjectFile create(String projectPath, String type) {
		BaseProjectFile project = new BaseProjectFile();
		project.init(projectPath, type);
		return project;
	}

	/*
	 * Init with existing projectPath
	 */
	public void init (String projectPath) {
		this.projectPath = projectPath;
		// Placeholder type that stays only when load finds no readable meta.json.
		this.type = "unknown";
		load();
	}

	/*
	 * Init a new project at projectPath with the given type
	 */
	public void init (String projectPath, String type) {
		this.type = type;
		this.version = 1;

		// The folder is created first, so the exists check below is true whenever mkdirs succeeded
		// or the folder was already there, and any earlier content is cleared.
		createDirIfNotExists(projectPath);
		File potentialProject = new File(projectPath);
		if (potentialProject.exists()) {
			AppUtils.clearFolder(potentialProject);
		}

		this.projectPath = projectPath;
	}
	
	/**
	 * Moves the whole project folder and repoints projectPath; if the folder is not on disk yet,
	 * only the path changes. On an IOException the path stays as it was and false is returned.
	 */
	private boolean move(String newPath) {
		File project = new File(projectPath);
		if (project.exists()) {
			File dest = new File(newPath);

			try {
				AppUtils.move(project, dest);
				projectPath = newPath;
				ProjectManager.getInstance().modified = true;
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}

			return false;
		} else {
			projectPath = newPath;
			ProjectManager.getInstance().modified = true;
			return true;
		}
	}

	/**
	 * Returns true when the folder already exists, otherwise the result of mkdirs, which also
	 * creates missing parents.
	 */
	public static boolean createDirIfNotExists(String path) {
		File dirFile = new File(path);

		if (!dirFile.exists()) {
			return dirFile.mkdirs();
		}

		return true;
	}

	/**
	 * Parses value.toString() as a JSON object and writes it to animator/filePath. The result
	 * turns false only on a write error; a value that does not parse is logged and skips the write
	 * without changing the result.
	 */
	public boolean writeProjectFile(String filePath, Object value) {
		createDirIfNotExists(projectPath + "/" + CONTENT_DIRECTORY);

		boolean success = true;

		try {
			try {
				JSONObject object = JSONObjectInstrumentation.init(value.toString());
				serializeJsonObject(object, projectPath + "/" + CONTENT_DIRECTORY + "/" + filePath);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		}

		return success;
	}

	/**
	 * Reads animator/filePath and rebuilds it as a map with "speed" and a "layers" list of
	 * per-layer maps. Any missing required key or parse error makes the whole result null, so
	 * callers must check for null.
	 */
	public Object readProjectFile(String filePath) {
		HashMap<String, Object> animationData = new HashMap<String, Object>();
		ArrayList<Object> layers = new ArrayList<Object>();

		HashMap<String, Object> layer;

		try {
			JSONObject object = JSONObjectInstrumentation.init(AppUtils.readText(projectPath + "/" + CONTENT_DIRECTORY, filePath));
			animationData.put("speed", object.getString("speed"));
			JSONArray layersArray = object.getJSONArray("layers");
			for (int i = 0; i < layersArray.length(); i++) {
				layer = new HashMap<String, Object>();

				JSONObject layerJson = layersArray.getJSONObject(i);
				layer.put("autoReverse", layerJson.getBoolean("autoReverse"));
				layer.put("duration", layerJson.getInt("duration"));
				layer.put("imagePaths", AppUtils.toStringList(layerJson.getJSONArray("imagePaths")));
				layer.put("scale", layerJson.getInt("scale"));
				layer.put("start", layerJson.getInt("start"));

				// Position, size, opacity and rotation are read as a group, keyed on width being
				// present; if width exists, the other five keys must exist too or the read fails.
				if (layerJson.has("width")) {
					layer.put("width", layerJson.getInt("width"));
					layer.put("height", layerJson.getInt("height"));
					layer.put("x", layerJson.getInt("x"));
					layer.put("y", layerJson.getInt("y"));

					float opacity = (float)layerJson.getDouble("opacity");

					// Version 0 files may hold opacity outside (0, 1], and such values become
					// fully opaque: 0 or 1.5 turn into 1, while 0.4 is kept.
					if (version == 0) {
						if (opacity <= 0 || opacity > 1) {
							opacity = 1f;
						}
					}

					layer.put("opacity", opacity);
					layer.put("rotation", layerJson.getInt("rotation"));
				}
				
				if (layerJson.has("thumbPaths")) 
					layer.put("thumbPaths", AppUtils.toStringList(layerJson.getJSONArray("thumbPaths")));
				layers.add(layer);
				
				if (object.has("watermarkName")) 
					animationData.put("watermarkName", object.getString("watermarkName"));
				if (object.has("watermarkColor")) 
					animationData.put("watermarkColor", object.getString("watermarkColor"));
			}
			
			// The upgrade happens only in memory; meta.json keeps version 0 until save runs.
			if (version == 0) version = 1;
			animationData.put("layers", layers);
		} catch (Exception e) {
			e.printStackTrace();
			animationData = null;
		}

		return animationData;
	}

	/**
	 * Returns false if the file does not exist or cannot be deleted.
	 */
	public boolean removeProjectFile(String filePath) {
		return new File(projectPath + "/" + CONTENT_DIRECTORY + "/" + filePath).delete();
	}

	/**
	 * Stores the path only; no image is copied.
	 */
	public void setMainPreview(String imagePath) {
		this.preview = imagePath;
		ProjectManager.getInstance().modified = true;
	}

	@SuppressWarnings("unused")
	private boolean copyAsMainPreview(String sourceFilePath) {
		return false;
	}

	@SuppressWarnings("unused")
	private boolean setMainPreviewData(FileInputStream inputStream, String sourceFilePath) {
		return false;
	}

	/**
	 * Writes the bitmap as a PNG named pics-<millis>.png in res and returns whatever
	 * AppUtils.compressToFile reports.
	 */
	public String copyToResources(Bitmap bitmap) {
		createDirIfNotExists(projectPath + "/" + RESOURCE_DIRECTORY);
		String result = AppUtils.compressToFile(bitmap, Bitmap.CompressFormat.PNG, generateResourceID(".png"), projectPath + "/" + RESOURCE_DIRECTORY);
		ProjectManager.getInstance().modified = true;
		return result;
	}

	/**
	 * Copies a file into res as pics-<millis>.png and returns its absolute path. A copy error is
	 * only logged, so the path comes back either way.
	 */
	public String copyToResources(String sourceFilePath) {
		createDirIfNotExists(projectPath + "/" + RESOURCE_DIRECTORY);
		final String bitmapName = "res/" + generateResourceID(".png");
		String atPath = projectPath + "/" + bitmapName;
		final File dest = new File(atPath);
		File source = new File(sourceFilePath);
		try {
			AppUtils.copyFile(source, dest);
		} catch (IOException e) {
			e.printStackTrace();
		}
		ProjectManager.getInstance().modified = true;
		return atPath;
	}

	/**
	 * Writes the bitmap with AppUtils.writeBuffer to res under a pics-<millis> name with no
	 * extension and returns the full path. Unlike copyToResources, it leaves the modified flag
	 * untouched.
	 */
	public String saveImageAsBuffer(Bitmap bitmap) {
		createDirIfNotExists(projectPath + "/" + RESOURCE_DIRECTORY);
		final String imageName = generateResourceID();
		AppUtils.writeBuffer(bitmap, projectPath + "/" + RESOURCE_DIRECTORY + "/" + imageName);
		return projectPath + "/" + RESOURCE_DIRECTORY + "/" + imageName;
	}
	
	/**
	 * Writes a PNG thumbnail named thumb-<millis> in res and returns its full path, which
	 * updateThumb takes back later.
	 */
	public String saveThumb(Bitmap bitmap) {
		final String resourcePath = projectPath + "/" + RESOURCE_DIRECTORY;
		createDirIfNotExists(resourcePath);
		final String thumbName = generateThumbID();
		AppUtils.compressToFile(resourcePath, thumbName, bitmap, Bitmap.CompressFormat.PNG);
		
		return projectPath + "/" + RESOURCE_DIRECTORY + "/" + thumbName;
	}
	
	public void updateThumb(Bitmap bitmap, String path) {
		final String resourcePath = projectPath + "/" + RESOURCE_DIRECTORY;
		createDirIfNotExists(resourcePath);
		
		// Takes the name after "res/" so the same file is overwritten; for example
		// ".../proj/res/thumb-42" gives "thumb-42". A path without "res/" makes the index throw.
		AppUtils.compressToFile(resourcePath, path.split("res/")[1], bitmap, Bitmap.CompressFormat.PNG);
	}

	/**
	 * Returns the res folder itself, creating it if needed; no new name is generated.
	 */
	public String generateTempResourcePath() {
		createDirIfNotExists(projectPath + "/" + RESOURCE_DIRECTORY);
		return projectPath + "/" + RESOURCE_DIRECTORY;
	}

	/**
	 * Creates the preview folder under projectPath but returns the relative "preview", which
	 * callers must resolve against projectPath.
	 */
	public String generateTempPreviewPath() {
		createDirIfNotExists(projectPath + "/" + PREVIEW_RELATIVE_PATH);
		return PREVIEW_RELATIVE_PATH;
	}

	/**
	 * A name is the prefix, a dash, the current epoch milliseconds and the extension, so a call at
	 * millis 123 with ".png" gives "pics-123.png".
	 */
	private String generateResourceID(String extension) {
		return RESOURCE_PREFIX + "-" + System.currentTimeMillis() + extension;
	}
	
	public String generateResourceID() {
		return RESOURCE_PREFIX + "-" + System.currentTimeMillis();
	}

	public String generateThumbID() {
		return THUMBS_PREFIX + "-" + System.currentTimeMillis();
	}

	@SuppressWarnings("unused")
	private void clean() {
	}

	@SuppressWarnings("unused")
	private ArrayList<String> clean(ArrayList<String> resources) {
		return null;
	}

	@SuppressWarnings("unused")
	private ArrayList<String> filterResources(ArrayList<String> items) {
		return null;
	}

	/**
	 * Treats JSONObject.NULL as absent and returns an empty map; anything else is converted
	 * through toMap.
	 */
	public static HashMap<String, Object> jsonToMap(JSONObject json) throws JSONException {
		HashMap<String, Object> retMap = new HashMap<String, Object>();

		if(json != JSONObject.NULL) {
			retMap = toMap(json);
		}
		return retMap;
	}

	/**
	 * Recursively turns nested JSONObjects into HashMaps and JSONArrays into lists via toList;
	 * other values are stored as org.json returned them.
	 */
	public static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();

		Iterator<String> keysItr = object.keys();
		while(keysItr.hasNext()) {
			String key = keysItr.next();
			Object value = object.get(key);

			if(value instanceof JSONArray) {
				value = toList((JSONArray) value);
			}

			else if(value instanceof JSONObject) {
				value = toMap((JSONObject) value);
			}
			map.put(key, value);
		}
		return map;
	}

	/**
	 * Works like toMap but for arrays, keeping element order.
	 */
	public static List<Object> toList(JSONArray array) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for(int i = 0; i < array.length(); i++) {
			Object value = array.get(i);
			if(value instanceof JSONArray) {
				value = toList((JSONArray) value);
			}

			else if(value instanceof JSONObject) {
				value = toMap((JSONObject) value);
			}
			list.add(value);
		}
		return list;
	}

	public String getResourceDirectory() {
		return this.projectPath + "/" + BaseProjectFile.RESOURCE_DIRECTORY;
	}
	
	/**
	 * Returns the last path segment, so "/data/projects/walk" gives "walk"; with no slash,
	 * lastIndexOf is -1 and the whole path is returned.
	 */
	public String getProjectRealName() {
		return this.projectPath == null ? null : this.projectPath.substring(this.projectPath.lastIndexOf('/')+1);
	}

	/**
	 * Uses the argument as an index into baseProjects and returns null when it is out of range.
	 */
	public String getBaseProject(int version) {
		if (hasIndex(this.baseProjects, version)) {
			return this.baseProjects.get(version);
		} else {
			return null;
		}
	}

	public HashMap<String, Object> getProjectData() {
		return projectData;
	}



	/**
	 * Overwrites the target file with the compact JSON text. The writer is closed in finally even
	 * if the write fails, and an IOException goes to the caller.
	 */
	private void serializeJsonObject(JSONObject json, String path) throws IOException {
		String jsonString;
		if (json instanceof JSONObject) {
			jsonString = JSONObjectInstrumentation.toString(json);
		} else {
			jsonString = json.toString();
		}

		FileWriter file = new FileWriter(path);
		BufferedWriter writer = new BufferedWriter(file);
		try {
			writer.write(jsonString);
		} finally {
			writer.close();
		}
	}

	/**
	 * These keys are the ones load reads back, so renaming one breaks the round trip through
	 * meta.json.
	 */
	private HashMap<String, Object> getMetaData() {
		HashMap<String, Object> meta = new HashMap<String, Object>();
		meta.put("type", this.type);
		meta.put("version", this.version);
		meta.put("base-projects", this.baseProjects);
		meta.put("authors", this.authors);
		meta.put("project-info", this.projectInfo);
		meta.put("project-data", this.projectData);
		meta.put("title", this.title);
		if (preview != null)
			meta.put("preview", preview);

		return meta;
	}

	/*
	 * No compress for now
	 */
	public boolean compress(String sourceDir, String destination) {
		return false;
	}

	/*
	 * No decompress for now
	 */
	public boolean decompress(String sourcePath, String destinationWorkspace) {
		return false;
	}

	/**
	 * Key-value view over the animator folder, where each key is a file name inside it.
	 */
	public Object getProject(String key) {
		return readProjectFile(key);
	}

	/**
	 * A null value deletes the file rather than writing an empty one.
	 */
	public void setProject(String key, Object value) {
		if (value != null) {
			writeProjectFile(key, value);
		} else {
			removeProjectFile(key);
		}
	}

	private boolean hasIndex(ArrayList<?> array, int index) {
		return index >= 0 && index < array.size();
	}
	
	/**
	 * Reads projectPath/meta.json and returns false when AppUtils.readText gives null or the JSON
	 * does not parse, leaving the fields unchanged.
	 */
	public boolean load() {
		boolean loadSuccess = false;

		HashMap<String, Object> meta = new HashMap<String, Object>();

		try {
			String metaString = AppUtils.readText(projectPath, "meta.json");
			if (metaString != null) {
				JSONObject object = JSONObjectInstrumentation.init(metaString);

				// Add field to hash map
				if (object.has("type")) meta.put("type", object.getString("type"));
				if (object.has("version")) meta.put("version", object.getInt("version"));
				if (object.has("preview")) {
					meta.put("preview", object.get("preview"));
				}
				if (object.has("title")) meta.put("title", object.getString("title"));
				// getString hands back the nested array or object as JSON text, which is parsed
				// again before conversion.
				if (object.has("base-projects")) meta.put("base-projects", AppUtils.toStringList(JSONArrayInstrumentation.init(object.getString("base-projects"))));
				if (object.has("authors")) meta.put("authors", AppUtils.toStringList(JSONArrayInstrumentation.init(object.getString("authors"))));
				if (object.has("project-info")) meta.put("project-info", jsonToMap(JSONObjectInstrumentation.init(object.getString("project-info"))));
				if (object.has("project-data")) meta.put("project-data", jsonToMap(JSONObjectInstrumentation.init(object.getString("project-data"))));

				load(meta);
				loadSuccess = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return loadSuccess;
	}

	/**
	 * Each object field takes the map's entry, so a key absent from meta.json leaves that field
	 * null.
	 */
	private void load(HashMap<String, Object> meta) {
		this.type = (String) meta.get("type");
		this.version = (Integer) meta.get("version");
		this.baseProjects = (ArrayList<String>) meta.get("base-projects");
		this.authors = (ArrayList<String>) meta.get("authors");
		this.projectInfo = (HashMap<String, Object>) meta.get("project-info");
		this.projectData = (HashMap<String, Object>) meta.get("project-data");
		this.title = (String) meta.get("title");
		this.preview = (String) meta.get("preview");
	}

	/**
	 * Turns the metadata map into JSON with Gson, parses it again into a JSONObject and overwrites
	 * meta.json. Returns false if either the parse or the write fails.
	 */
	public boolean save() {

		HashMap<String, Object> metaData = getMetaData();

		Gson gson = new Gson();

		JSONObject json = null;
		try {
			json = JSONObjectInstrumentation.init(GsonInstrumentation.toJson(gson, metaData));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		boolean savingSuccess = false;

		if (json != null) {
			try {
				serializeJsonObject(json, projectPath + "/meta.json");
				savingSuccess = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return savingSuccess;
	}
}
