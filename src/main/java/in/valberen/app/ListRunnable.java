package in.valberen.app;

import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;

/**
 * Both branches pass the same layout, text, array and page; kind only chooses listParties for 0
 * or listItems for any other value.
 */
public final class ListRunnable implements Runnable{
	public final int kind;
	public final LinearLayout layout;
	public final EditText text;
	public final JSONArray array;
	public final Adm.ListPage listPage;

	public ListRunnable(LinearLayout layout, EditText text, JSONArray array, Adm.ListPage listPage, int kind) {
		this.kind = kind;
		this.layout = layout;
		this.text = text;
		this.array = array;
		this.listPage = listPage;
	}
	@Override
	public final void run() {
		switch (kind) {
			case 0: {
				Adm.listParties(layout, text, array, listPage);
				return;
			}
			default: {
				Adm.listItems(layout, text, array, listPage);
				return;
			}
		}
	}

}
