/*
 * Shows a taxpayer's registration details and, depending on which declaration menu links were
 * found, offers rows that open a small-scale return, a B-type return or a deduction form. Each row
 * fetches a page in the background through ActivityUtils.AsyncLoader, parses it with Jsoup into a
 * Bundle and hands that to SmallTaxActivity, BtypeTaxActivity or MoneyTaxActivity. The shared
 * state is the "data" Bundle extra on this activity's own intent. setDisplayData reads it, the
 * submit helpers take their URLs from it, and updateDisplayData replaces it with freshly scraped
 * values and then redraws. A static instance reference lets callers post DATA_UPDATE or
 * SMALL_TAX_DATA_READY messages to the handler.
 */
package cn.net.welvatro.dlnationtax.view.tax;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import cn.net.welvatro.android.utils.ActivityUtils;
import cn.net.welvatro.dlnationtax.R;
import cn.net.welvatro.utils.HttpUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@SuppressLint({ "HandlerLeak", "ResourceAsColor" })
public class MainActivity extends Activity {
    // Message code whose obj is the URL string of a page to scrape again; the submit result dialog
    // posts it.
    public final static int DATA_UPDATE = 10;
	// Message code whose obj is the Bundle built by gotoTaxSmallPage; the handler turns it into a
	// SmallTaxActivity launch.
	public final static int SMALL_TAX_DATA_READY = 11;
	// Set in onCreate and never cleared here, so getHandler serves the handler of the most
	// recently created instance.
	private static MainActivity instance;
	
	// Returns null until some instance has run onCreate.
	public static Handler getHandler(){
		return instance == null ? null : instance.handler;
	}
	
	// Created during construction with the no-argument constructor, so it is bound to the looper
	// of the thread building the activity; both cases may therefore touch views and start
	// activities.
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
		    switch(msg.what){
		    case DATA_UPDATE:
		    	String url = (String)msg.obj;
		    	updateDisplayData(url);
		    	break;
			case SMALL_TAX_DATA_READY:
				Intent intent = new Intent(MainActivity.this, SmallTaxActivity.class);
				// The parsed form values are forwarded under the same "data" key this screen
				// itself reads.
				intent.putExtra("data", (Bundle)msg.obj);
				MainActivity.this.startActivity(intent);
				break;
		    }
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tax_main);
		
		// Must be set before any path that reaches the handler through getHandler.
		instance = this;

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				MainActivity.this.finish();
			}			
		});
		
		// The submit button only closes the screen, the same as the back button.
		findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				MainActivity.this.finish();				
			}			
		});
		
		// Fills the views straight from the launching intent, so that intent must carry a "data"
		// Bundle.
		setDisplayData();
	}
	
	// Redraws the whole screen from the "data" extra; it runs from onCreate and again after
	// updateDisplayData swaps the extra, and each run sets new click listeners that replace the
	// earlier ones.
	@SuppressLint("ResourceAsColor")
	protected void setDisplayData(){
		Bundle data = getIntent().getBundleExtra("data");
		
        ((TextView)findViewById(R.id.txtCompanyName)).setText(data.getString("companyName"));		
        ((TextView)findViewById(R.id.txtTaxCode)).setText(data.getString("taxCode"));
        ((TextView)findViewById(R.id.txtManagerName)).setText(data.getString("managerName"));
        ((TextView)findViewById(R.id.txtBusiness)).setText(data.getString("business"));
        ((TextView)findViewById(R.id.txtAccountManager)).setText(data.getString("accountManager"));
        ((TextView)findViewById(R.id.txtTaxStatus)).setText(data.getString("taxStatus"));
        ((TextView)findViewById(R.id.txtCompanyType)).setText(data.getString("companyType"));
        ((TextView)findViewById(R.id.txtManagementUnit)).setText(data.getString("managementUnit"));
        ((TextView)findViewById(R.id.txtRegistDate)).setText(data.getString("registDate"));
        
        // The presence of this URL decides whether the small-scale rows exist; when it is null,
        // both rows are hidden and the status is never read.
        final String taxSmallUrl = data.getString("taxSmallUrl");
        if(taxSmallUrl == null){
        	findViewById(R.id.lytTaxSmall).setVisibility(View.GONE);
        	findViewById(R.id.lytTaxSmallSubmit).setVisibility(View.GONE);
        }else{
        	findViewById(R.id.lytTaxSmall).setVisibility(View.VISIBLE);
        	findViewById(R.id.lytTaxSmallSubmit).setVisibility(View.VISIBLE);
        	TextView txtStatus = (TextView)findViewById(R.id.txtTaxSmallStatus);
        	TextView txtSubmit = (TextView)findViewById(R.id.txtTaxSmallSubmit);
        	TextView btnSubmit = (TextView)findViewById(R.id.btnTaxSmallSubmit);
        	String status = data.getString("taxSmallStatus");
        	// Status is "init", "edit" or "disp", as derived from the menu URL in
        	// updateDisplayData. With "init" the submit row is grayed and disabled. With "edit" it
        	// is black and enabled. With "disp" it is grayed, disabled and labelled as already
        	// declared. Any other value leaves the views as they were.
        	if(status.equals("init")){
        		txtStatus.setVisibility(View.GONE);
        		txtSubmit.setTextColor(getResources().getColor(R.color.gray));
        		btnSubmit.setText("未申报");
        		findViewById(R.id.lytTaxSmallSubmit).setEnabled(false);        		
        	}else if(status.equals("edit")){
        		txtStatus.setVisibility(View.VISIBLE);
        		txtSubmit.setTextColor(getResources().getColor(R.color.color_black));
        		btnSubmit.setText("未申报");
        		findViewById(R.id.lytTaxSmallSubmit).setEnabled(true);        		
        	}else if(status.equals("disp")){
        		txtStatus.setVisibility(View.VISIBLE);
        		txtSubmit.setTextColor(getResources().getColor(R.color.gray));
        		btnSubmit.setText("已申报");
        		findViewById(R.id.lytTaxSmallSubmit).setEnabled(false);        		        		
        	}
        	
        	// Tapping the row fetches the form page; tapping the submit row starts the submission
        	// flow.
        	findViewById(R.id.lytTaxSmall).setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View view) {
    				gotoTaxSmallPage();
    			}
    		});
        	
        	findViewById(R.id.lytTaxSmallSubmit).setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View view) {
    				submitTaxSmall();
    			}    			
    		});
        }
        
        // Same scheme as above, driven by the B-type URL and status keys.
        final String taxBtypeUrl = data.getString("taxBtypeUrl");
        if(taxBtypeUrl == null){
        	findViewById(R.id.lytTaxBtype).setVisibility(View.GONE);
        	findViewById(R.id.lytTaxBtypeSubmit).setVisibility(View.GONE);
        }else{
        	findViewById(R.id.lytTaxBtype).setVisibility(View.VISIBLE);
        	findViewById(R.id.lytTaxBtypeSubmit).setVisibility(View.VISIBLE);
        	TextView txtStatus = (TextView)findViewById(R.id.txtTaxBtypeStatus);
        	TextView txtSubmit = (TextView)findViewById(R.id.txtTaxBtypeSubmit);
        	TextView btnSubmit = (TextView)findViewById(R.id.btnTaxBtypeSubmit);
        	String status = data.getString("taxBtypeStatus");
        	if(status.equals("init")){
        		txtStatus.setVisibility(View.GONE);
        		txtSubmit.setTextColor(getResources().getColor(R.color.gray));
        		btnSubmit.setText("未申报");
        		findViewById(R.id.lytTaxBtypeSubmit).setEnabled(false);        		
        	}else if(status.equals("edit")){
        		txtStatus.setVisibility(View.VISIBLE);
        		txtSubmit.setTextColor(getResources().getColor(R.color.color_black));
        		btnSubmit.setText("未申报");
        		findViewById(R.id.lytTaxBtypeSubmit).setEnabled(true);        		
        	}else if(status.equals("disp")){
        		txtStatus.setVisibility(View.VISIBLE);
        		txtSubmit.setTextColor(getResources().getColor(R.color.gray));
        		btnSubmit.setText("已申报");
        		findViewById(R.id.lytTaxBtypeSubmit).setEnabled(false);        		        		
        	}
        	
        	findViewById(R.id.lytTaxBtype).setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View view) {
    				gotoTaxBtypePage();
    			}    			
    		});
        	
        	findViewById(R.id.lytTaxBtypeSubmit).setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View view) {
    				submitTaxBtype();
    			}    			
    		});
        }

        // The deduction row is shown when at least one declaration URL exists.
        if(taxSmallUrl == null && taxBtypeUrl == null){
        	findViewById(R.id.lytSubmitMoney).setVisibility(View.GONE);        	
        }else{
        	findViewById(R.id.lytSubmitMoney).setVisibility(View.VISIBLE);        	
        }
        // The listener is attached even when the row is hidden, and a hidden view receives no
        // taps.
        findViewById(R.id.lytSubmitMoney).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				submitTaxMoney();								
			}    			
		});        		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	// Fetches the given page decoded as GBK, scrapes registration fields and menu links into a new
	// Bundle, stores it as the intent's "data" extra and redraws. On an IO or state error the
	// fetch yields null.
	private void updateDisplayData(final String url){
		new ActivityUtils.AsyncLoader<String, String>(this){
			@Override
			protected String doInBackground(String... params) {
				final String url = params[0];
				String ret = null;
				
				try {
					ret = HttpUtils.getString(url, null, Charset.forName("GBK"));
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}			

				return ret;
			}

			@Override
			protected void display(String data) {
				// The base URI lets Jsoup resolve relative links in the page.
				Document doc = Jsoup.parse(data, "http://wssb.dlntax.gov.cn");
				// The registration table is found by its width; title cells and value cells are
				// then told apart by background colour.
				Elements es = doc.select("table[width=355]  > tbody");
				
				Bundle out = new Bundle();
				
				{
					// pattern: td[bgcolor=CED7D6]
					Elements esTitle = es.select("tr > td[bgcolor=CED7D6]");
					Elements esValue = es.select("tr > td[bgcolor=E3ECEB]");
					
					// Values are mapped by position, so index 0 is the tax code, 1 the company
					// name and so on up to 8 the registration date; the page must list at least
					// nine title cells. Full-width spaces are stripped from each value.
					if(esTitle.size() >= 9){
						out.putString("taxCode", esValue.get(0).text().trim().replace("　", ""));
						out.putString("companyName", esValue.get(1).text().trim().replace("　", ""));
						out.putString("managerName", esValue.get(2).text().trim().replace("　", ""));
						out.putString("business", esValue.get(3).text().trim().replace("　", ""));
						out.putString("taxStatus", esValue.get(4).text().trim().replace("　", ""));
						out.putString("accountManager", esValue.get(5).text().trim().replace("　", ""));
						out.putString("companyType", esValue.get(6).text().trim().replace("　", ""));
						out.putString("managementUnit", esValue.get(7).text().trim().replace("　", ""));
						out.putString("registDate", esValue.get(8).text().trim().replace("　", ""));
					}
					
					// Menu links are searched only when the tenth title cell, with full-width
					// spaces removed, equals "小规模".
					if(esTitle.size() >= 10 && esTitle.get(9).text().replace("　", "").equals("小规模")){
						try {
							BufferedReader br = new BufferedReader(new StringReader(data));
							String line = null;
							
							// The raw HTML is scanned line by line because the menu links are
							// arguments of script calls rather than DOM elements.
							while(( line = br.readLine()) != null){
								// pattern: fw_menu_5.addMenuItem 
								if(line.contains("fw_menu_5.addMenuItem") ) {
									// The URL is the text between the first two single quotes. A
									// line that lacks a quote skips the rest of this iteration,
									// including the later check.
									int si = line.indexOf("'");
									if(si == -1)
										continue;
									
									int ei = line.indexOf("'", si+1);
									if(ei == -1)
										continue;
									
									// Example: a quoted path "/x/initial" becomes the site base
									// plus "/x/initial", which yields status "init".
									String url = "http://wssb.dlntax.gov.cn" + line.substring(si+1, ei);
									// The status is taken from the URL by checking "initial",
									// "edit" and "display" in that order. If none matches, only
									// the URL is stored.
									if(line.contains("小规模纳税")){
										if(url.contains("initial"))
											out.putString("taxSmallStatus", "init");
										else if(url.contains("edit"))
											out.putString("taxSmallStatus", "edit");
										else if(url.contains("display"))
											out.putString("taxSmallStatus", "disp");
										out.putString("taxSmallUrl", url);										
									}else if(line.contains("正式申报")){
										// The formal-declaration menu entry supplies the URL used
										// later by submitTaxSmall.
										out.putString("taxSmallSubmitUrl", url);
									}											
								}
								
								// pattern: fw_menu_9.addMenuItem 
								if(esTitle.size() >= 11 && line.contains("fw_menu_9.addMenuItem") ) {
									int si = line.indexOf("'");
									if(si == -1)
										continue;
									
									int ei = line.indexOf("'", si+1);
									if(ei == -1)
										continue;
									
									String url = "http://wssb.dlntax.gov.cn" + line.substring(si+1, ei);
									if(line.contains("企业所得税月（季）度纳税申报表（B类）")){
										if(url.contains("initial"))
											out.putString("taxBtypeStatus", "init");
										else if(url.contains("edit"))
											out.putString("taxBtypeStatus", "edit");
										else if(url.contains("display"))
											out.putString("taxBtypeStatus", "disp");
										// Together with the status, this URL enables the B-type
										// rows in setDisplayData.
										out.putString("taxBtypeUrl", url);										
									}else if(line.contains("正式申报")){
										// Read later by submitTaxBtype.
										out.putString("taxBtypeSubmitUrl", url);
									}
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					// The deduction link is searched for whatever the title count. A line
					// mentioning "扣款" but not "扣款查询" supplies it, and a later match overwrites an
					// earlier one.
					try {
						BufferedReader br = new BufferedReader(new StringReader(data));
						String line = null;
						
						while(( line = br.readLine()) != null){
							// pattern: fw_menu_6.addMenuItem 
							if(line.contains("fw_menu_6.addMenuItem") ) {
								int si = line.indexOf("'");
								if(si == -1)
									continue;
								
								int ei = line.indexOf("'", si+1);
								if(ei == -1)
									continue;
								
								String url = "http://wssb.dlntax.gov.cn" + line.substring(si+1, ei);
								if(line.contains("扣款") && !line.contains("扣款查询")){
									out.putString("taxMoneySubmitUrl", url);	
								}											
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				// The same intent object is returned by getIntent, so the submit helpers read
				// these new URLs afterwards.
				MainActivity.this.getIntent().putExtra("data", out);
				MainActivity.this.setDisplayData();
			}			
		}.execute(url);
	}
	
	// Fetches a submit page as UTF-8. A page with one deduction form is parsed and opened in
	// MoneyTaxActivity. A message page instead shows a dialog whose OK button asks this activity
	// to rescrape a linked page.
	private void submitTax(final String url){
		new ActivityUtils.AsyncLoader<String, String>(this) {
			@Override
			protected String doInBackground(String... params) {
				String ret = null;
				try {
					ret = HttpUtils.getString(params[0], null, Charset.forName("UTF-8"));
				} catch (IllegalStateException | IOException e1) {}
				return ret;
			}
			
			@Override
			protected void display(final String urlData) {
				final Document doc = Jsoup.parse(urlData, "http://wssb.dlntax.gov.cn");
				
				Elements form = doc.select("form[name=kkform]");
				
				// Exactly one kkform marks the deduction form page; any other count falls through
				// to the message-page handling.
				if(form.size() == 1){
					Bundle bundle = new Bundle();
					
					// Info cells are read by position, from 1 to 5; cell 0 is not used.
					Elements basicElements = doc.select("table[id=sbxxTbl] > tbody > tr > td");
					bundle.putString("taxNum", basicElements.get(1).text());
					bundle.putString("userName", basicElements.get(2).text());
					bundle.putString("userBank", basicElements.get(3).text());
					bundle.putString("userBankNum", basicElements.get(4).text());
					bundle.putString("message", basicElements.get(5).text());

					HashMap<String, String> formItems = new HashMap<String, String>();
					// Inputs directly under a form become name-to-value pairs; a repeated name
					// keeps its last value.
					Elements formEles = doc.select("form > input");
					Iterator<Element> ite = formEles.iterator();
					while(ite.hasNext()){
						Element item = ite.next();
						formItems.put(item.attr("name"), item.attr("value"));
					}
					
					ArrayList<HashMap<String, Object>> taxInfo = new ArrayList<HashMap<String, Object>>();
					// Each row of the kkTby body becomes one map. It holds the row's inputs by
					// name, a flag telling whether JKQX carries a disabled attribute, a
					// JKQX_checked flag starting false, and the text of the sixth and eighth
					// cells.
					ite = doc.select("table[class=SBB] > tbody[id=kkTby] > tr").iterator();
					while(ite.hasNext()){
						Element item = ite.next();
						
						HashMap<String, Object> taxItem = new HashMap<String, Object>();
						
						Elements trEles = item.select("input");
						Iterator<Element> trit = trEles.iterator();
						while(trit.hasNext()){
							Element trItem = trit.next();
							taxItem.put(trItem.attr("name"), trItem.attr("value"));
							if("JKQX".equals(trItem.attr("name"))){
								// JKQX disabled
								Boolean disabled =  trItem.attributes().hasKey("disabled");
								taxItem.put("boolean_JKQX_disabled", disabled);
								
								// initially unchecked
								taxItem.put("JKQX_checked", false);
							}
						}
						
						Elements tdEles = item.select("td");
						taxItem.put("string_status", tdEles.get(5).text());
						taxItem.put("string_flag", tdEles.get(7).text());
						
						taxInfo.add(taxItem);
					}
					
					// HashMap and ArrayList are Serializable, which is what lets them travel
					// inside the Bundle.
					bundle.putSerializable("formItems", formItems);
					bundle.putSerializable("taxInfo", taxInfo);
					
					Log.d("MainActivity", "bundle: "+bundle);
					
					Intent intent = new Intent(MainActivity.this, MoneyTaxActivity.class);
					intent.putExtra("data", bundle);
					MainActivity.this.startActivity(intent);
				}else{
					Elements es = doc.select("td[align=left]");
					// Exactly two left-aligned cells mark the message page. The message is the
					// text between the first and second full-width colons of the first cell.
					if(es.size() == 2) {
						AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
						
				        String message = es.get(0).text().split("：")[1];
				        
						alertDialog.setMessage(message);
						alertDialog.setCanceledOnTouchOutside(false);
						alertDialog.setCancelable(false);
						
						alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int whichButton) {
								// abs:href resolves the link against the base URI given to Jsoup.
								String url = doc.select("table[width=400] > tbody > tr[height=30] > td > a").attr("abs:href");
								
								Handler handler = MainActivity.getHandler();
								// The DATA_UPDATE case passes this URL to updateDisplayData, which
								// refreshes the screen's data.
								Message msg = handler.obtainMessage(DATA_UPDATE, url);
								handler.sendMessage(msg);
							}
						});
						
						alertDialog.show();
					}					
				}
			}
		}.execute(url);
	}
	
	// These three helpers only choose which URL, stored by updateDisplayData, goes to submitTax.
	private void submitTaxSmall(){
		String url = getIntent().getBundleExtra("data").getString("taxSmallSubmitUrl");
		submitTax(url);
	}

	private void submitTaxBtype(){
		String url = getIntent().getBundleExtra("data").getString("taxBtypeSubmitUrl");
		submitTax(url);
	}
	
	private void submitTaxMoney(){
		String url = getIntent().getBundleExtra("data").getString("taxMoneySubmitUrl");
		submitTax(url);
	}
	
	// Fetches the small-scale form, flattens selected inputs into a Bundle keyed by input name,
	// adds a TABLE_ACTION value and posts the Bundle to the handler as SMALL_TAX_DATA_READY.
	private void gotoTaxSmallPage(){
		String url = getIntent().getBundleExtra("data").getString("taxSmallUrl");
		new ActivityUtils.AsyncLoader<String, String>(this){
			private boolean display;
			@Override
			protected String doInBackground(String... params) {
				final String url = params[0];
				// A URL containing "display" marks a read-only form; this is kept for the
				// TABLE_ACTION choice in display().
				display = url.contains("display");
				
				String ret = null;
				try {
					ret = HttpUtils.getString(url, null, Charset.forName("UTF-8"));
				} catch (IllegalStateException | IOException e1) {}
				return ret;
			}
			
			@Override
			protected void display(final String urlData) {
				final Document doc = Jsoup.parse(urlData);
				
				final Bundle data = new Bundle();

				// The selections run in sequence: prefixed hidden inputs, table inputs, then a few
				// fixed names. A name found by more than one selection keeps the value of the
				// later one.
				Elements es = doc.select("input[type=hidden]").select("input[name^=HWLW_BNLJ_]");
				for(Element e : es){
					data.putString(e.attr("name"), e.attr("value"));
				}
				es = doc.select("input[type=hidden]").select("input[name^=FW_BNLJ_]");
				for(Element e : es){
					data.putString(e.attr("name"), e.attr("value"));
				}

				es = doc.select("table[class=SBB] > tbody > tr > td >input");
				for(Element e : es){
					data.putString(e.attr("name"), e.attr("value"));
				}
				
				es = doc.select("input[name=TABLE_NAME]");
				for(Element e : es){
					data.putString(e.attr("name"), e.attr("value"));
				}
				
				es = doc.select("input[name=SSSQ_Q]");
				for(Element e : es){
					data.putString(e.attr("name"), e.attr("value"));
				}

				es = doc.select("input[name=SSSQ_Z]");
				for(Element e : es){
					data.putString(e.attr("name"), e.attr("value"));
				}
				
				es = doc.select("input[name=NSRSBH]");
				for(Element e : es){
					data.putString(e.attr("name"), e.attr("value"));
				}
				
				{
					// TABLE_ACTION is "display" for read-only pages. Otherwise the first centred
					// link decides: only checkdata_commit() gives "insert", only
					// checkdata_commit1() gives "update", and both or neither leave it empty.
					String saveStatus = "";
					if(display){
						saveStatus = "display";
					}else{
						es = doc.select("div[align=center] > a");
						if(es.size() >= 1){
							String tmp = es.get(0).attr("href"); 
							boolean insert = tmp.contains("checkdata_commit()");
							boolean update = tmp.contains("checkdata_commit1()");
							if(insert && !update){
								saveStatus = "insert";
							}else if(!insert && update){
								saveStatus = "update";
							}
						}
					}
					data.putString("TABLE_ACTION", saveStatus);
				}
				
				
				// The Bundle goes through the handler rather than straight to startActivity; the
				// handler then opens SmallTaxActivity.
				Message msg = new Message();
				msg.what = SMALL_TAX_DATA_READY;
				msg.obj = data;
				MainActivity.this.handler.sendMessage(msg);
			}
		}.execute(url);		
	}
	
	// Fetches the B-type form. If its title matches, all inputs plus parsed calculation arguments
	// and TABLE_ACTION are sent to BtypeTaxActivity; otherwise a fixed notice is shown.
	private void gotoTaxBtypePage(){
		String url = getIntent().getBundleExtra("data").getString("taxBtypeUrl");
		new ActivityUtils.AsyncLoader<String, String>(this){
			private boolean display;
			@Override
			protected String doInBackground(String... params) {
				final String url = params[0];
				display = url.contains("display");
				
				String ret = null;
				try {
					ret = HttpUtils.getString(url, null, Charset.forName("UTF-8"));
				} catch (IllegalStateException | IOException e1) {}
				return ret;
			}
			
			@Override
			protected void display(final String urlData) {
				final Document doc = Jsoup.parse(urlData);
				
				// The page title tells the B-type form apart from any other page the server
				// returns.
				if(doc.title().equals("企业所得税月（季）度纳税申报表（B类）")){
					final Bundle data = new Bundle();
					
					// Every input is copied by name; inputs without a name attribute all share the
					// empty-string key.
					Elements es = doc.select("input");
					for(Element e : es){
						data.putString(e.attr("name"), e.attr("value"));
						// The arguments of the cal11 call in the onblur handler are stored as an
						// array. Example: "cal11(a,b,c);cal13();check13();" starts just past
						// "cal11", skips the "(", ends before ");cal13();check13();" and yields
						// ["a","b","c"] under ASRZE_SRZE_cal.
						if(e.attr("name").equals("ASRZE_SRZE")){
							final String onblur = e.attr("onblur");
							int startIndex = onblur.indexOf("cal11");
							if(startIndex != -1){
								startIndex += "cal11".length(); 
								int endIndex = onblur.indexOf(");cal13();check13();");
								if(endIndex != -1){
									String tmp = onblur.substring(startIndex+1, endIndex);
									String[] calData = tmp.split(",");
									data.putStringArray(e.attr("name")+"_cal", calData);
								}
							}
						}
					}

					{
						String saveStatus = "";
						if(display){
							saveStatus = "display";
						}else{
							// Same rule as the small-scale page, using the first link in the mypop
							// div: only checkdata1() gives "insert", and only checkdata_u() gives
							// "update".
							es = doc.select("div[class=mypop] > a");
							if(es.size() >= 1){
								String tmp = es.get(0).attr("href");
								boolean insert = tmp.contains("checkdata1()");
								boolean update = tmp.contains("checkdata_u()");
								if(insert && !update){
									saveStatus = "insert";
								}else if(!insert && update){
									saveStatus = "update";
								}
							}
						}
						data.putString("TABLE_ACTION", saveStatus);
					}
					
					// This launch is direct, unlike the small-scale path, which goes through the
					// handler.
					Intent intent = new Intent(getContext(), BtypeTaxActivity.class);
					intent.putExtra("data", data);
					getContext().startActivity(intent);					
				}else{
					AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
					
			        // Shown for any page whose title differs.
			        String message = "你不是核定征收纳税人！";
			        
					alertDialog.setMessage(message);
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.setCancelable(false);
					
					// The listener does nothing, so pressing OK only closes the dialog.
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton) {
							
						}
					});
					
					alertDialog.show();					
				}
			}
		}.execute(url);
	}	
}
