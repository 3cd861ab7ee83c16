/*
 * Shows a tax return form whose input fields are loaded from, and written back to, the "data"
 * Bundle of the launching Intent, which acts as the single store for every field. Edits flow from
 * the EditTexts into the Bundle through setValues, and the calcValue methods then derive further
 * rows from Bundle values only. Those derived values are written back into the Bundle and partly
 * shown in the disValue views. On submit, the year-to-date and tax rows are computed and the
 * cross-field rules are checked. The whole Bundle is then posted as a form in the background, and
 * the server's reply is parsed to show a message and pass a link to MainActivity. A custom numeric
 * keyboard replaces the system input method for every field.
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
import android.text.TextWatcher;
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
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * 小规模纳税人,月(季)度报表(适用小企业会计准则纳税人)
 *
 */
public class SmallTaxActivity extends Activity {

    /**
     * Maps each editable field id to the Bundle key it reads and writes. Insertion order matters
     * because initKeyboardView builds editList from these keys, so Prev/Next move in this order:
     * ediValue7 is followed by ediValue17, not ediValue8.
     */
    private static LinkedHashMap<Integer, String> viewNameMap = new LinkedHashMap<Integer, String>();

    static {

        viewNameMap.put(R.id.ediValue0, "YSHWJLW_BQS_1");
        viewNameMap.put(R.id.ediValue1, "YSFW_BQS_1");
        viewNameMap.put(R.id.ediValue2, "YSHWJLW_BQS_2");
        viewNameMap.put(R.id.ediValue3, "YSFW_BQS_2");
        viewNameMap.put(R.id.ediValue4, "YSHWJLW_BQS_3");
        viewNameMap.put(R.id.ediValue5, "YSFW_BQS_3");
        viewNameMap.put(R.id.ediValue6, "YSHWJLW_BQS_4");
        viewNameMap.put(R.id.ediValue7, "YSHWJLW_BQS_5");
        viewNameMap.put(R.id.ediValue17, "YSHWJLW_BQS_15");
        viewNameMap.put(R.id.ediValue18, "YSFW_BQS_15");
        viewNameMap.put(R.id.ediValue19, "YSHWJLW_BQS_16");
        viewNameMap.put(R.id.ediValue20, "YSFW_BQS_16");
        viewNameMap.put(R.id.ediValue21, "YSHWJLW_BQS_17");
        viewNameMap.put(R.id.ediValue22, "YSFW_BQS_17");
        viewNameMap.put(R.id.ediValue12, "YSHWJLW_BQS_8");
        viewNameMap.put(R.id.ediValue13, "YSFW_BQS_8");
        viewNameMap.put(R.id.ediValue14, "YSHWJLW_BQS_9");
        viewNameMap.put(R.id.ediValue15, "YSFW_BQS_9");
        viewNameMap.put(R.id.ediValue16, "YSHWJLW_BQS_11");
        viewNameMap.put(R.id.ediValue23, "YSFW_BQS_11");
    }
    
    /**
     * Returns the live key set, so iteration follows the put order in the static block.
     */
    private Set<Integer> getEditViewIds() {
        return viewNameMap.keySet();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every findViewById cast below assumes tax_small contains these ids. Fields map to
        // EditText and disValue ids map to TextView.
        setContentView(R.layout.tax_small);

        //返回按钮
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //申报按钮
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fields are copied into the Bundle before submit so its calculations and check
                // see what is on screen.
                setValues();
                submit();
            }
        });

        //删除按钮
        findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marking the shared Bundle with TABLE_ACTION "delete" makes the posted form carry
                // that action instead of the one the activity was opened with.
                Bundle bundle = getIntent().getBundleExtra("data");
                bundle.putString("TABLE_ACTION", "delete");
                setValues();
                submit();
            }
        });

        // Fields are filled before any TextWatcher is attached, so loading values does not trigger
        // recalculation; the explicit calculation at the end of onCreate does that once.
        setDisplayValues();

        initKeyboardView();

        //输入监听(计算)
        addCalcValue6Listener(R.id.ediValue17);
        // Rows 15 to 17 feed row 6 and rows 18 to 20, so edits there rerun calcValue_6; rows 1 and
        // 4 feed row 10.
        addCalcValue6Listener(R.id.ediValue18);
        addCalcValue6Listener(R.id.ediValue19);
        addCalcValue6Listener(R.id.ediValue20);
        addCalcValue6Listener(R.id.ediValue21);
        addCalcValue6Listener(R.id.ediValue22);
        addCalcValue10Listener(R.id.ediValue0);
        addCalcValue10Listener(R.id.ediValue1);
        addCalcValue10Listener(R.id.ediValue6);

        //计算确认栏
        setValues();
        // setValues runs first so both calculations start from the on-screen values rounded to two
        // places rather than from raw Bundle strings.
        calcValue_6();
        calcValue_10();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returning false means no options menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * In "display" mode every field is disabled and both action buttons are hidden, giving a
     * read-only view. In every mode the fields are then filled from the Bundle, with a missing or
     * empty key shown as 0.00.
     */
    private void setDisplayValues() {
        Bundle bundle = getIntent().getBundleExtra("data");
        String action = bundle.getString("TABLE_ACTION");
        if (action.equals("display")) {
            for (int id : getEditViewIds()) {
                findViewById(id).setEnabled(false);
            }
            findViewById(R.id.btnDelete).setVisibility(View.INVISIBLE);
            findViewById(R.id.btn_submit).setVisibility(View.INVISIBLE);
        }
        for (int key : getEditViewIds()) {
            setDisplayValue(key, getValue(viewNameMap.get(key)));
        }
    }

    /**
     * 输入变化时计算第6行
     * @param id
     */
    private void addCalcValue6Listener(int id) {
        EditText view = (EditText)findViewById(id);
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // Every keystroke copies all twenty fields into the Bundle, not just this one,
                // before recalculating.
                setValues();
                calcValue_6();
            }
        });
    }

    /**
     * 输入变化时计算第10行
     * @param id
     */
    private void addCalcValue10Listener(int id) {
        EditText view = (EditText)findViewById(id);
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                setValues();
                calcValue_10();
            }
        });
    }

    /**
     * Writes each field to its Bundle key at scale 2 with half-up rounding, so typing "12.345"
     * stores "12.35" and an empty or non-numeric field stores "0.00".
     */
    private void setValues() {
        for (int key : getEditViewIds()) {
            setValue(viewNameMap.get(key), getDisplayValue(key));
        }
    }

    /**
     * Reads a view as EditText and falls back to TextView if the cast fails. Text that BigDecimal
     * cannot parse, including an empty string or "1.2a", yields 0 instead of an error.
     */
    private BigDecimal getDisplayValue(int id) {
        String strValue;
        try {
            strValue = ((EditText) findViewById(id)).getText().toString();
        } catch (Exception e) {
            strValue = ((TextView) findViewById(id)).getText().toString();
        }
        BigDecimal val;
        try {
            val = new BigDecimal(strValue);
        } catch (Exception e) {
            val = new BigDecimal(0);
        }
        return val;
    }

    /**
     * Uses the same EditText-then-TextView cast fallback as getDisplayValue, so it serves both the
     * input fields and the disValue labels.
     */
    private void setDisplayValue(int id, BigDecimal value) {
        try {
            ((EditText) findViewById(id)).setText(value.toString());
        } catch (Exception e) {
            ((TextView) findViewById(id)).setText(value.toString());
        }
    }

    /**
     * Year-to-date (BNLJ) rows are refreshed for each listed item before rows 10, 12 and 14. Row
     * 12 reads row 10 and row 14 reads row 12, so this order must stay.
     */
    private void submit() {
        calcValue_bnlj_hwlw(1);
        calcValue_bnlj_hwlw(2);
        calcValue_bnlj_hwlw(3);
        calcValue_bnlj_hwlw(4);
        calcValue_bnlj_hwlw(5);
        calcValue_bnlj_hwlw(6);
        calcValue_bnlj_hwlw(8);
        calcValue_bnlj_hwlw(9);
        calcValue_bnlj_hwlw(11);

        calcValue_bnlj_fw(1);
        calcValue_bnlj_fw(2);
        calcValue_bnlj_fw(3);
        calcValue_bnlj_fw(6);
        calcValue_bnlj_fw(8);
        calcValue_bnlj_fw(9);
        calcValue_bnlj_fw(11);

        // Row 10 is recomputed here because the Bundle may have changed since the last
        // keystroke-driven calculation.
        calcValue_10();
        calcValue_12_14();

        // An empty string from check means every rule passed; otherwise its first error message is
        // shown as a toast and nothing is sent.
        final String strErr = check();
        if (strErr.equals("")) {
            // Copies every Bundle entry, including computed rows and TABLE_ACTION, into the form
            // map sent to the server.
            Map<String, Object> data = new HashMap<String, Object>();
            Bundle bundle = getIntent().getBundleExtra("data");
            Set<String> keys = bundle.keySet();
            Iterator<String> kit = keys.iterator();
            while (kit.hasNext()) {
                String key = kit.next();
                data.put(key, bundle.getString(key));
            }
            // doInBackground runs the POST off the UI thread. An IllegalStateException or
            // IOException is swallowed, so the result passed to display is null.
            new ActivityUtils.AsyncLoader<Map<String, Object>, String>(this) {
                @Override
                protected String doInBackground(Map<String, Object>... params) {
                    Map<String, Object> data = params[0];
                    String docString = null;
                    try {
                        docString = HttpUtils.post("http://wssb.dlntax.gov.cn/etax2006/MainServlet", data, Charset.forName("UTF-8"));
                    } catch (IllegalStateException | IOException e) {
                    }
                    return docString;
                }

                @Override
                protected void display(String data) {
                    // The base URI lets the "abs:href" lookup below turn a relative link into an
                    // absolute one.
                    final Document doc = Jsoup.parse(data, "http://wssb.dlntax.gov.cn");
                    Elements es = doc.select("td[align=left]");
                    // Only a reply with exactly two left-aligned table cells is treated as a
                    // result page; any other reply leaves the screen unchanged with no feedback.
                    if (es.size() == 2) {
                        AlertDialog alertDialog = new AlertDialog.Builder(SmallTaxActivity.this).create();
                        // The message is the part of the first cell's text after the first
                        // full-width colon ("："), so "结果：成功" becomes "成功".
                        String message = es.get(0).text().split("：")[1];
                        alertDialog.setMessage(message);
                        alertDialog.setCanceledOnTouchOutside(false);
                        alertDialog.setCancelable(false);
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The link target is handed to MainActivity's Handler as
                                // DATA_UPDATE before this activity finishes. The dialog is modal,
                                // so this only happens through OK.
                                String url = doc.select("table[width=400] > tbody > tr[height=30] > td > a").attr("abs:href");
                                Handler handler = MainActivity.getHandler();
                                Message msg = handler.obtainMessage(MainActivity.DATA_UPDATE, url);
                                handler.sendMessage(msg);
                                SmallTaxActivity.this.finish();
                            }
                        });
                        alertDialog.show();
                    }
                }
            }.execute(data);

        } else {
            Toast.makeText(this, strErr, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads a Bundle string as BigDecimal. A missing or empty key counts as 0.00, so calculations
     * never need a null check.
     */
    private BigDecimal getValue(String key) {
        Bundle data = getIntent().getBundleExtra("data");
        String value = data.getString(key);
        if (value == null || "".equals(value))
            value = "0.00";
        return new BigDecimal(value);
    }

    private void setValue(String key, BigDecimal value) {
        setValue(key, value, 2);
    }

    /**
     * Stores the value as a plain string with the given scale and half-up rounding, replacing any
     * earlier entry under the same key.
     */
    private void setValue(String key, BigDecimal value, int scale) {
        Bundle data = getIntent().getBundleExtra("data");
        data.remove(key);
        data.putString(key, value.setScale(scale, BigDecimal.ROUND_HALF_UP).toString());
    }

    /**
     * Year-to-date for item n is the prior total under HWLW_BNLJ_n plus this period's
     * YSHWJLW_BQS_n. For example, 5000.00 + 1000.00 stores YSHWJLW_BNLJ_n = 6000.00. The services
     * variant below uses FW_ and YSFW_ keys the same way.
     */
    private void calcValue_bnlj_hwlw(int nItem) {
        final String strIndex = Integer.toString(nItem);
        final BigDecimal value = getValue("HWLW_BNLJ_" + strIndex).add(getValue("YSHWJLW_BQS_" + strIndex));
        setValue("YSHWJLW_BNLJ_" + strIndex, value);
    }

    private void calcValue_bnlj_fw(int nItem) {
        final String strIndex = Integer.toString(nItem);
        final BigDecimal value = getValue("FW_BNLJ_" + strIndex).add(getValue("YSFW_BQS_" + strIndex));
        setValue("YSFW_BNLJ_" + strIndex, value);
    }

    /**
     * Row 6 is the sum of rows 15, 16 and 17 in each column. Its year-to-date value adds the prior
     * total, and rows 18, 19 and 20 are 3% of rows 6, 15 and 16. For example, with 100, 200 and
     * 300 in rows 15 to 17, row 6 is 600.00, row 18 is 18.00, row 19 is 3.00 and row 20 is 6.00.
     */
    private void calcValue_6() {
        BigDecimal YSHWJLW_BQS_6 = getValue("YSHWJLW_BQS_15").add(getValue("YSHWJLW_BQS_16")).add(getValue("YSHWJLW_BQS_17"));
        YSHWJLW_BQS_6 = YSHWJLW_BQS_6.setScale(2, BigDecimal.ROUND_HALF_UP);
        setValue("YSHWJLW_BQS_6", YSHWJLW_BQS_6);

        BigDecimal YSFW_BQS_6 = getValue("YSFW_BQS_15").add(getValue("YSFW_BQS_16")).add(getValue("YSFW_BQS_17"));
        YSFW_BQS_6 = YSFW_BQS_6.setScale(2, BigDecimal.ROUND_HALF_UP);
        setValue("YSFW_BQS_6", YSFW_BQS_6);

        BigDecimal YSHWJLW_BNLJ_6 = getValue("HWLW_BNLJ_6").add(getValue("YSHWJLW_BQS_6"));
        YSHWJLW_BNLJ_6 = YSHWJLW_BNLJ_6.setScale(2, BigDecimal.ROUND_HALF_UP);
        setValue("YSHWJLW_BNLJ_6", YSHWJLW_BNLJ_6);

        BigDecimal YSFW_BNLJ_6 = getValue("FW_BNLJ_6").add(getValue("YSFW_BQS_6"));
        YSFW_BNLJ_6 = YSFW_BNLJ_6.setScale(2, BigDecimal.ROUND_HALF_UP);
        setValue("YSFW_BNLJ_6", YSFW_BNLJ_6);

        
        // Row 18 is read back from the Bundle only after row 6 has been stored, so the steps
        // inside this method cannot be reordered.
        BigDecimal YSHWJLW_BQS_18 = getValue("YSHWJLW_BQS_6").multiply(BigDecimal.valueOf(0.03));
        YSHWJLW_BQS_18 = YSHWJLW_BQS_18.setScale(2, BigDecimal.ROUND_HALF_UP);
        setValue("YSHWJLW_BQS_18", YSHWJLW_BQS_18);

        BigDecimal YSFW_BQS_18 = getValue("YSFW_BQS_6").multiply(BigDecimal.valueOf(0.03));
        YSFW_BQS_18 = YSFW_BQS_18.setScale(2, BigDecimal.ROUND_HALF_UP);
        setValue("YSFW_BQS_18", YSFW_BQS_18);

        BigDecimal YSHWJLW_BNLJ_18 = getValue("HWLW_BNLJ_18").add(getValue("YSHWJLW_BQS_18"));
        YSHWJLW_BNLJ_18 = YSHWJLW_BNLJ_18.setScale(2, BigDecimal.ROUND_HALF_UP);
        setValue("YSHWJLW_BNLJ_18", YSHWJLW_BNLJ_18);

        BigDecimal YSFW_BNLJ_18 = getValue("FW_BNLJ_18").add(getValue("YSFW_BQS_18"));
        YSFW_BNLJ_18 = YSFW_BNLJ_18.setScale(2, BigDecimal.ROUND_HALF_UP);
        setValue("YSFW_BNLJ_18", YSFW_BNLJ_18);

        
        BigDecimal YSHWJLW_BQS_19 = getValue("YSHWJLW_BQS_15").multiply(BigDecimal.valueOf(0.03));
        YSHWJLW_BQS_19 = YSHWJLW_BQS_19.setScale(2, BigDecimal.ROUND_HALF_UP);
        setValue("YSHWJLW_BQS_19", YSHWJLW_BQS_19);

        BigDecimal YSFW_BQS_19 = getValue("YSFW_BQS_15").multiply(BigDecimal.valueOf(0.03));
        YSFW_BQS_19 = YSFW_BQS_19.setScale(2, BigDecimal.ROUND_HALF_UP);
        setValue("YSFW_BQS_19", YSFW_BQS_19);

        BigDecimal YSHWJLW_BNLJ_19 = getValue("HWLW_BNLJ_19").add(getValue("YSHWJLW_BQS_19"));
        YSHWJLW_BNLJ_19 = YSHWJLW_BNLJ_19.setScale(2, BigDecimal.ROUND_HALF_UP);
        setValue("YSHWJLW_BNLJ_19", YSHWJLW_BNLJ_19);

        BigDecimal YSFW_BNLJ_19 = getValue("FW_BNLJ_19").add(getValue("YSFW_BQS_19"));
        YSFW_BNLJ_19 = YSFW_BNLJ_19.setScale(2, BigDecimal.ROUND_HALF_UP);
        setValue("YSFW_BNLJ_19", YSFW_BNLJ_19);

        //第20行
        BigDecimal YSHWJLW_BQS_20 = getValue("YSHWJLW_BQS_16").multiply(BigDecimal.valueOf(0.03));
        YSHWJLW_BQS_20 = YSHWJLW_BQS_20.setScale(2, BigDecimal.ROUND_HALF_UP);
        setValue("YSHWJLW_BQS_20", YSHWJLW_BQS_20);

        BigDecimal YSFW_BQS_20 = getValue("YSFW_BQS_16").multiply(BigDecimal.valueOf(0.03));
        YSFW_BQS_20 = YSFW_BQS_20.setScale(2, BigDecimal.ROUND_HALF_UP);
        setValue("YSFW_BQS_20", YSFW_BQS_20);

        BigDecimal YSHWJLW_BNLJ_20 = getValue("HWLW_BNLJ_20").add(getValue("YSHWJLW_BQS_20"));
        YSHWJLW_BNLJ_20 = YSHWJLW_BNLJ_20.setScale(2, BigDecimal.ROUND_HALF_UP);
        setValue("YSHWJLW_BNLJ_20", YSHWJLW_BNLJ_20);

        BigDecimal YSFW_BNLJ_20 = getValue("FW_BNLJ_20").add(getValue("YSFW_BQS_20"));
        YSFW_BNLJ_20 = YSFW_BNLJ_20.setScale(2, BigDecimal.ROUND_HALF_UP);
        setValue("YSFW_BNLJ_20", YSFW_BNLJ_20);

        // Only row 6 of each column is shown on screen; rows 18 to 20 live only in the Bundle.
        setDisplayValue(R.id.disValue1, getValue("YSHWJLW_BQS_6"));
        setDisplayValue(R.id.disValue2, getValue("YSFW_BQS_6"));
    }

    /**
     * Row 10 for goods is 3% of row 1 plus 3% of row 4; for services it is 3% of row 1 only. Any
     * negative result, and any negative year-to-date, is stored as 0.00. For example, 1000 and 200
     * give 30 + 6 = 36.00.
     */
    private void calcValue_10() {
        BigDecimal jlwBqs = getValue("YSHWJLW_BQS_1").multiply(BigDecimal.valueOf(0.03)).
                add(getValue("YSHWJLW_BQS_4").multiply(BigDecimal.valueOf(0.03)));
        // abs equals the value only when it is zero or positive, so this test catches negatives;
        // abs keeps the scale, so equals is not affected by scale differences.
        if (!jlwBqs.abs().equals(jlwBqs)) {
            jlwBqs = new BigDecimal("0.00");
        }
        setValue("YSHWJLW_BQS_10", jlwBqs);

        BigDecimal bqs = getValue("YSFW_BQS_1").multiply(BigDecimal.valueOf(0.03));
        if (!bqs.abs().equals(bqs)) {
            bqs = new BigDecimal("0.00");
        }
        setValue("YSFW_BQS_10", bqs);

        BigDecimal jlwBnlj = getValue("HWLW_BNLJ_10").add(getValue("YSHWJLW_BQS_10"));
        jlwBnlj = jlwBnlj.setScale(2, BigDecimal.ROUND_HALF_UP);
        if (!jlwBnlj.abs().equals(jlwBnlj)) {
            jlwBnlj = new BigDecimal("0.00");
        }
        setValue("YSHWJLW_BNLJ_10", jlwBnlj);

        BigDecimal bnlj = getValue("FW_BNLJ_10").add(getValue("YSFW_BQS_10"));
        bnlj = bnlj.setScale(2, BigDecimal.ROUND_HALF_UP);
        if (!bnlj.abs().equals(bnlj)) {
            bnlj = new BigDecimal("0.00");
        }
        setValue("YSFW_BNLJ_10", bnlj);

        setDisplayValue(R.id.disValue3, getValue("YSHWJLW_BQS_10"));
        setDisplayValue(R.id.disValue4, getValue("YSFW_BQS_10"));
    }

    /**
     * Row 12 is row 10 minus row 11 and may be negative, while row 14 is row 12 minus row 13 and
     * is clamped at 0.00. For example, with row 10 at 36.00 and row 11 at 6.00, row 12 is 30.00;
     * with row 13 at 40.00, row 14 becomes 0.00. Row 13 is not a form field and comes only from
     * the Bundle.
     */
    private void calcValue_12_14() {
        setValue("YSHWJLW_BQS_12", getValue("YSHWJLW_BQS_10").subtract(getValue("YSHWJLW_BQS_11")).setScale(2, BigDecimal.ROUND_HALF_UP));
        setValue("YSFW_BQS_12", getValue("YSFW_BQS_10").subtract(getValue("YSFW_BQS_11")).setScale(2, BigDecimal.ROUND_HALF_UP));

        setValue("YSHWJLW_BNLJ_12", getValue("HWLW_BNLJ_12").add(getValue("YSHWJLW_BQS_12")).setScale(2, BigDecimal.ROUND_HALF_UP));
        setValue("YSFW_BNLJ_12", getValue("FW_BNLJ_12").add(getValue("YSFW_BQS_12")).setScale(2, BigDecimal.ROUND_HALF_UP));

        BigDecimal value = getValue("YSHWJLW_BQS_12").subtract(getValue("YSHWJLW_BQS_13")).setScale(2, BigDecimal.ROUND_HALF_UP);
        if (!value.abs().equals(value)) {
            value = new BigDecimal("0.00");
        }
        setValue("YSHWJLW_BQS_14", value);

        value = getValue("YSFW_BQS_12").subtract(getValue("YSFW_BQS_13")).setScale(2, BigDecimal.ROUND_HALF_UP);
        if (!value.abs().equals(value)) {
            value = new BigDecimal("0.00");
        }
        setValue("YSFW_BQS_14", value);
    }

    /**
     * First checks that every non-empty field parses as a number. It then tests the cross-field
     * rules against the Bundle in order and returns only the first message that applies, or ""
     * when none do.
     */
    private String check() {
        String strRet = "";
        for (int id : getEditViewIds()) { // 空栏按0计，其余须是数字
            String text = ((EditText) findViewById(id)).getText().toString();
            try {
                if (!"".equals(text)) {
                    new BigDecimal(text);
                }
            } catch (NumberFormatException e) {
                return "请输入正确的数字";
            }
        }
        // Each rule compares this period's values within one column. The row 11 against row 10
        // rules subtract a small amount from row 11 first, so row 11 may exceed row 10 by up to
        // about one cent before the rule fails.
        if (getValue("YSHWJLW_BQS_2").compareTo(getValue("YSHWJLW_BQS_1")) > 0) {
            strRet = "应税货物及劳务本期数的第二栏不能大于第一栏";
        } else if (getValue("YSHWJLW_BQS_11").subtract(new BigDecimal(0.01)).compareTo(getValue("YSHWJLW_BQS_10")) > 0) {
            strRet = "应税货物及劳务本期数的第13栏不能大于第12栏的数";
        } else if (getValue("YSFW_BQS_11").subtract(new BigDecimal(0.01)).compareTo(getValue("YSFW_BQS_10")) > 0) {
            strRet = "应税服务本期数的第13栏不能大于第12栏的数";
        } else if (getValue("YSFW_BQS_2").compareTo(getValue("YSFW_BQS_1")) > 0) {
            strRet = "应税服务本期数的第二栏不能大于第一栏";
        } else if (getValue("YSHWJLW_BQS_3").compareTo(getValue("YSHWJLW_BQS_1")) > 0) {
            strRet = "应税货物及劳务本期数的第三栏不能大于第一栏";
        } else if (getValue("YSFW_BQS_3").compareTo(getValue("YSFW_BQS_1")) > 0) {
            strRet = "应税服务本期数的第三栏不能大于第一栏";
        } else if (getValue("YSHWJLW_BQS_2").add(getValue("YSHWJLW_BQS_3")).compareTo(getValue("YSHWJLW_BQS_1")) > 0) {
            strRet = "应税货物及劳务本期数的第二栏与第三栏之和不能大于第一栏";
        } else if (getValue("YSFW_BQS_2").add(getValue("YSFW_BQS_3")).compareTo(getValue("YSFW_BQS_1")) > 0) {
            strRet = "应税服务本期数的第二栏与第三栏之和不能大于第一栏";
        } else if (getValue("YSHWJLW_BQS_5").compareTo(getValue("YSHWJLW_BQS_4")) > 0) {
            strRet = "应税货物及劳务本期数的第五栏不能大于第四栏";
        } else if (getValue("YSHWJLW_BQS_9").compareTo(getValue("YSHWJLW_BQS_8")) > 0) {
            strRet = "应税货物及劳务本期数的第11栏不能大于第10栏";
        } else if (getValue("YSFW_BQS_9").compareTo(getValue("YSFW_BQS_8")) > 0) {
            strRet = "应税服务本期数的第11栏不能大于第10栏";
        }

        return strRet;
    }

    /**
     * The touch listener consumes the event by returning true, so the default touch handling of
     * the EditText does not run. Instead it hides the system input method, shows the custom
     * keyboard, puts the cursor at the end and focuses the field by hand.
     */
    private void initEditView(int id) {
        EditText view = (EditText)findViewById(id);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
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

    /**
     * Holds the fields in viewNameMap order; Prev and Next move through this list by index, and
     * the key handler uses it the same way.
     */
    private List<EditText> editList = new ArrayList<EditText>();
    /**
     * Clears editList first so calling this again does not duplicate entries. It then wires the
     * number keyboard layout and the Prev, Next and OK buttons, all of which act on whichever
     * EditText currently has focus.
     */
    public void initKeyboardView() {
        editList.clear();
        for (int id : getEditViewIds()) {
            initEditView(id);
        }

        KeyboardView keyboardView = (KeyboardView)findViewById(R.id.keyboardView);
        keyboardView.setPreviewEnabled(false);
        Keyboard symbols = new Keyboard(this, R.xml.keyboard_number);
        keyboardView.setKeyboard(symbols);
        findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = SmallTaxActivity.this.getCurrentFocus();
                if (view instanceof EditText) {
                    int index = editList.indexOf(view);

                    // No step is taken when the focused view is not in editList or is already the
                    // first field; Next stops the same way at the last field.
                    if (index != -1 && index != 0) {
                        index--;
                        EditText prev = editList.get(index);
                        prev.setSelection(prev.getText().toString().length());
                        prev.requestFocus();
                        hideSoftInput();
                        showKeyboard();
                    }
                }
            }
        });

        findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = SmallTaxActivity.this.getCurrentFocus();
                if (view instanceof EditText) {
                    int index = editList.indexOf(view);
                    if (index != -1 && index != editList.size() - 1) {
                        index++;
                        EditText next = editList.get(index);
                        next.setSelection(next.getText().toString().length());
                        next.requestFocus();
                        hideSoftInput();
                        showKeyboard();
                    }
                }
            }
        });

        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        keyboardView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
            @Override
            public void onKey(int primaryCode, int[] keyCodes) {
                View view = SmallTaxActivity.this.getCurrentFocus();
                if (view instanceof EditText) {
                    EditText edit = (EditText)view;
                    Editable editable = edit.getText();
                    int start = edit.getSelectionStart();
                    // Besides Done and Delete, two key codes in the number layout repeat the Prev
                    // and Next button behaviour. Every other code is inserted at the cursor as a
                    // single character.
                    if (primaryCode == Keyboard.KEYCODE_DONE) {
                        hideKeyboard();
                    } else if (primaryCode == 57419) {
                        int index = editList.indexOf(view);
                        if (index != -1 && index != 0) {
                            index--;
                            EditText prev = editList.get(index);
                            prev.setSelection(prev.getText().toString().length());
                            prev.requestFocus();
                            hideSoftInput();
                            showKeyboard();
                        }
                    } else if (primaryCode == 57421) {
                        int index = editList.indexOf(view);
                        if (index != -1 && index != editList.size() - 1) {
                            index++;
                            EditText next = editList.get(index);
                            next.setSelection(next.getText().toString().length());
                            next.requestFocus();
                            hideSoftInput();
                            showKeyboard();
                        }
                    } else if (primaryCode == Keyboard.KEYCODE_DELETE) {
                        // Removes the character just before the cursor, provided the field is not
                        // empty.
                        if (editable != null && editable.length() > 0) {
                            editable.delete(start - 1, start);
                        }
                    } else {
                        editable.insert(start, Character.toString((char) primaryCode));
                    }
                }
            }

            @Override
            public void onPress(int primaryCode) {

            }

            @Override
            public void onRelease(int primaryCode) {

            }

            @Override
            public void onText(CharSequence text) {

            }

            @Override
            public void swipeLeft() {

            }

            @Override
            public void swipeRight() {

            }

            @Override
            public void swipeDown() {

            }

            @Override
            public void swipeUp() {

            }
        });
    }

    /**
     * These two methods toggle the view with id keyboard, not the KeyboardView found in
     * initKeyboardView.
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

    /**
     * Hides the system input method for the window of the focused view, so it does not show
     * alongside the custom keyboard.
     */
    private void hideSoftInput() {
        InputMethodManager mInputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public View getKeyboardView() {
        return findViewById(R.id.keyboard);
    }
}
