/*
 * Binds each map's title, updated and status entries to the three text views of a command list row
 * through SimpleAdapter's key-to-view mapping; getView returns the default row unchanged.
 */
package cn.net.welvatro.dlnationtax.view.tax;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import cn.net.welvatro.dlnationtax.R;

import java.util.List;
import java.util.Map;

public class CommandAdapter extends SimpleAdapter 
{
	private Context context;
	/**
	 * The constructor is private, so only code inside this class can create instances.
	 */
	private CommandAdapter(Context context, List<? extends Map<String, ?>> data) {
		super(context, data, R.layout.tax_main_command_item, new String[]{"title" , "updated" , "status"}, new int[]{R.id.txtTitle , R.id.txtUpdated , R.id.txtStatus});
		this.context = context;
		
	}
	
	public static Map<String,String> factory(String title , boolean updated , String status)
	{
		return null;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = super.getView(position, convertView, parent);
		
		return view;
	}

}
