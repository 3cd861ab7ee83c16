/*
 * Builds an expandable list of locations from a JSON array in the map.txt asset, and opens the
 * detail screen for a tapped group row. factory reads and parses the asset into parallel lists,
 * with one map per group and one list of child maps per group, then hands them to the protected
 * constructor. The constructor binds each item's name to its row layout. getGroupView sets up two
 * taps per group row: the row starts IRDItemActivity with that group's fields, and the indicator
 * button expands or collapses the group. Expand and collapse events are forwarded to overridable
 * hooks.
 */
package cn.net.welvatro.dlnationtax.view.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import cn.net.welvatro.dlnationtax.R;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IRDNavigationAdapter extends SimpleExpandableListAdapter {
	/**
	 * These state sets are indexed by setIndicatorState. Bit 0 means expanded and bit 1 means the
	 * group has no children, so indexes 0 to 3 select plain, expanded, empty, or
	 * expanded-and-empty.
	 */
	private static final int[] EMPTY_STATE_SET = {};
	private static final int[] GROUP_EXPANDED_STATE_SET = { android.R.attr.state_expanded };
	private static final int[] GROUP_EMPTY_STATE_SET = { android.R.attr.state_empty };
	private static final int[] GROUP_EXPANDED_EMPTY_STATE_SET = {
			android.R.attr.state_expanded, android.R.attr.state_empty };
	private static final int[][] GROUP_STATE_SETS = { EMPTY_STATE_SET, 
			GROUP_EXPANDED_STATE_SET, 
			GROUP_EMPTY_STATE_SET, 
			GROUP_EXPANDED_EMPTY_STATE_SET, 
	};
	
	private Context context;
	
	/**
	 * Returns null when the asset cannot be read or when any entry lacks one of the eight required
	 * string fields, so callers must check the result for null.
	 */
	public static IRDNavigationAdapter factory(Context context) {
		String jsonMapString;
		try {
			InputStream is = context.getAssets().open("map.txt");
			// The whole asset is read in one call into a buffer sized by available() and decoded
			// as UTF-8.
			int length = is.available();

			byte[] buffer = new byte[length];
			is.read(buffer);
			is.close();
			jsonMapString = new String(buffer, Charset.forName("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		List<Map<String, String>> groupData;
		List<List<Map<String, String>>> childData;
		try {
			JSONArray dataList = new JSONArray(jsonMapString);
			groupData = new ArrayList<Map<String, String>>();
			childData = new ArrayList<List<Map<String, String>>>();

			for (int i = 0; i < dataList.length(); i++) {
				JSONObject jsonObject = (JSONObject) dataList.opt(i);

				Map<String, String> map = new HashMap<String, String>();
				map.put("name", jsonObject.getString("name"));
				map.put("address", jsonObject.getString("address"));
				map.put("zipCode", jsonObject.getString("zipCode"));
				map.put("telNum", jsonObject.getString("telNum"));
				map.put("briefDesc", jsonObject.getString("briefDesc"));
				map.put("latitude", jsonObject.getString("latitude"));
				map.put("longitude", jsonObject.getString("longitude"));
				map.put("imageName", jsonObject.getString("imageName"));
				groupData.add(map);

				// Every group gets a child list, empty when "sub" is absent, so childData index i
				// always lines up with groupData index i.
				List<Map<String, String>> subData = new ArrayList<Map<String, String>>();
				if (jsonObject.has("sub")) {
					JSONArray subList = jsonObject.getJSONArray("sub");
					for (int j = 0; j < subList.length(); j++) {
						JSONObject jsonObjectSub = (JSONObject) subList.opt(j);
						Map<String, String> subMap = new HashMap<String, String>();
						subMap.put("name", jsonObjectSub.getString("name"));
						subMap.put("address", jsonObjectSub.getString("address"));
						subMap.put("zipCode", jsonObjectSub.getString("zipCode"));
						subMap.put("telNum", jsonObjectSub.getString("telNum"));
						subMap.put("briefDesc", jsonObjectSub.getString("briefDesc"));
						subMap.put("latitude", jsonObjectSub.getString("latitude"));
						subMap.put("longitude", jsonObjectSub.getString("longitude"));
						subMap.put("imageName", jsonObjectSub.getString("imageName"));
						subData.add(subMap);
					}
					childData.add(subData);
				} else {
					childData.add(subData);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return new IRDNavigationAdapter(context, groupData, childData);
	}
	
	public Context getContext() {
		return context;
	}

	protected IRDNavigationAdapter(Context context,
			List<Map<String, String>> groupData,
			List<List<Map<String, String>>> childData) {
		// Group and child rows both show only the "name" value, in R.id.group and R.id.child
		// respectively. The other fields stay in the maps for the detail screen.
		super(context, groupData, R.layout.ird_navi_group,
				new String[] { "name" }, new int[] { R.id.group },
				childData, R.layout.ird_navi_child,
				new String[] { "name" }, new int[] { R.id.child });
		notifyDataSetChanged();
		// context is assigned after the super call, so it is still null during that call;
		// getGroupView and gotoIRDItemActivity read it later.
		this.context = context;
	}
	
	protected void setIndicatorState(Drawable indicator, int groupPosition,
			boolean isExpanded) {
		// Example: an expanded group with zero children gives 1 | 2 = 3, which selects the
		// expanded-and-empty set.
		int stateSetIndex = (isExpanded ? 1 : 0)
				| ((getChildrenCount(groupPosition) == 0) ? 2 : 0);
		indicator.setState(GROUP_STATE_SETS[stateSetIndex]);
	}
	
	/**
	 * Copies the eight fields into extras under the same keys IRDItemActivity reads, then starts
	 * that activity from the stored context.
	 */
	void gotoIRDItemActivity(Map<String, String> data) {
		Intent intent = new Intent(getContext(), IRDItemActivity.class);
		intent.putExtra("name", data.get("name"));
		intent.putExtra("address", data.get("address"));
		intent.putExtra("zipCode", data.get("zipCode"));
		intent.putExtra("telNum", data.get("telNum"));
		intent.putExtra("briefDesc",
				data.get("briefDesc"));
		intent.putExtra("longitude", data.get("longitude"));
		intent.putExtra("latitude",
				data.get("latitude"));
		intent.putExtra("imageName",
				data.get("imageName"));
		getContext().startActivity(intent);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded,
			View convertView, final ViewGroup parent) {
		// A recycled convertView is reused, but both click listeners are replaced on every bind.
		// They therefore always use the current groupPosition and isExpanded.
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(getContext())
					.inflate(R.layout.ird_navi_group, parent, false);
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, String> data = (Map<String, String>) getGroup(groupPosition);
				gotoIRDItemActivity(data);
			}
		});
		Map<String, String> groupItem = (Map<String, String>) getGroup(groupPosition);
		TextView textView = (TextView) view.findViewById(R.id.group);
		textView.setText(groupItem.get("name"));

		ImageButton indicatorView = (ImageButton) view
				.findViewById(R.id.indicator);
		// Groups without children show the empty icon; otherwise the icon follows isExpanded.
		if (getChildrenCount(groupPosition) == 0) {
			indicatorView
					.setImageResource(R.drawable.ird_item_empty);
		} else {
			if (isExpanded) {
				indicatorView
						.setImageResource(R.drawable.ird_item_expand);
			} else {
				indicatorView
						.setImageResource(R.drawable.ird_item_collapse);
			}
		}
		indicatorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cast requires parent to be the ExpandableListView using this adapter. The
				// toggle acts on the isExpanded value captured when the row was bound.
				ExpandableListView listView = (ExpandableListView) parent;
				if (isExpanded) {
					listView.collapseGroup(groupPosition);
				} else {
					listView.expandGroup(groupPosition);
				}
			}
		});
		return view;
	}

	protected void onGroupCollapsedEx(int groupPosition) {
	}

	protected void onGroupExpandedEx(int groupPosition) {
	}

	/**
	 * Both final overrides pass the event only to the onGroup...Ex hooks, which subclasses can
	 * override and which do nothing here.
	 */
	@Override
	public final void onGroupCollapsed(int groupPosition) {
		onGroupCollapsedEx(groupPosition);
	}

	@Override
	public final void onGroupExpanded(int groupPosition) {
		onGroupExpandedEx(groupPosition);
	}
}
