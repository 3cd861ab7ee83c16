/*
 * Shows and edits a B-type tax return form whose values live as strings in the "data" bundle of
 * the launching intent, which acts as the shared store for every step. Only the first three fields
 * are typed by the user, through a custom numeric keyboard; all other rows are derived or come
 * from the bundle. On submit the screen values are read back into the bundle, the derived rows are
 * recomputed in order from the bundle, and the form is redrawn. The whole bundle, minus
 * calculation parameters, is then posted in the background. The reply is parsed for a result
 * message, and confirming it notifies MainActivity's handler and closes the screen.
 */
package cn.net.welvatro.dlnationtax.view.tax;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.net.welvatro.android.utils.ActivityUtils;
import cn.net.welvatro.dlnationtax.R;
import cn.net.welvatro.utils.HttpUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class BtypeTaxActivity extends Activity 
{
	/**
	 * Holds the editable fields in registration order; the previous and next buttons and keys step
	 * through this order, with index 0 the first field and size-1 the last.
	 */
	private List<EditText> editList = new ArrayList<EditText>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tax_btype);
		
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BtypeTaxActivity.this.finish();
			}
		});
		
		findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Submission stops if any typed field fails to parse; otherwise the bundle is
				// refreshed, rows are recomputed and redrawn so the user sees what is sent, then
				// it is posted.
				if (!setValues()) {
					return;
				}
				calculate();
				setDisplayValues();
				submit();
			}
		});
		
		findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks the shared bundle for deletion and posts it without reading or
				// recalculating screen values, so whatever the bundle already holds is sent with
				// the delete action.
				getIntent().getBundleExtra("data").putString("TABLE_ACTION", "delete");
				submit();
			}
		});
		
		// Initial field contents come straight from the intent bundle, before any calculation has
		// run.
		setDisplayValues();
		initKeyboardView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown for this screen.
		return false;
	}
	
	
	//纳税申报表 B 类
	private void setDisplayValues()
	{
		// TABLE_ACTION must be present in the bundle, since equals is called on it directly.
		String action = getIntent().getBundleExtra("data").getString("TABLE_ACTION");
		
		// Display mode makes the form read-only: the three input fields are disabled and the
		// delete and submit buttons hidden.
		if(action.equals("display"))	/*非申报状态屏蔽按钮*/	
		{
			findViewById(R.id.ediValue0).setEnabled(false);
			findViewById(R.id.ediValue1).setEnabled(false);
			findViewById(R.id.ediValue2).setEnabled(false);
			findViewById(R.id.btnDelete).setVisibility(View.INVISIBLE);
			findViewById(R.id.btn_submit).setVisibility(View.INVISIBLE);
		}
		
		// Missing or empty bundle entries show as 0.00, because getValue substitutes that default.
		setDisplayValue(R.id.ediValue0, getValue("ASRZE_SRZE"));		//第一行1栏
		setDisplayValue(R.id.ediValue1, getValue("ASRZE_BZSSR"));		//第一行2栏
		setDisplayValue(R.id.ediValue2, getValue("ASRZE_MSSR"));		//第一行3栏
		
		setDisplayValue(R.id.txtValue3, getValue("ASRZE_YSSRE"));		//第二行4栏
		setDisplayValue(R.id.txtValue4, getValue("ASRZE_YSSDL"));		//第二行5栏
		setDisplayValue(R.id.txtValue5, getValue("ASRZE_YNSSDE"));		//第二行6栏
		
		setDisplayValue(R.id.txtValue6, getValue("ACBFY_CBFYZE"));		//第三行7栏
		setDisplayValue(R.id.txtValue7, getValue("ACBFY_YSSDL"));		//第三行8栏
		setDisplayValue(R.id.txtValue8, getValue("ACBFY_YNSSDE"));		//第三行9栏
		
		setDisplayValue(R.id.txtValue9, getValue("YNSDSE_SYSL"));		//第四行10栏
		setDisplayValue(R.id.txtValue10, getValue("YNSDSE_YNSDSE"));	//第四行11栏
		
		setDisplayValue(R.id.txtValue11, getValue("YBSDSE_YYJSDSE"));	//第五行12栏
		setDisplayValue(R.id.txtValue12, getValue("YBSDSE_YBSDSE"));	//第五行13栏
	}
	
	
	//从屏幕上取值组织数据，数字格式不对时提示并返回false
	private boolean setValues()
	{
		try {
			// Only these three typed fields are guarded: text such as "12a" makes BigDecimal
			// throw, a toast is shown and nothing after this point is written to the bundle.
			setValue("ASRZE_SRZE", getDisplayValue(R.id.ediValue0));		//第一行1栏
			setValue("ASRZE_BZSSR", getDisplayValue(R.id.ediValue1));		//第一行2栏
			setValue("ASRZE_MSSR", getDisplayValue(R.id.ediValue2));		//第一行3栏
		} catch (NumberFormatException e) {
			Toast.makeText(this, "请输入正确的数字", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		// The derived text views are copied back too; they were filled from BigDecimal.toString,
		// so they parse again. Rows 5, 7, 8, 10 and 12 are never computed here, so for them this
		// round trip only rounds to two decimals.
		setValue("ASRZE_YSSRE", getDisplayValue(R.id.txtValue3));		//第二行4栏
		setValue("ASRZE_YSSDL", getDisplayValue(R.id.txtValue4));		//第二行5栏
		setValue("ASRZE_YNSSDE", getDisplayValue(R.id.txtValue5));		//第二行6栏
		
		setValue("ACBFY_CBFYZE", getDisplayValue(R.id.txtValue6));		//第三行7栏
		setValue("ACBFY_YSSDL", getDisplayValue(R.id.txtValue7));		//第三行8栏
		setValue("ACBFY_YNSSDE", getDisplayValue(R.id.txtValue8));		//第三行9栏
		
		setValue("YNSDSE_SYSL", getDisplayValue(R.id.txtValue9));		//第四行10栏
		setValue("YNSDSE_YNSDSE", getDisplayValue(R.id.txtValue10));	//第四行11栏
		
		setValue("YBSDSE_YYJSDSE", getDisplayValue(R.id.txtValue11));	//第五行12栏
		setValue("YBSDSE_YBSDSE", getDisplayValue(R.id.txtValue12));	//第五行13栏
		return true;
	}
	
	//取屏幕值，空栏按0计
	private BigDecimal getDisplayValue(int id)
	{
		// An empty field counts as zero; any other text must be a valid BigDecimal literal or
		// NumberFormatException reaches the caller.
		String strValue = (((TextView)findViewById(id)).getText()).toString();
		if( "".equals(strValue))
		{
			strValue = "0.00";
		}
		return new BigDecimal(strValue);
	}
	
	//显示值
	private void setDisplayValue(int id , BigDecimal value)
	{
		((TextView)findViewById(id)).setText(value.toString());
	}
	
	//取站点值
	private BigDecimal getValue(String key)
	{
		// Reads the same bundle setValue writes, so a value stored by one calculation step is seen
		// by the next; null or empty entries become 0.00.
		Bundle data = getIntent().getBundleExtra("data"); 
		String strValue = data.getString(key);
		if( strValue == null || "".equals(strValue))
		{
			strValue = "0.00";
		}
		return new BigDecimal(strValue);
	}
	
	//传值回站点
	private void setValue(String key,BigDecimal value)
	{
		setValue(key, value , 2);
	}
	
	private void setValue(String key,BigDecimal value , int scale)
	{
		// Stores the value as a string rounded half up to the given scale, e.g. 12.345 becomes
		// "12.35" and 70.000 becomes "70.00"; every value written through the two-argument form
		// has exactly two decimals.
		Bundle data = getIntent().getBundleExtra("data"); 
		data.remove(key);
		
		data.putString(key,value.setScale(scale ,BigDecimal.ROUND_HALF_UP).toString());
	}
	
	
	private void submit()
	{
		Map<String,Object> data = new HashMap<String,Object>();
		Bundle bundle = getIntent().getBundleExtra("data"); 
		
		Set<String> keys = bundle.keySet();
		Iterator<String> kit = keys.iterator();
		while(kit.hasNext()) {
			String key = kit.next();
			
			// Keys containing "_cal" are calculation parameters, such as the array read by cal11,
			// and are left out of the posted form; every other entry is sent as a string.
			if( key.contains("_cal")) {
				//是个计算参数
				continue; 
			}
			data.put(key, bundle.getString(key));
		}
		
		new ActivityUtils.AsyncLoader<Map<String,Object>,String>(this) {
			@Override
			protected String doInBackground(Map<String, Object>... params) {
				Map<String,Object> data = params[0];
				// Stays null when the post throws, so display then receives null.
				String docString = null;
				
				try {
					docString = HttpUtils.post("http://wssb.dlntax.gov.cn/etax2006/MainServlet", data , Charset.forName("UTF-8"));
				} catch (IllegalStateException e) {
				} catch (IOException e) {
				}
				
				return docString;
			}

			@Override
			protected void display(String data) {
				final Document doc = Jsoup.parse(data , "http://wssb.dlntax.gov.cn");
				// The reply counts as a result page only when exactly two left-aligned cells are
				// found; any other page shows nothing and the screen stays open.
				Elements es = doc.select("td[align=left]");
				if( es.size() == 2) {
					AlertDialog alertDialog = new AlertDialog.Builder(BtypeTaxActivity.this).create();
					// The message is the text after the first full-width colon in the first cell,
					// so that cell must contain one.
					String message = es.get(0).text().split("：")[1];
					alertDialog.setMessage(message);
					alertDialog.setCanceledOnTouchOutside(false);
					// The dialog cannot be dismissed by back or an outside touch, so pressing OK
					// is the only way on, and the only path that notifies MainActivity.
					alertDialog.setCancelable(false);
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	// The link's absolute href, resolved against the base URI given to
			            	// Jsoup.parse, is sent to MainActivity as a DATA_UPDATE message before
			            	// this screen closes.
			            	String url = doc.select("table[width=400] > tbody > tr[height=30] > td > a").attr("abs:href");
			            	Handler handler = MainActivity.getHandler();
			    			Message msg = handler.obtainMessage(MainActivity.DATA_UPDATE,url);
			    			handler.sendMessage(msg);
			    			BtypeTaxActivity.this.finish();
			    		}
			        });
					alertDialog.show();	
				}
			}}.execute(data);
	}
	
	
	//B类计算过程
	private void calculate()
	{
		// Order matters because each step reads from the bundle what an earlier one wrote: cal6
		// uses row 4 from cal4, cal11 uses row 6 or 9, and cal13 uses row 11.
		cal4();
		cal6();
		cal9();
		cal11();
		cal13();
	}
	
	//B4:=B1-B2-B3
	private void cal4()
	{
		// Example: income 1000.00 minus 200.00 not taxable minus 100.00 exempt gives 700.00.
		setValue("ASRZE_YSSRE" , 
				getValue("ASRZE_SRZE")
					.subtract(getValue("ASRZE_BZSSR"))
					.subtract(getValue("ASRZE_MSSR")));
	}
	
	//B6:=B4*B5
	private void cal6()
	{
		// Example: 700.00 times rate 0.10 is 70.0000, stored as 70.00.
		setValue("ASRZE_YNSSDE" , 
				getValue("ASRZE_YSSRE")
					.multiply(getValue("ASRZE_YSSDL")));
	}
	
	//B9:=B7/（1-B8）*B8
	private void cal9()
	{
		// Divides with 34-digit precision so a non-terminating quotient does not throw; example:
		// cost 90.00 at rate 0.10 gives 90 / 0.90 = 100, times 0.10 = 10.00. A rate of exactly 1
		// divides by zero and throws ArithmeticException.
		setValue("ACBFY_YNSSDE" , 
				getValue("ACBFY_CBFYZE")
					.divide((BigDecimal.ONE.subtract(getValue("ACBFY_YSSDL"))), MathContext.DECIMAL128)
						.multiply(getValue("ACBFY_YSSDL")));			
	}
	
	//B11:=根据B6 or B9 得出
	private void cal11()
	{
		// The ASRZE_SRZE_cal array must hold at least three entries: index 0 selects the method
		// and index 2 holds a number.
		final String[] tmp = getIntent().getBundleExtra("data").getStringArray("ASRZE_SRZE_cal");
		
		String c1 = tmp[0];
		BigDecimal c3 = new BigDecimal(tmp[2]);
		
		// Code 11 stores the amount from index 2 under SWJGHDYNSDSE and leaves row 11 as it was;
		// 21 bases row 11 on row 6, 22 on row 9, and any other code changes nothing.
		if("11".equals(c1)) {
			setValue("SWJGHDYNSDSE" , c3);
		} 
		else if("21".equals(c1)) {
			// Example: row 6 of 70.00 at rate 0.25 gives 17.50.
			setValue("YNSDSE_YNSDSE" , 
					getValue("ASRZE_YNSSDE")
						.multiply(getValue("YNSDSE_SYSL")));
		}
		else if("22".equals(c1)) {
			setValue("YNSDSE_YNSDSE" , 
					getValue("ACBFY_YNSSDE")
						.multiply(getValue("YNSDSE_SYSL")));
		}
	}
	
	//B13:=(B11-B12)<0时为=0，(B11-B12)>=0时为=B11-B12；
	private void cal13()
	{
		// A negative difference fails the abs check and is replaced by zero; example: 17.50 due
		// with 20.00 prepaid gives -2.50, stored as 0.00, while 17.50 with 10.00 prepaid gives
		// 7.50.
		BigDecimal value = getValue("YNSDSE_YNSDSE").subtract(getValue("YBSDSE_YYJSDSE"));
		if( ! value.abs().equals(value)) {
			value = new BigDecimal("0.00");
		}

		setValue("YBSDSE_YBSDSE" , value);
	}
	
	
	//KeyboardView
	/**
	 * 初始化一个EdiText View
	 * @param id
	 */
	private void initEditView(int id)
	{
		EditText view = (EditText)findViewById(id);
		// Each touch recomputes from the current entries when they parse, swaps the system input
		// method for the custom keyboard and puts the cursor at the end; returning true consumes
		// the event so the field's own touch handling does not run.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (setValues()) {
					calculate();
					setDisplayValues();
				}
				hideSoftInput();
				showKeyboard();
				EditText et = (EditText)v;
				et.setSelection(et.getText().toString().length());
				et.requestFocus();
				return true;
			}
		});
		editList.add(view);
	}
	
	public void initKeyboardView() 
	{
    	// Clearing first keeps a repeated call from registering fields twice, which would throw
    	// off the index lookups.
    	editList.clear();
    	
		initEditView(R.id.ediValue0);
		initEditView(R.id.ediValue1);
		initEditView(R.id.ediValue2);

		KeyboardView keyboardView = (KeyboardView)findViewById(R.id.keyboardView);
		// Key previews are turned off; the keys come from the keyboard_number resource.
		keyboardView.setPreviewEnabled(false);

		Keyboard symbols = new Keyboard(this, R.xml.keyboard_number);
		keyboardView.setKeyboard( symbols );
		
		findViewById(R.id.btnPrev).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts only when the focused view is a registered field; at the first field
				// nothing happens.
				View view = BtypeTaxActivity.this.getCurrentFocus();
				if( view instanceof EditText) {
					int index = editList.indexOf(view);
					if( index == -1) {
						return ;
					}
					if( index == 0) {
						return;
					}
					index--;
					EditText et = editList.get(index);
					et.setSelection(et.getText().toString().length());
					et.requestFocus();
					hideSoftInput();
					showKeyboard();
				}
			}
		});
		
		findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View view = BtypeTaxActivity.this.getCurrentFocus();
				if( view instanceof EditText) {
					int index = editList.indexOf(view);
					if( index == -1) {
						return;
					}
					// At the last field nothing happens, so navigation does not wrap.
					if( index == editList.size() - 1) {
						return;
					}
					index++;
					EditText et = editList.get(index);
					et.setSelection(et.getText().toString().length());
					et.requestFocus();
					hideSoftInput();
					showKeyboard();
				}
			}
		});
		
		findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
			}
		});
		
		keyboardView.setOnKeyboardActionListener( new KeyboardView.OnKeyboardActionListener(){
		    /**
		     * Called when the user presses a key. This is sent before the
		     * {@link #onKey} is called. For keys that repeat, this is only
		     * called once.
		     * 
		     * @param primaryCode
		     *            the unicode of the key being pressed. If the touch is not on a
		     *            valid key, the value will be zero.
		     */
		    public void onPress(int primaryCode){
		    }
		    
		    /**
		     * Called when the user releases a key. This is sent after the
		     * {@link #onKey} is called. For keys that repeat, this is only called once.
		     * 
		     * @param primaryCode
		     *            the code of the key that was released
		     */
		    public void onRelease(int primaryCode){}
		    
		    /**
		     * Send a key press to the listener.
		     * 
		     * @param primaryCode
		     *            this is the key that was pressed
		     * @param keyCodes
		     *            the codes for all the possible alternative keys with the
		     *            primary code being the first. If the primary key code is a
		     *            single character such as an alphabet or number or symbol,
		     *            the alternatives will include other characters that may be on
		     *            the same key or adjacent keys. These codes are useful to
		     *            correct for accidental presses of a key adjacent to the key
		     *            that was pressed.
		     */
		    public void onKey(int primaryCode, int[] keyCodes){
				// Keys act only on a focused EditText, and the cursor position decides where text
				// is inserted or removed.
				View view = BtypeTaxActivity.this.getCurrentFocus();
				if( view instanceof EditText) {
					EditText edit = (EditText)view;
					Editable editable = edit.getText();		 	//对文本内容的编辑类
					int start = edit.getSelectionStart();	 	//返回当前光标的位置
			    	// Apart from done, delete and the two navigation codes, every key code is
			    	// inserted as its character at the cursor, so the layout's codes must be
			    	// character values.
			    	if(primaryCode==Keyboard.KEYCODE_DONE){	 	//隐藏键盘
			    		hideKeyboard();
			    	} 
			    	else if(primaryCode==57419){			 	//移到上一个输入框
			    		// Same previous-field step as the btnPrev button.
			    		int index = editList.indexOf(view);
						if( index == -1) {
							return ;
						}
						if( index == 0) {
							return;
						}
						index--;
						EditText et = editList.get(index);
						et.setSelection(et.getText().toString().length());
						et.requestFocus();
						hideSoftInput();
						showKeyboard();
			    	}
			    	else if(primaryCode==57421){ 			//移到下一个输入框
			    		// Same next-field step as the btnNext button.
			    		int index = editList.indexOf(view);
						if( index == -1) {
							return;
						}
						if( index == editList.size() - 1) {
							return;
						}
						index++;
						EditText et = editList.get(index);
						et.setSelection(et.getText().toString().length());
						et.requestFocus();
						hideSoftInput();
						showKeyboard();
			    	}
			    	else if (primaryCode==Keyboard.KEYCODE_DELETE) { 	//回退
			    		// Removes the character just before the cursor when the field is not
			    		// empty.
			    		if (editable!=null&&editable.length()>0){ 		//如果有字符
			    			editable.delete(start-1,start);		 		//删除光标前一个
			    		}
			    	}
			    	else{ //输入文本
			    		editable.insert(start, Character.toString((char)primaryCode)); 	//输入
			    	}
				}
		    }
		    /**
		     * Sends a sequence of characters to the listener.
		     * 
		     * @param text
		     *            the sequence of characters to be displayed.
		     */
		    public void onText(CharSequence text){}
		    
		    /**
		     * Called when the user quickly moves the finger from right to left.
		     */
		    public void swipeLeft(){}
		    
		    /**
		     * Called when the user quickly moves the finger from left to right.
		     */
		    public void swipeRight(){}
		    
		    /**
		     * Called when the user quickly moves the finger from up to down.
		     */
		    public void swipeDown(){}
		    
		    /**
		     * Called when the user quickly moves the finger from down to up.
		     */
		    public void swipeUp(){}	
		});
	}
	
	/**
	 * Makes the view from getKeyboardView visible if it is gone or invisible; hideKeyboard sets it
	 * to GONE so it takes no layout space.
	 */
	private void showKeyboard() {  
        int visibility = getKeyboardView().getVisibility();  
        if (visibility == View.GONE || visibility == View.INVISIBLE) {  
            getKeyboardView().setVisibility(View.VISIBLE);  
        }  
    }  
  
    private void hideKeyboard() {  
        int visibility = getKeyboardView().getVisibility();  
        if (visibility == View.VISIBLE) {  
            getKeyboardView().setVisibility(View.GONE);  
        }  
    }  
  
    private void showSoftInput() {  
        InputMethodManager inputMethodManager =  
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
    }  
  
    /**
     * Needs a focused view, since its window token is used; HIDE_NOT_ALWAYS leaves the input
     * method open if the user forced it open.
     */
    private void hideSoftInput() {  
        InputMethodManager mInputMethodManager =  
                (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);  
        mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),  
                        InputMethodManager.HIDE_NOT_ALWAYS);  
    }  
    
    /**
     * Returns the view with id keyboard, the one shown and hidden; initKeyboardView configures the
     * separate view with id keyboardView.
     */
    public View getKeyboardView() {  
        return findViewById(R.id.keyboard);  
    }  
}
