/*
 * Left slide-out menu that lists five fixed entries and opens the matching screen when one is
 * tapped. onStart builds the adapter from getData, and onListItemClick dispatches on row position,
 * so the order in getData must match the switch cases. The last entry checks connectivity first
 * and shows a toast instead of running the update check when offline.
 */
package cn.net.welvatro.dlnationtax.view.menu;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import cn.net.welvatro.android.utils.VersionCtrlService;
import cn.net.welvatro.dlnationtax.R;
import cn.net.welvatro.dlnationtax.view.date.DateActivity;
import cn.net.welvatro.dlnationtax.view.invoice.InvoiceListActivity;
import cn.net.welvatro.dlnationtax.view.map.IRDNavigationActivity;
import cn.net.welvatro.dlnationtax.view.other.AboutActivity;

import java.util.ArrayList;
import java.util.List;

public class MenuLeftFragment extends ListFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.f_menu_left, null);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The adapter is rebuilt each time the fragment starts.
		setListAdapter(new ArrayAdapter<String>(getActivity(),
				R.layout.c_person_menu_item, getData()));
	}
	private List<String> getData() {
		List<String> data = new ArrayList<String>();
		data.add("征期日历");
		data.add("办税地图");
		data.add("发票查验");
		data.add("全局概要");
		data.add("新版本检查");
		return data;
	}

	public void onListItemClick(ListView l, View v, int position, long id) {

		// Positions 0 to 3 open fixed activities and position 4 runs the update check; any other
		// position does nothing.
		switch (position) {
		case 0:
			Intent dateIntent = new Intent(getActivity(), DateActivity.class);
			startActivity(dateIntent);
			break;
		case 1:
			Intent mapIntent = new Intent(getActivity(),
					IRDNavigationActivity.class);
			startActivity(mapIntent);
			break;
		case 2:
			Intent invoiceIntent = new Intent(getActivity(),
					InvoiceListActivity.class);
			startActivity(invoiceIntent);
			break;
		case 3:
			Intent aboutIntent = new Intent(getActivity(), AboutActivity.class);
			startActivity(aboutIntent);
			break;
		case 4:
			if (!isConnect()) {
				Toast.makeText(getActivity(), "您没有打开网络，请打开网络连接!",
						Toast.LENGTH_SHORT).show();
				return;
			}
			// Reached only when isConnect returns true. The package name given to the update
			// service comes from the R class's package.
			new VersionCtrlService(getActivity(), R.class.getPackage()
					.getName()).checkUpdate(true);
			break;
		}

	}

	/**
	 * Returns true only when a connectivity manager exists, an active network reports connected,
	 * and its state is CONNECTED. A null manager, no active network, or any exception gives false.
	 */
	private boolean isConnect() {
		try {
			// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
			ConnectivityManager connectivity = (ConnectivityManager) getActivity()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				// 获取当前活动的网络信息
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					// 判断当前网络是否已经连接
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		} catch (Exception e) {
		}
		return false;
	}
}
