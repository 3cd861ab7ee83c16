/*
 * An ArrayAdapter over string-keyed maps that only passes its context, row resource id and item
 * list to the superclass.
 */
package cn.net.welvatro.dlnationtax.view.news;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;
import java.util.Map;

public class NewsListAdapter extends ArrayAdapter<Map<String, String>> {

	public NewsListAdapter(Context context, int textViewResourceId,
			List<Map<String, String>> objects) {
		super(context, textViewResourceId, objects);
	}
}
