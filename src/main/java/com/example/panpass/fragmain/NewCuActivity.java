/*
 * Collects a new member's details (consumer, family role, baby birthday or due date, member
 * source) together with the scanned codes held in the GVariables singleton, validates them and
 * posts them as one stock-out record to a web service. onCreate reads the user name from shared
 * preferences, binds the views, builds the code list and fetches the member-source list on a
 * worker thread, whose success callback fills the source spinner. Submitting runs checkNotNull or
 * checkNotNull2, chosen by whether birthday or due-date mode is active, and then uploadData builds
 * the request from the NewC record via getNewC and opens UpLoadSucActivity on success. The
 * UI-thread listeners write gender, spinnerSelected, sourceSelected, checked and acted_true, which
 * are read when the record and request are built. onDestroy resets the shared code list and
 * counters.
 */
package com.example.panpass.fragmain;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.panpass.adapter.SaleLisAdapter;
import com.example.panpass.base.BaseActivity;
import com.example.panpass.base.GVariables;
import com.example.panpass.entity.NewC;
import com.example.panpass.feiheapp.R;
import com.example.panpass.util.DialogUtil;
import com.example.panpass.util.RegexesUtil;
import com.example.panpass.util.StrUtil;
import com.example.panpass.util.ToastUtil;
import com.example.panpass.util.WcfNetUtil;
import com.google.zxing.CaptureActivity;
import com.lidroid.xutils.ViewUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as both the click listener and the radio-group listener, so one onClick and one
 * onCheckedChanged dispatch on view ids for every registered view.
 */
public class NewCuActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private EditText etName;
    private EditText etBabyName;
    private EditText etPhone;
    private EditText etPhone2;
    private EditText etEmail;
    private EditText etAddres;
    private EditText etBabynum;
    private EditText etMamaid;
    private TextView tvBbEDD;
    private TextView tvBbBirth;
    private RadioButton rbBabyBirth;
    private RadioButton rbBabyEDD;
    private RadioButton rbBabyMan;
    private RadioButton rbBabyWomen;
    private RadioButton rbNewCMan;
    private RadioButton rbNewCWomen;
    private Spinner mySpinner;
    private Spinner qudao;
    private EditText etBeizhu;
    private CheckBox acted;
    private TextView baby_number_checked;

    /**
     * Consumer gender code sent as Gender: onCheckedChanged writes "1" for the man button and "2"
     * for the woman button.
     */
    String gender = "1";
    /**
     * Relationship code derived from the relationship spinner position in initSpinner; it stays
     * empty until that spinner reports a selection.
     */
    String spinnerSelected = "";
    /**
     * Position of the chosen member source, kept as a string; uploadData parses it with
     * Integer.parseInt, which throws on the initial empty string and lands in that method's catch
     * branch.
     */
    String sourceSelected = "";
    String[] relationships;
    /**
     * Parallel arrays filled by getMemberSource: entry i of listqudao is the label shown for entry
     * i of listSourceId.
     */
    String[] listqudao;
    String[] listSourceId;
    /**
     * Last response parsed by uploadData; the catch branch of checkNewMember reads this field,
     * because its try block uses a local variable of the same name.
     */
    JSONObject info;
    /**
     * Mode flag: 1 for baby-birthday mode and 2 for due-date mode; onClick uses it to choose the
     * validator.
     */
    int checked = 1;
    ImageView ivBack;
    protected TextView tvRight;
    protected TextView tvLeft;

    SharedPreferences sp;
    SharedPreferences.Editor edit;
    private TextView tvSaler;
    private TextView tvStorname;
    private TextView goodsbox;
    private TextView goodspice;
    String userName;
    private ListView mListView;
    List<String> codes;
    private LinearLayout tvSubmit;
    private String msgResult;
    private String errmsgResult;
    private LinearLayout scanCode;
    /**
     * Counts of codes that are exactly 18 characters long (box) and of all other codes (pic); they
     * are recomputed whenever the list is rebuilt or an item is deleted, and forwarded to the
     * success screen.
     */
    private int box;
    private int pic;
    /**
     * Passed to DialogUtil.buidDialog to produce mydialog, and dismissed in onDestroy.
     */
    private ProgressDialog dialog;

    /**
     * Also scrolls the form to the top. When either leftText or headText is empty, the back icon
     * closes the screen; otherwise a text button replaces it. onClick has no case for the left or
     * right text ids, so clicks on them fall through the switch.
     */
    @Override
    public void initTitle(String leftText, String headText, String rightText) {
        sv = (ScrollView) findViewById(R.id.sv);
        sv.smoothScrollTo(0, 0);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvLeft = (TextView) findViewById(R.id.tv_left_text);
        tvRight = (TextView) findViewById(R.id.tv_right_text);
        tvTitle = (TextView) findViewById(R.id.tv_title);

        // initView1 passes an empty left text, so this branch is the one taken and the back icon
        // finishes the activity.
        if (TextUtils.isEmpty(leftText) || TextUtils.isEmpty(headText)) {
            ivBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NewCuActivity.this.finish();
                }
            });

        } else {
            ivBack.setVisibility(View.GONE);
            tvLeft.setVisibility(View.VISIBLE);
            tvLeft.setText(leftText);
            tvLeft.setOnClickListener(this);

        }
        if (headText != null) {
            tvTitle.setText(headText);
        }

        if (rightText != null) {
            tvRight.setText(rightText);
            tvRight.setOnClickListener(this);
        }
    }

    /**
     * Both fields are assigned in initTitle; response callbacks later use sv to scroll back to the
     * top.
     */
    TextView tvTitle;
    ScrollView sv;


    /**
     * Created in initData; filled by getNewC, the date picker and the baby-gender radios; sent by
     * uploadData and handed to the next screen.
     */
    private NewC record;

    /**
     * Order matters: initView1 must bind goodsbox and goodspice before initListview writes the
     * counts, and initData needs the date views already found. onResume runs after this method as
     * well, so the list is built twice on first display.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_cu1);

        sp = getSharedPreferences("preferences", MODE_PRIVATE);
        edit = sp.edit();
        // The saved user name is shown as the salesperson in initView1.
        userName = sp.getString("UserName", "");

        initView1();
        initListview();
        getMemberSource();
        initData();
    }

    /**
     * Upload progress dialog; every uploadData callback dismisses it.
     */
    Dialog mydialog;

    /**
     * Runs on a new thread and calls getNewC there, so the form is read at send time. One record
     * object is wrapped in the List array, beside the session id, store id and OutClass "1". The
     * response carries State and Msg at the top level and per-record results in Data[0]:
     * ErrorCodeMsg, HasErrorCode, Msg, StockDate and StockId.
     */
    private void uploadData() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String path1 = "https://203.0.113.10:8080/AppWebApi.svc/webapi/ST/StockOut3.do";
                    JSONObject js = new JSONObject();
                    getNewC();
                    js.put("Remark", record.getBeizhu());
                    js.put("BirthCertificateCode", record.getBaby_num());
                    js.put("MomID", record.getMama_id());
                    js.put("ConsumerName", record.getName());
                    js.put("MobilePhone", record.getMobile());
                    js.put("SecondTelNum", record.getMobile2());
                    js.put("Gender", record.getNewcgender());
                    js.put("ClientTimestamp", StrUtil.getDate());
                    js.put("FamilyRole", record.getRelationship());
                    js.put("BName", record.getBaby_name());
                    js.put("BGender", record.getBaby_gender());
                    js.put("BBirthDay", record.getBaby_birthday());
                    js.put("DueDate", record.getEDD());
                    js.put("IsNewMember", 1);
                    // 1 when the participation checkbox was last checked and 2 when it was
                    // unchecked.
                    js.put("IsJoin", acted_true);
                    js.put("Address", record.getNewc_addr());
                    js.put("Email", record.getNewc_email());
                    // Maps the spinner position to the server id; for example, a source position
                    // of "2" sends listSourceId[2].
                    js.put("MemberSource", listSourceId[Integer.parseInt(sourceSelected)]);

                    JSONArray goodsCodeArray = new JSONArray();
                    // Each scanned code becomes {"GoodsCode": code}; a null list produces an empty
                    // Data array.
                    for (int i = 0; codes != null && i < codes.size(); i++) {
                        JSONObject goodsCode = new JSONObject();
                        goodsCode.put("GoodsCode", codes.get(i));
                        goodsCodeArray.put(goodsCode);
                    }
                    js.put("Data", goodsCodeArray);

                    JSONObject postData = new JSONObject();
                    JSONArray list = new JSONArray();
                    JSONObject pra = new JSONObject();

                    list.put(js);
                    pra.put("SessionId", GVariables.getInstance().getSessionId());
                    pra.put("StoreId", GVariables.getInstance().mStoreId);
                    pra.put("OutClass", "1");
                    pra.put("List", list);

                    // parameters holds the string form of pra, so the server receives the nested
                    // JSON as text inside the outer object.
                    postData.put("parameters", pra.toString());
                    String json = WcfNetUtil.mpost(path1, postData.toString());
                    info = new JSONObject(json);

                    int state = info.optInt("State");
                    msgResult = info.optString("Msg");
                    // getJSONArray and getJSONObject(0) throw when Data is missing or empty, which
                    // sends control to the catch branch; msgResult then still holds the top-level
                    // Msg.
                    JSONArray data = info.getJSONArray("Data");
                    JSONObject result = data.getJSONObject(0);
                    errmsgResult = result.optString("ErrorCodeMsg");
                    hasErrorCode = result.optBoolean("HasErrorCode");
                    // Replaces the top-level Msg with the per-record message, so the dialogs and
                    // the success screen show the record's text.
                    msgResult = result.optString("Msg");
                    final String creat_date = result.optString("StockDate");
                    final String stockid = result.optString("StockId");

                    // Any State other than 1 is a failure: the submit button is re-enabled and the
                    // message is shown, with ErrorCodeMsg appended when HasErrorCode is true.
                    if (state != 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvSubmit.setClickable(true);
                                String msg = msgResult;
                                // hasErrorCode was just set from optBoolean, so unboxing it here
                                // cannot meet null.
                                if (hasErrorCode) {
                                    msg = msgResult + " " + errmsgResult;
                                }
                                new AlertDialog.Builder(NewCuActivity.this)
                                        .setTitle("提示")
                                        .setMessage(msg)
                                        .setCancelable(true)
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                tvSubmit.setClickable(true);
                                            }
                                        })
                                        .create()
                                        .show();
                                mydialog.dismiss();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sv.smoothScrollTo(0, 0);
                                // Clears only the local list; the shared list in GVariables is
                                // reset in onDestroy, which follows the finish call below.
                                codes.clear();
                                adapter.notifyDataSetChanged();
                                Intent it = new Intent(NewCuActivity.this, UpLoadSucActivity.class);
                                it.putExtra("panpass.intent.params4", "3");
                                // box and pic travel as strings, holding the counts from the last
                                // rebuild or deletion.
                                it.putExtra("box", "" + box);
                                it.putExtra("pic", "" + pic);
                                it.putExtra("Msg", msgResult);
                                it.putExtra("HasErrorCode", hasErrorCode);
                                it.putExtra("ErrMsg", errmsgResult);
                                it.putExtra("creat_date", creat_date);
                                it.putExtra("stockid", stockid);
                                it.putExtra("fromwhere", "newmember");
                                it.putExtra("Person", record);
                                startActivity(it);
                                finish();
                                mydialog.dismiss();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dissmissPd();
                            tvSubmit.setClickable(true);
                            new AlertDialog.Builder(NewCuActivity.this)
                                    .setTitle("提示")
                                    .setMessage(msgResult)
                                    .setCancelable(true)
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            tvSubmit.setClickable(true);
                                        }
                                    })
                                    .create()
                                    .show();
                            mydialog.dismiss();
                        }
                    });
                }

            }

        }.start();
    }

    @Override
    protected void initView() {
        ViewUtils.inject(this);

    }

    /**
     * Binds every form view, fills the salesperson and store labels, and registers the listeners.
     * It must run before initListview, initData and any network callback that touches these views.
     */
    private void initView1() {
        dialog = new ProgressDialog(this);
        etName = (EditText) findViewById(R.id.et_consumer_name);
        etBabyName = (EditText) findViewById(R.id.et_babyname);
        etPhone = (EditText) findViewById(R.id.et_consumer_phone);
        // Pre-fills the main phone from the MobileNum extra, when the caller provided one.
        etPhone.setText(getIntent().getStringExtra("MobileNum"));
        etPhone2 = (EditText) findViewById(R.id.et_consumer_phone2);
        etEmail = (EditText) findViewById(R.id.et_consumer_email);
        etAddres = (EditText) findViewById(R.id.et_consumer_add);
        // Together these settings turn the address into a top-aligned, wrapping, multi-line field.
        etAddres.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        etAddres.setGravity(Gravity.TOP);
        etAddres.setSingleLine(false);
        etAddres.setHorizontallyScrolling(false);
        etBabynum = (EditText) findViewById(R.id.et_baby_number);
        etMamaid = (EditText) findViewById(R.id.et_mama_id);
        etBeizhu = (EditText) findViewById(R.id.new_member_beizhu);
        tvSubmit = (LinearLayout) findViewById(R.id.tv_nc_add_submit);
        scanCode = (LinearLayout) findViewById(R.id.scancode);
        tvSaler = (TextView) findViewById(R.id.saler);
        tvSaler.setText(userName);
        tvStorname = (TextView) findViewById(R.id.store_name);
        // The store label shows the agency id held by the singleton.
        tvStorname.setText(GVariables.get_instance().getAgencyId());
        goodsbox = (TextView) findViewById(R.id.goodsbox);
        goodspice = (TextView) findViewById(R.id.goodspice);
        acted = (CheckBox) findViewById(R.id.participat_act);
        baby_number_checked = (TextView) findViewById(R.id.baby_number_checked);
        // Besides showing or hiding baby_number_checked, this toggles acted_true between 1 and 2.
        // That value is sent as IsJoin and decides whether checkNotNull requires a
        // birth-certificate number.
        acted.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    acted_true = 1;
                    baby_number_checked.setVisibility(View.VISIBLE);
                } else {
                    acted_true = 2;
                    baby_number_checked.setVisibility(View.GONE);
                }
            }
        });

        // The empty left text selects the back-icon branch of initTitle.
        initTitle("", "开新客", null);

        tvBbBirth = (TextView) findViewById(R.id.tv_baby_birth);
        tvBbEDD = (TextView) findViewById(R.id.tv_baby_edd);
        // This placeholder is also how both validators detect that no date was picked, so it must
        // match the literal compared in checkNotNull, checkNotNull2 and onCheckedChanged.
        tvBbEDD.setText("点我选择日期");
        tvBbBirth.setText("点我选择日期");
        mySpinner = (Spinner) findViewById(R.id.sp_relationship);
        qudao = (Spinner) findViewById(R.id.sp_qudao);

        rbBabyBirth = (RadioButton) findViewById(R.id.rb_baby_birth);
        rbBabyEDD = (RadioButton) findViewById(R.id.rb_baby_edd);
        rbBabyMan = (RadioButton) findViewById(R.id.rb_baby_man);
        rbBabyWomen = (RadioButton) findViewById(R.id.rb_baby_woman);
        rbNewCMan = (RadioButton) findViewById(R.id.nc_cstm_sex_man);
        rbNewCWomen = (RadioButton) findViewById(R.id.nc_cstm_sex_woman);
        ((RadioGroup) findViewById(R.id.nc_cstm_sex)).setOnCheckedChangeListener(this);
        ((RadioGroup) findViewById(R.id.rg_baby_birth)).setOnCheckedChangeListener(this);
        ((RadioGroup) findViewById(R.id.rg_baby_gender)).setOnCheckedChangeListener(this);
        tvBbBirth.setOnClickListener(this);
        tvBbEDD.setOnClickListener(this);
        tvSubmit.setOnClickListener(this);
        scanCode.setOnClickListener(this);

        // Repeats the lookup already done in onCreate.
        sp = getSharedPreferences("preferences", MODE_PRIVATE);
        edit = sp.edit();
    }


    /**
     * Shows the progress indicator and posts only the session id. It copies every Data entry's
     * SourceId and SourceName into the parallel arrays before it checks State, and it calls
     * initSpinner only when State is 1, so the spinners stay without adapters on any other result.
     */
    private void getMemberSource() {
        showPd();

        new Thread() {

            @Override
            public void run() {
                try {
                    JSONObject js = new JSONObject();
                    js.put("SessionId", GVariables.getInstance().getSessionId());
                    String path1 = "https://203.0.113.10:8080/AppWebApi.svc/webapi/ST/GetMemberSource.do";
                    JSONObject postData = new JSONObject();
                    postData.put("parameters", js.toString());
                    String json = WcfNetUtil.mpost(path1, postData.toString());

                    JSONObject info = new JSONObject(json);
                    int state = info.optInt("State");
                    msgResult = info.optString("Msg");
                    // A response without Data throws here, so the user sees the offline alert from
                    // the catch branch instead of the server message.
                    JSONArray data = info.getJSONArray("Data");
                    listqudao = new String[data.length()];
                    listSourceId = new String[data.length()];
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject source = data.getJSONObject(i);
                        String source_id = source.optString("SourceId");
                        String source_name = source.optString("SourceName");
                        listSourceId[i] = source_id;
                        listqudao[i] = source_name;
                    }

                    if (state != 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dissmissPd();
                                tvSubmit.setClickable(true);
                                String msg = msgResult;
                                // Boolean.TRUE.equals is used because hasErrorCode is still null
                                // until an upload has answered.
                                if (Boolean.TRUE.equals(hasErrorCode)) {
                                    msg = msgResult + " " + errmsgResult;
                                }
                                new AlertDialog.Builder(NewCuActivity.this)
                                        .setTitle("提示")
                                        .setMessage(msg)
                                        .setCancelable(true)
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                tvSubmit.setClickable(true);
                                            }
                                        })
                                        .create()
                                        .show();
                                // The progress indicator is dismissed a second time, and the same
                                // message is also shown as a toast.
                                dissmissPd();
                                ToastUtil.showShort(NewCuActivity.this, msgResult);
                            }
                        });

                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sv.smoothScrollTo(0, 0);
                                initSpinner();
                                dissmissPd();
                            }
                        });

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dissmissPd();
                            tvSubmit.setClickable(true);
                            new AlertDialog.Builder(NewCuActivity.this)
                                    .setTitle("提示")
                                    .setMessage("未联网状态下无法新开客")
                                    .setCancelable(true)
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Must run only after getMemberSource has filled listqudao; the relationship labels come from
     * resources. Both spinners get listeners that turn the chosen position into the string fields
     * read when the upload is built.
     */
    private void initSpinner() {
        relationships = getResources().getStringArray(R.array.relationship);
        ArrayAdapter<String> qudaoadapter = new ArrayAdapter<>(this, R.layout.my_simple_spinner_item, listqudao);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.my_simple_spinner_item, relationships);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        qudaoadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mySpinner.setAdapter(adapter);
        qudao.setAdapter(qudaoadapter);
        mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Remaps the last four positions: 9→"10", 10→"11", 11→"12", 12→"9"; any other
                // position is used as is, so position 3 gives "3". Position 0 is rejected by both
                // validators.
                if (position == 9) {
                    spinnerSelected = "10";
                } else if (position == 10) {
                    spinnerSelected = "11";
                } else if (position == 11) {
                    spinnerSelected = "12";
                } else if (position == 12) {
                    spinnerSelected = "9";
                } else {
                    spinnerSelected = position + "";
                }
                parent.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        qudao.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Stores the index rather than the id; for example, the third item gives "2",
                // which uploadData looks up in listSourceId.
                sourceSelected = i+"";
                adapterView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Shows the codes list and reports taps on an item's delete control through onDiyClick.
     */
    private SaleLisAdapter adapter;
    /**
     * Starts at 1 and changes only when the checkbox reports a change.
     */
    private int acted_true = 1;

    /**
     * Builds a fresh copy of the shared code list on each call, along with a new adapter. Codes of
     * exactly 18 characters count as boxes and all others as pieces; lengths 18, 18 and 20 give
     * box 2 and pic 1.
     */
    private void initListview() {
        mListView = (ListView) findViewById(R.id.salescode_listView);
        codes = new ArrayList<String>();
        codes.addAll(GVariables.getInstance().getCodelist3());

        //二维码和追溯码分别在上方显示其个数

        box = 0;
        pic = 0;
        for (String code : codes) {
            if (code.length() == 18) {
                box++;
            } else {
                pic++;
            }
        }
        goodsbox.setText(box + "");
        goodspice.setText(pic + "");
        adapter = new SaleLisAdapter(this, codes);

        adapter.setClick(new SaleLisAdapter.DiyProductDeleteOnClick() {

            @Override
            public void onDiyClick(View v, int position) {
                // Writes the shortened list back to the singleton, so the next rebuild in onResume
                // does not bring the deleted code back.
                codes.remove(position);//从listview集合中移除
                GVariables.getInstance().setCodelist3(codes);
                int box = 0;
                int pic = 0;
                for (String code : codes) {
                    if (code.length() == 18) {
                        box++;
                    } else {
                        pic++;
                    }
                }
                // The loop used locals that shadow the fields, so the results are copied back here
                // for the success screen.
                NewCuActivity.this.box = box;
                NewCuActivity.this.pic = pic;
                goodsbox.setText(box + "");
                goodspice.setText(pic + "");
                adapter.notifyDataSetChanged();
            }
        });
        mListView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the list after returning from the scan screen, which stores its codes in the
        // shared list that this method reads.
        initListview();
    }

    /**
     * Puts the screen in birthday mode, matching the initial value 1 of checked: the birth-date
     * view is clickable and black, and the due-date view is gray and not clickable.
     */
    private void initData() {
        record = new NewC();

        tvBbBirth.setClickable(true);
        tvBbBirth.setTextColor(getResources().getColor(R.color.sg_text_color_black));
        tvBbEDD.setClickable(false);
        tvBbEDD.setTextColor(getResources().getColor(R.color.sg_text_color_gray));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both date views open the same picker; onCheckedChanged makes the inactive one
            // unclickable.
            case R.id.tv_baby_edd:
                showDatePickerDialog(this, v);
                break;

            case R.id.tv_baby_birth:
                showDatePickerDialog(this, v);
                break;
            case R.id.scancode:
                // Opens the scanner with the params4 value "3", the same value uploadData later
                // passes to the success screen.
                Intent it = new Intent(this, CaptureActivity.class);
                it.putExtra("panpass.intent.params4", "3");
                startActivity(it);
                break;
            case R.id.tv_nc_add_submit:
                // Mode 1 runs checkNotNull, which also requires a baby name and a
                // birth-certificate number; mode 2 runs checkNotNull2.
                if(checked==1) {
                    if (checkNotNull()) {
                        // Disabling submit makes repeat taps do nothing until an upload callback
                        // re-enables it.
                        tvSubmit.setClickable(false);
                        mydialog = DialogUtil.buidDialog(dialog, "", "正在上传...");
                        uploadData();
                        // show runs before any callback's dismiss, because the worker posts those
                        // callbacks through runOnUiThread and they queue behind this click
                        // handler.
                        mydialog.show();
                    }
                }else{
                    if(checkNotNull2()){
                        tvSubmit.setClickable(false);
                        mydialog = DialogUtil.buidDialog(dialog, "", "正在上传...");
                        uploadData();
                        mydialog.show();
                    }
                }

                break;
        }
    }
    /**
     * Posts record's mobile number, so getNewC must have filled record first. When IsNewMember is
     * true, it opens NewCu2Activity with the codes and the record; otherwise, it clears the shared
     * code list and calls uploadData.
     */
    private void checkNewMember() {
        new Thread() {
            public void run() {
                try {
                    String path1 = "https://203.0.113.10:8080/AppWebApi.svc/webapi/ST/CheckNewMember.do";
                    JSONObject postData = new JSONObject();
                    JSONObject pra = new JSONObject();
                    pra.put("SessionId", GVariables.getInstance().getSessionId());
                    pra.put("Mobile", record.getMobile());

                    postData.put("parameters", pra.toString());

                    String json = WcfNetUtil.mpost(path1, postData.toString());
                    JSONObject info = new JSONObject(json);
                    int state = info.optInt("State");
                    msgResult = info.optString("Msg");
                    final Boolean isNewMember = info.optBoolean("IsNewMember");

                    if (state != 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvSubmit.setClickable(true);
                                new AlertDialog.Builder(NewCuActivity.this)
                                        .setTitle("提示")
                                        .setMessage(msgResult)
                                        .setCancelable(true)
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                tvSubmit.setClickable(true);
                                            }
                                        })
                                        .create()
                                        .show();
                                mydialog.dismiss();
                                ToastUtil.showShort(NewCuActivity.this, msgResult);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // isNewMember comes from optBoolean, which yields false when the
                                // key is absent, so that case takes the upload path.
                                if (isNewMember) {
                                    Intent intent = new Intent(NewCuActivity.this,NewCu2Activity.class);
                                    intent.putExtra("list1", (Serializable) codes);
                                    Bundle mBundle = new Bundle();
                                    mBundle.putSerializable("newC", record);
                                    intent.putExtras(mBundle);
                                    startActivity(intent);
                                    finish();
                                }else {
                                    GVariables.getInstance().setCodelist3(new ArrayList<String>());
                                    uploadData();
                                }
                                mydialog.dismiss();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dissmissPd();
                            tvSubmit.setClickable(true);
                            new AlertDialog.Builder(NewCuActivity.this).setTitle("提示").setMessage(info.optString("Msg")).setCancelable(true).setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    tvSubmit.setClickable(true);
                                }
                            }).create().show();
                            mydialog.dismiss();
                            ToastUtil.showShort(NewCuActivity.this, msgResult);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Copies the form into record. A date is kept only when record already holds a non-empty one,
     * meaning the picker was used; the text is then re-read from the view. Otherwise the date is
     * blanked. Baby gender is recomputed only in birthday mode.
     */
    public void getNewC() {
        record.setBaby_num(etBabynum.getText().toString());
        record.setMama_id(etMamaid.getText().toString());
        record.setName(etName.getText().toString());
        record.setMobile(etPhone.getText().toString());
        record.setMobile2(etPhone2.getText().toString());
        record.setRelationship(spinnerSelected);
        record.setNewc_email(etEmail.getText().toString());
        record.setNewc_addr(etAddres.getText().toString());
        record.setBaby_name(etBabyName.getText().toString());
        record.setNewcgender(gender);

        if (rbBabyBirth.isChecked()) {
            if (record.getBaby_birthday() != null && !record.getBaby_birthday().isEmpty()) {
                record.setBaby_birthday(tvBbBirth.getText().toString());
                record.setEDD("");
            } else {
                record.setBaby_birthday("");
                record.setEDD("");
            }
            // Any state other than the man button being checked, including neither button checked,
            // yields "2".
            if (rbBabyMan.isChecked()) {
                record.setBaby_gender("1");
            } else {
                record.setBaby_gender("2");
            }
        } else {
            // In due-date mode, baby gender is not touched here; the picker already cleared it
            // when a due date was accepted.
            if (record.getEDD() != null && !record.getEDD().isEmpty()) {
                record.setEDD(tvBbEDD.getText().toString());
                record.setBaby_birthday("");
            } else {
                record.setEDD("");
            }
        }
        record.setCreate_time(StrUtil.getDate());
        record.setBeizhu(etBeizhu.getText().toString());
    }

    /**
     * Opens at today's date and passes the chosen date through the checks below. On success it
     * writes the text and the matching record fields; a rejected date shows a toast and leaves
     * both unchanged.
     */
    public void showDatePickerDialog(Context context, View v) {
        Calendar c = Calendar.getInstance();
        final TextView tv = (TextView) v;
        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                switch (tv.getId()) {
                    case R.id.tv_baby_birth:
                        // Accepts today or an earlier day (results 0 or 1); 2 means a future date.
                        if (isEarlierThanCurrentDate(year, monthOfYear, dayOfMonth) != 2) {
                            // The picker month is 0-based, so monthOfYear 2 is shown as 3, without
                            // zero padding.
                            tv.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
                            record.setBaby_birthday(tvBbBirth.getText().toString());
                            record.setEDD(null);
                        } else {
                            showToast("生日必须比现在早");
                        }
                        break;
                    case R.id.tv_baby_edd:
                        // Rejects only days before today, so today itself is accepted as a due
                        // date.
                        if (isEarlierThanCurrentDate(year, monthOfYear, dayOfMonth) == 0) {
                            showToast("预产期必须比现在晚");
                        } else {
                            if (isInTenMonth(year, monthOfYear, dayOfMonth) == 0) {
                                showToast("预产期距离当前不能超过十个月");
                            } else {
                                tv.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
                                record.setEDD(tvBbEDD.getText().toString());
                                // Accepting a due date clears the birthday and the baby gender in
                                // the record, so getNewC sends only the due date.
                                record.setBaby_birthday(null);
                                record.setBaby_gender(null);
                            }
                        }
                        break;
                }

            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Adds to the month field; because Calendar is lenient by default, overflow moves into the
     * next year: month index 5 plus 10 gives index 3 of the following year. The current time of
     * day is kept.
     */
    public static Calendar getDateAfter(Date d, int month) {
        Calendar now = Calendar.getInstance();
        now.setTime(d);
        now.set(Calendar.MONTH, now.get(Calendar.MONTH) + month);
        return now;
    }

    /**
     * Returns 0 when the chosen day at midnight lies after the moment ten months from now, and 1
     * otherwise.
     */
    private int isInTenMonth(int year, int monthOfYear, int dayOfMonth) {
        int result = 1;
        Calendar time = getDateAfter(new Date(), 10);
        Calendar cInput = Calendar.getInstance();
        cInput.clear();
        cInput.set(year, monthOfYear, dayOfMonth);
        if (time.getTimeInMillis() < cInput.getTimeInMillis()) {
            result = 0;
        }
        return result;
    }

    /**
     * Compares the chosen date with today, both cleared to midnight, and returns 0 for an earlier
     * day, 1 for today and 2 for a later day.
     */
    private int isEarlierThanCurrentDate(int year, int monthOfYear, int dayOfMonth) {
        int result = 1;
        Calendar c = Calendar.getInstance();
        c.clear();
        c.setTimeInMillis(System.currentTimeMillis());
        Calendar cNow = Calendar.getInstance();
        cNow.clear();
        cNow.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

        Calendar cInput = Calendar.getInstance();
        cInput.clear();
        cInput.set(year, monthOfYear, dayOfMonth);
        if (cInput.getTimeInMillis() < cNow.getTimeInMillis()) {
            result = 0;
        } else if (cNow.getTimeInMillis() == cInput.getTimeInMillis()) {
            result = 1;
        } else {
            result = 2;
        }
        return result;
    }

    /**
     * Handles the three radio groups through one switch on the checked button id.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.nc_cstm_sex_man:
                gender = "1";
                break;
            case R.id.nc_cstm_sex_woman:
                gender = "2";
                break;
            case R.id.rb_baby_birth:


                // Birthday mode shows the baby gender, name and birth-number rows, sets checked to
                // 1, resets the due-date text to the placeholder and makes only the birthday view
                // clickable.
                findViewById(R.id.tr_baby_gender).setVisibility(View.VISIBLE);
                findViewById(R.id.tr_baby_name).setVisibility(View.VISIBLE);
                findViewById(R.id.tr_baby_birnum).setVisibility(View.VISIBLE);
                checked = 1;
                // Sets baby gender to "1" whichever gender button is checked; getNewC later
                // recomputes it from rbBabyMan.
                record.setBaby_gender("1");
                tvBbBirth.setClickable(true);
                tvBbBirth.setTextColor(getResources().getColor(R.color.sg_text_color_black));
                tvBbEDD.setClickable(false);
                tvBbEDD.setText("点我选择日期");
                tvBbEDD.setTextColor(getResources().getColor(R.color.sg_text_color_gray));
                break;
            case R.id.rb_baby_edd:
                // Due-date mode hides the baby rows, resets the birthday text and makes only the
                // due-date view clickable.
                checked = 2;
                findViewById(R.id.tr_baby_gender).setVisibility(View.GONE);
                findViewById(R.id.tr_baby_name).setVisibility(View.GONE);
                findViewById(R.id.tr_baby_birnum).setVisibility(View.GONE);
                tvBbBirth.setClickable(false);
                tvBbBirth.setText("点我选择日期");
                tvBbBirth.setTextColor(getResources().getColor(R.color.sg_text_color_gray));
                tvBbEDD.setClickable(true);
                tvBbEDD.setTextColor(getResources().getColor(R.color.sg_text_color_black));
                break;
            case R.id.rb_baby_man:
                record.setBaby_gender("1");
                break;
            case R.id.rb_baby_woman:
                record.setBaby_gender("2");
                break;
        }
    }

    /**
     * Resets the singleton's counters and code list so the next session starts empty. This also
     * runs after a successful upload, because that path calls finish.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dialog.dismiss();
        GVariables.getInstance().setBox(0);
        GVariables.getInstance().setPic(0);
        GVariables.getInstance().setCodelist3(new ArrayList<String>());
    }
    /**
     * Null until the first upload response; the getMemberSource dialog guards against that with
     * Boolean.TRUE.equals.
     */
    private Boolean hasErrorCode;

    /**
     * Due-date mode validator: the first failing check shows a toast and false is returned.
     * Differences from checkNotNull: no baby-name check, no birth-certificate check, and the
     * address is checked before the ID. The main phone may be empty or exactly 11 characters.
     */
    private boolean checkNotNull2(){
        boolean judge = false;
        if(!etPhone2.getText().toString().equals("")&&etPhone2.getText().toString().length()>45){
            Toast.makeText(NewCuActivity.this, "您输入的第二联系方式号码有误，请重新输入", Toast.LENGTH_SHORT).show();
        }else if ("".equals(etName.getText().toString())) {
            ToastUtil.showShort(this, "消费者姓名不能为空");
        }else if(etName.getText().toString().length()>15) {
            ToastUtil.showShort(this, "您输入的姓名文字过长，请检验是否输入正确");
        }else if(etPhone.getText().toString().length()!=11&&etPhone.getText().toString().length()!=0){
            Toast.makeText(NewCuActivity.this, "您输入的手机号位数有误，请重新输入", Toast.LENGTH_SHORT).show();
        }else if (mySpinner.getSelectedItemPosition() == 0) {
            ToastUtil.showShort(this, "请选择与宝宝关系");
        } else if (!"".equals(etEmail.getText().toString()) && !RegexesUtil.checkEmail(etEmail.getText().toString())) {
            ToastUtil.showShort(this, "请输入合法的Email地址");
        }  else if (etAddres.getText().toString().length() <= 0) {
            ToastUtil.showShort(this, "请输入家庭住址");
        }else if(etMamaid.getText().toString().length() > 0 && etMamaid.getText().toString().length() != 18){
            ToastUtil.showShort(this, "请输入正确的身份证号");
        }else if ("点我选择日期".equals(tvBbBirth.getText().toString()) && "点我选择日期".equals(tvBbEDD.getText().toString())) {
            ToastUtil.showShort(this, "请选择宝宝生日或预产期");
        }else if(codes.size() == 0){
            ToastUtil.showShort(this, "您尚未添加任何箱码或追溯码");
        } else {
            judge = true;
        }
        return judge;
    }
    /**
     * Birthday mode validator with the same early checks as checkNotNull2, plus a required baby
     * name. Once those pass, the birth-certificate length, the chosen date and the non-empty code
     * list are checked in that order.
     */
    private boolean checkNotNull() {
        boolean judge = false;
        if(!etPhone2.getText().toString().equals("")&&etPhone2.getText().toString().length()>45){
            Toast.makeText(NewCuActivity.this, "您输入的第二联系方式号码有误，请重新输入", Toast.LENGTH_SHORT).show();
        }else if ("".equals(etName.getText().toString())) {
            ToastUtil.showShort(this, "消费者姓名不能为空");
        }else if(etName.getText().toString().length()>15) {
            ToastUtil.showShort(this, "您输入的姓名文字过长，请检验是否输入正确");
        }else if(etPhone.getText().toString().length()!=11&&etPhone.getText().toString().length()!=0){
            Toast.makeText(NewCuActivity.this, "您输入的手机号位数有误，请重新输入", Toast.LENGTH_SHORT).show();
        }else if (mySpinner.getSelectedItemPosition() == 0) {
            ToastUtil.showShort(this, "请选择与宝宝关系");
        } else if (!"".equals(etEmail.getText().toString()) && !RegexesUtil.checkEmail(etEmail.getText().toString())) {
            ToastUtil.showShort(this, "请输入合法的Email地址");
        }else if(etMamaid.getText().toString().length() > 0 && etMamaid.getText().toString().length() != 18){
            ToastUtil.showShort(this, "请输入正确的身份证号");
        }else if (etBabyName.getText().toString().length() <= 0) {
            ToastUtil.showShort(this, "请输入宝宝姓名");
        } else if (etAddres.getText().toString().length() <= 0) {
            ToastUtil.showShort(this, "请输入家庭住址");
        } else {
            // With participation checked, exactly 10 characters are required, so empty or "12345"
            // fails. Unchecked, the field may be empty or exactly 10 characters.
            if(acted_true==1){
                if(etBabynum.getText().toString().length()!= 10){
                    ToastUtil.showShort(this, "请输入正确的10位宝宝出生证明编号");
                    return judge;
                }
            }else{
                if(etBabynum.getText().toString().length()>0&& etBabynum.getText().toString().length() != 10){
                    ToastUtil.showShort(this, "请输入正确的10位宝宝出生证明编号");
                    return judge;
                }
            }
            if ("点我选择日期".equals(tvBbBirth.getText().toString()) && "点我选择日期".equals(tvBbEDD.getText().toString())) {
                ToastUtil.showShort(this, "请选择宝宝生日或预产期");
            }else if(codes.size() == 0){
                ToastUtil.showShort(this, "您尚未添加任何箱码或追溯码");
            } else {
                judge = true;
            }
        }
        return judge;
    }
}
