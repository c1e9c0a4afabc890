/*
 * Runnable that carries the state of a save, two JSON objects, a selector, a layout, a field map
 * and an array, and passes it unchanged to Adm.runSave when run.
 */
package in.valberen.app;

import android.widget.LinearLayout;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SaveRunnable implements Runnable{
	public final JSONObject object;
	public final Adm.Sel selector;
	public final JSONObject object1;
	public final LinearLayout layout;
	public final LinkedHashMap map;
	public final JSONArray array;

	public SaveRunnable(JSONObject object, Adm.Sel selector, JSONObject object1, LinearLayout layout, LinkedHashMap map, JSONArray array) {
		this.object = object;
		this.selector = selector;
		this.object1 = object1;
		this.layout = layout;
		this.map = map;
		this.array = array;
	}
	@Override
	public final void run() {
		// object and object1 share a type, so a swap in this argument order would compile and
		// reach runSave unnoticed.
		Adm.runSave(object, selector, object1, layout, map, array);
	}

}
