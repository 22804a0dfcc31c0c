package com.galdafen.requality.eclipse.core;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.TypedValue;
import com.galdafen.requality.eclipse.Activator;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Named settings of a tool (for example a document processor), kept per project. Values are held
 * as typed values, as document processors read them; the string values are saved in the project's
 * preferences under the settings name.
 */
public class ReqSettings {

	private String name;
	private TreeDB db = null;
	/**
	 * load and put store TypedValue objects; setMap may bring in other objects.
	 */
	private Map<String, Object> map = new HashMap<String, Object>();

	public ReqSettings(String name) {
		this.name = name;
	}

	/**
	 * Replaces the current values with the settings saved under name in the project of db.
	 */
	public void load(String name, TreeDB db) {
		this.name = name;
		this.db = db;
		// A new map, so a map handed out by getMap earlier is left as it was.
		map = new HashMap<String, Object>();
		Preferences node = getNode();
		// With no project for db, the settings start empty.
		if (node == null)
			return;
		try {
			for (String key : node.keys()) {
				// Every saved value comes back as a STRING typed value.
				map.put(key, new TypedValue(AttributeType.STRING, node.get(key, null)));
			}
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}

	public String getString(String key) {
		Object o = map.get(key);
		if (o instanceof TypedValue)
			o = ((TypedValue) o).getValue();
		return o == null ? null : o.toString();
	}

	public void put(String key, String value) {
		map.put(key, new TypedValue(AttributeType.STRING, value));
	}

	public Map<String, Object> getMap() {
		return map;
	}

	/**
	 * Replaces the values and saves them to the project the settings were loaded from.
	 */
	public void setMap(Map<String, Object> map) {
		// The map is copied, so later changes to the caller's map are not seen here.
		this.map = new HashMap<String, Object>(map);
		save();
	}

	private Preferences getNode() {
		IProject project = EclipseTracker.getTracker().getProject(db);
		if (project == null)
			return null;
		IEclipsePreferences prefs = new ProjectScope(project).getNode(Activator.PLUGIN_ID);
		return prefs.node(name);
	}

	private void save() {
		Preferences node = getNode();
		if (node == null)
			return;
		try {
			// Cleared first so that keys removed from the map are also removed from the
			// preferences.
			node.clear();
			for (Map.Entry<String, Object> en : map.entrySet()) {
				if (en.getValue() instanceof TypedValue) {
					TypedValue tv = (TypedValue) en.getValue();
					// Only STRING typed values that are not null are saved, so other entries are
					// absent after the next load.
					if (tv.getType() == AttributeType.STRING && tv.getValue() != null)
						node.put(en.getKey(), tv.getValue().toString());
				}
			}
			// flush writes the changed preferences to the project's store.
			node.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}
}
