package com.valvobex.general;

import android.content.Context;

import com.valvobex.scringolib.R;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Looks the SDK's resources up by name, "type/name", in the resource-id tables
 * com.valvobex.scringolib.R$id, R$layout, R$string, ...
 */
public class ValvobexResources {

	public static ValvobexResources instance = new ValvobexResources();

	private static final String[] TYPES = { "id", "layout", "string", "drawable", "color", "anim", "dimen", "raw", "style" };

	/**
	 * "type/name" to id, filled from the tables on first use.
	 */
	private static Map<String, Integer> resourceIds = null;
	private static Context context;

	private ValvobexResources() {
	}

	/**
	 * synchronized, so concurrent first calls build the map only once.
	 */
	private static synchronized Map<String, Integer> getResourceIds() {
		if (resourceIds == null) {
			Map<String, Integer> ids = new HashMap<String, Integer>();
			for (String type : TYPES) {
				try {
					// The tables are nested classes of R, named like R$layout; a type with no
					// table is skipped.
					Class<?> table = Class.forName(R.class.getName() + "$" + type);
					for (Field field : table.getFields()) {
						// Only static int fields are resource ids; int[] fields are left out.
						if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class) {
							ids.put(type + "/" + field.getName(), field.getInt(null));
						}
					}
				} catch (ClassNotFoundException e) {
					// no table of this type
				} catch (IllegalAccessException e) {
					// fields are public
				}
			}
			// Published only when complete, so no caller ever sees a half-filled map.
			resourceIds = ids;
		}
		return resourceIds;
	}

	/**
	 * Keeps the application context for getResource and reads the tables.
	 */
	public void initResourceIds(Context context) {
		// The application context is kept because it outlives the activity or service passed in.
		ValvobexResources.context = context.getApplicationContext();
		getResourceIds();
	}

	/**
	 * The id that the tables give "type/name", or 0 when they hold no such name.
	 */
	public static int getResourceId(String name) {
		Integer id = getResourceIds().get(name);
		return id != null ? id.intValue() : 0;
	}

	/**
	 * The text of the string resource with this name; needs initResourceIds to have run.
	 */
	public static String getResource(String name) {
		// An unknown name gives id 0, which getString rejects with Resources.NotFoundException.
		return context.getString(getResourceId("string/" + name));
	}
}
