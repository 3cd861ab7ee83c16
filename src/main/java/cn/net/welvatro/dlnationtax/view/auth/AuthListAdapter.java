/*
 * Backs the authorization ListView with a mutable list of AuthBean rows, each showing only its tax
 * name. Swiping a row left by more than 20 px shows its delete button and swiping right hides it;
 * a confirmed delete removes the row and calls the owning AuthListActivity to rewrite storage. A
 * single tap opens ShowQRActivity with the row's text form. AuthBean holds one entry and converts
 * between a field array and the CRLF-joined text used for storage and QR encoding.
 */
package cn.net.welvatro.dlnationtax.view.auth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.net.welvatro.dlnationtax.R;
import cn.net.welvatro.dlnationtax.view.activity.ShowQRActivity;

import java.util.ArrayList;

public class AuthListAdapter extends BaseAdapter {
	
	private ArrayList<AuthBean> items = new ArrayList<AuthBean>();
	
	/**
	 * The constructor casts its context to this type, so the adapter works only inside an
	 * AuthListActivity, whose writeItem it calls after deletes.
	 */
	private AuthListActivity context;

	public AuthListAdapter(Context context){
		this.context = (AuthListActivity) context;
		mInflater = LayoutInflater.from(context);
	}
	
	public int getCount() {
		return items.size();
	}

	public Object getItem(int index) {
		return items.get(index);
	}

	public long getItemId(int position) {
		return position;
	}

	private LayoutInflater mInflater;
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if(view == null){
			// Recycled row views are reused; the delete button's visibility and every listener are
			// set again below on each bind, so a reused view does not keep the previous row's
			// state.
			view = LayoutInflater.from(context).inflate(R.layout.auth_list_item, parent, false);
		}
		final AuthBean item = (AuthBean) getItem(position);
		TextView txtType = (TextView)view.findViewById(R.id.txtType);
		txtType.setVisibility(View.GONE);
		TextView txtTitle = (TextView)view.findViewById(R.id.txtTitle);
		txtTitle.setText(item.getTaxName());
		
		// Registering a listener, even one that does nothing, makes the row clickable.
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			
			}
		});
		
		//添加删除按钮事件
		final Button btnDelete = (Button)view.findViewById(R.id.btn_delete);
		// The delete button starts hidden on every bind and appears only after a left swipe.
		btnDelete.setVisibility(View.INVISIBLE);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog alertDialog = new AlertDialog.Builder(v.getContext()).create();     
				alertDialog.setTitle("提示：");
				alertDialog.setMessage("确认进行删除操作吗？");
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
				    }
				});
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {  
				    public void onClick(DialogInterface dialog, int whichButton) {
						// Removes the item at the position captured when this row was bound,
						// refreshes the list, then persists through writeItem, which also clears
						// storage when the list becomes empty.
						items.remove(position);
						notifyDataSetChanged();
						context.writeItem();
				    }  
				});
				alertDialog.show();
			} 
		});

		final GestureDetector detector = new GestureDetector(
				context,
				new GestureDetector.OnGestureListener() {

					public boolean onDown(MotionEvent arg0) {
						return false;
					}

					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						float currentX = e2.getX();

						// Compares the horizontal start and end of the fling: a start at x=300 and
						// an end at x=250 is a 50 px move left, so the button appears; a move of
						// 20 px or less in either direction changes nothing.
						if (currentX - e1.getX() > 20) {
							btnDelete.setVisibility(View.INVISIBLE);
						} else if (e1.getX() - currentX > 20) {
							btnDelete.setVisibility(View.VISIBLE);
						}

						return false;
					}

					public void onLongPress(MotionEvent e) {

					}

					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {

						return false;
					}

					public void onShowPress(MotionEvent e) {

					}

					// A single tap opens the QR screen for the entry this row was bound to.
					public boolean onSingleTapUp(MotionEvent e) {

						Intent intent = new Intent(context, ShowQRActivity.class);
						intent.putExtra("code", item.toString());
						context.startActivity(intent);

						return false;
					}

				});

		view.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// The row consumes a touch event only when the gesture detector reports it as
				// handled.
				return detector.onTouchEvent(event);
			}
		});
		
		return view;
	}
	
	/**
	 * Returns the adapter's own list, so the activity's clear, add and remove calls change what is
	 * shown after notifyDataSetChanged.
	 */
	public ArrayList<AuthBean> getData(){
		return items;
	}
	
	public static class AuthBean{

		private String taxCode;
		
		private String taxName;
		
		private String telephone;
		
		private String simCode;
		
		private String parentSimCode;
		
		/**
		 * info must have at least three elements, in the order tax code, name and telephone; a
		 * fourth sets the SIM code, a fifth the parent SIM code, and any more are ignored.
		 */
		public static AuthBean valueOf(String[] info) {
			AuthBean obj = new AuthBean();
			obj.taxCode = info[0];
			obj.taxName = info[1];
			obj.telephone = info[2];
			if(info.length > 3){
				obj.simCode = info[3];
			}
			if(info.length > 4){
				obj.parentSimCode = info[4];
			}
			return obj;
		}

		@Override
		public String toString(){
			StringBuffer sb = new StringBuffer();
			sb.append(getTaxCode());
			sb.append("\r\n");
			sb.append(getTaxName());
			sb.append("\r\n");
			sb.append(getTelephone());
			sb.append("\r\n");
			String simCode = getSimCode();
			if(simCode != null && !simCode.equals("")){
				sb.append(getSimCode());
				sb.append("\r\n");
			}
			simCode = getParentSimCode();
			if(simCode != null && !simCode.equals("")){
				sb.append(getParentSimCode());
				sb.append("\r\n");
			}
			return sb.toString();
		}
		
		public String getTelephone() {
			return telephone;
		}
		public void setTelephone(String telephone) {
			this.telephone = telephone;
		}
		
		public String getTaxCode() {
			return taxCode;
		}
		public void setTaxCode(String taxCode) {
			this.taxCode = taxCode;
		}
		public String getTaxName() {
			return taxName;
		}
		public void setTaxName(String taxName) {
			this.taxName = taxName;
		}
		public String getSimCode() {
			return simCode;
		}
		public void setSimCode(String simCode) {
			this.simCode = simCode;
		}

		public String getParentSimCode() {
			return parentSimCode;
		}

		public void setParentSimCode(String parentSimCode) {
			this.parentSimCode = parentSimCode;
		}	
		
	}

}
