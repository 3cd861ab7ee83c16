/*
 * Right slide-out menu for identity verification, password management, online filing, and web
 * pages for hall traffic and appointments. onResume rebuilds the list from getData, whose contents
 * depend on whether pass.txt exists in app storage. onListItemClick calls getData again to map the
 * tapped position back to its label. The version label is looked up in onCreateView and filled in
 * onActivityCreated, which runs afterwards.
 */
package cn.net.welvatro.dlnationtax.view.menu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.net.welvatro.dlnationtax.R;
import cn.net.welvatro.dlnationtax.business.utils.TelephoneUtils;
import cn.net.welvatro.dlnationtax.view.activity.ChangePasswordActivity;
import cn.net.welvatro.dlnationtax.view.activity.PasswordActivity;
import cn.net.welvatro.dlnationtax.view.activity.ReadmeActivity;
import cn.net.welvatro.dlnationtax.view.activity.WebViewActivity;
import cn.net.welvatro.dlnationtax.view.news.NewsGroupActivity;
import cn.net.welvatro.dlnationtax.view.tax.LoginActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MenuRightFragment extends ListFragment {
	/**
	 * Set in onCreateView and read in onActivityCreated; it is null until the view is created.
	 */
	private TextView version;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.f_menu_right, null);
		version = (TextView) root.findViewById(R.id.version);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		setListAdapter(new ArrayAdapter<String>(getActivity(),
				R.layout.c_person_menu_item, getData()));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		version.setText("v" + getVersionName());
	}

	/**
	 * Returns an empty string if the package lookup fails, so the label then reads just "v".
	 */
	private String getVersionName() {
		String versionName = "";
		try {
			versionName = getActivity().getPackageManager().getPackageInfo(
					R.class.getPackage().getName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Without pass.txt the list has six entries. With it, two password entries sit at positions 2
	 * and 3 and push the rest down, giving eight.
	 */
	private List<String> getData() {
		List<String> data = new ArrayList<String>();
		data.add("办税身份认证");

		data.add("身份认证业务流程");
		// password-related entries only appear once a password file exists
		File file = getActivity().getFileStreamPath("pass.txt");
		if (file.exists()) {
			data.add("密码修改");
			data.add("数据重置");
		}
		data.add("网络申报");
		data.add("大厅流量");
		data.add("办税预约");
		data.add("预约凭证");
		return data;
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
		// Re-reading the list yields the label under the tapped row, as long as pass.txt has not
		// changed since the adapter was built.
		List<String> keys = getData();
		String key = keys.get(position);

		// The device identifier is appended as the wxopenid query value of the two appointment
		// pages.
		String deviceToken = TelephoneUtils.getUniqueId(getActivity());

		// Entries after the optional pair are matched by label, so they resolve correctly whether
		// or not the password entries are shown.
		if ("网络申报".equals(key)) {
			Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
			startActivity(loginIntent);
		} else if ("大厅流量".equals(key)) {
			Intent webIntent = new Intent(getActivity(), WebViewActivity.class);
			webIntent.putExtra("url","http://wx.bureau.example/jbfs/weixinnew/nsfw.html#div_Paidui");
			// The back extra is set to true only for this page.
			webIntent.putExtra("back", true);
			startActivity(webIntent);
		} else if ("办税预约".equals(key)) {
			Intent webIntent = new Intent(getActivity(), WebViewActivity.class);
			webIntent
					.putExtra(
							"url",
							"http://wx.bureau.example/jbfs/taxWx/_weixinInit.act?page=wxyy&wxopenid=" + deviceToken);
			startActivity(webIntent);
		} else if ("预约凭证".equals(key)) {
			Intent webIntent = new Intent(getActivity(), WebViewActivity.class);
			webIntent
					.putExtra(
							"url",
							"http://wx.bureau.example/jbfs/taxWx/_weixinInit.act?page=wxyypz&wxopenid=" + deviceToken);
			startActivity(webIntent);
		} else {
			// Only unmatched labels reach this switch. Positions 2 and 3 can only be the password
			// entries here, because without pass.txt those positions hold label-matched items.
			switch (position) {
			case 0:
				Intent intent = new Intent(getActivity(),
						PasswordActivity.class);
				startActivity(intent);
				break;
			case 1:
				Intent readmeIntent = new Intent(getActivity(),
						ReadmeActivity.class);
				startActivity(readmeIntent);
				break;
			case 2:
				startActivity(new Intent(getActivity(),
						ChangePasswordActivity.class));
				break;
			case 3:
				// The dialog cannot be dismissed by tapping outside it, and the negative button
				// does nothing beyond closing it.
				AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
				alertDialog.setTitle("提示：");
				alertDialog.setMessage("确认进行初始化操作吗？");
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int which) {
							}
						});
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int whichButton) {
								// The host activity must be a NewsGroupActivity or this cast
								// throws. Deleting both files and then rebuilding the adapter
								// removes the password entries from the list immediately.
								NewsGroupActivity act = (NewsGroupActivity)getActivity();
								act.deleteFile("pass.txt");
								act.deleteFile("taxCode.txt");
								setListAdapter(new ArrayAdapter<String>(getActivity(),
										R.layout.c_person_menu_item, getData()));
								act.showContent();
							}
						});
				
				alertDialog.show();
				break;
			}

		}

	}
}
