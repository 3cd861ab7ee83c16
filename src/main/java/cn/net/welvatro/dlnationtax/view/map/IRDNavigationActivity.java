/*
 * Lists tax service halls in an expandable list whose data and group-row handling come from
 * IRDNavigationAdapter.factory. This screen adds only a back button and a child-click listener
 * that opens the detail view for the tapped branch through the adapter.
 */
package cn.net.welvatro.dlnationtax.view.map;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import cn.net.welvatro.dlnationtax.R;

import java.util.Map;

/**
 * 办税地图：办税服务厅一览
 * 
 * 点击办税服务厅（分组行）由 IRDNavigationAdapter 打开详情；点击下属分局（子行）在这里打开详情。
 */
public class IRDNavigationActivity extends Activity {
	private IRDNavigationAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ird_navi);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ExpandableListView listView = (ExpandableListView) findViewById(R.id.list1);
		adapter = IRDNavigationAdapter.factory(this);
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// The child is cast to a string map, so the adapter's child items must be
				// Map<String, String>.
				adapter.gotoIRDItemActivity((Map<String, String>) adapter
						.getChild(groupPosition, childPosition));
				// Returning true marks the click as handled.
				return true;
			}
		});
	}
}
