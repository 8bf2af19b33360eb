/*
 * Lists the codes stored locally under type "1", shows how many are 18 characters long (boxes)
 * against all others (pieces) plus the saved creation time, and lets the user delete one code,
 * delete all codes, or upload all codes. onCreateView loads the rows once and builds a parallel
 * list of code strings for the adapter. The per-row delete handler and setValue keep the two lists
 * and the counts in step. An upload click disables the button, shows a wait dialog and calls
 * uploadData, which posts on a worker thread and returns to the UI thread either to show the
 * server message or to clear storage and open the success screen. setValue also creates sp and
 * edit, which the delete-all and success paths later use.
 */
package com.example.panpass.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.panpass.adapter.SaleLisAdapter;
import com.example.panpass.base.BaseFragment;
import com.example.panpass.base.GVariables;
import com.example.panpass.db.model.StoreInfo;
import com.example.panpass.feiheapp.R;
import com.example.panpass.fragmain.UpLoadSucActivity;
import com.example.panpass.util.DialogUtil;
import com.example.panpass.util.StoreInfoUtil;
import com.example.panpass.util.ToastUtil;
import com.example.panpass.util.WcfNetUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreInFragment extends BaseFragment {

    private ListView mListView;
    private Button deleteAll;
    private Button uploadAll;
    private TextView up_in_box;
    private TextView up_in_pice;
    private TextView up_in_savatime;
    private SaleLisAdapter adapter;
    /**
     * Counts recomputed by setValue; the success runnable reads them to fill the "box" and "pic"
     * extras.
     */
    private int box, pic;
    /**
     * Rows loaded with type "1", index-aligned with strings, so a removal must hit both lists at
     * the same position.
     */
    List<StoreInfo> list;
    /**
     * Last parsed server reply, kept in a field so the failure handler can show its Msg; it stays
     * null if the request fails before parsing.
     */
    JSONObject info;
    SharedPreferences sp;
    SharedPreferences.Editor edit;
    /**
     * Passed to DialogUtil.buidDialog when an upload starts; the dialog that call returns is
     * stored in mydialog and dismissed on success.
     */
    private ProgressDialog dialog;
    private String errmsgResult;
    String msgResult;
    Dialog mydialog;
    ArrayList<String> strings;
    private String time;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout inflate = (LinearLayout) View.inflate(getActivity(), R.layout.fm_upload_in, null);
        mListView = (ListView) inflate.findViewById(R.id.lv_upload_in_activity);
        deleteAll = (Button) inflate.findViewById(R.id.in_delete_all);
        deleteAll.setOnClickListener(this);
        uploadAll = (Button) inflate.findViewById(R.id.in_upload_all);
        uploadAll.setOnClickListener(this);
        up_in_box = (TextView) inflate.findViewById(R.id.up_in_box);
        up_in_pice = (TextView) inflate.findViewById(R.id.up_in_pice);
        up_in_savatime = (TextView) inflate.findViewById(R.id.up_in_savatime);
        dialog = new ProgressDialog(getActivity());
        list = StoreInfoUtil.selectStoreInfo("1");
        // setValue only reads list and the three labels, so it can run before strings is built.
        setValue();
        strings = new ArrayList<>();
        // Codes are added in list order so adapter position i always refers to list.get(i).
        for (int i = 0; i < list.size(); i++) {
            strings.add(list.get(i).getCode());
        }
        adapter = new SaleLisAdapter(getActivity(), strings);
        Log.i("DD", "=============" + strings.toString());
        // The stored row is deleted while it can still be fetched by position, then both lists
        // drop that index, the counts are redone and the list view refreshed.
        adapter.setClick(new SaleLisAdapter.DiyProductDeleteOnClick() {
            @Override
            public void onDiyClick(View v, int position) {
                list.get(position).delete();
                strings.remove(position);
                list.remove(position);
                setValue();
                adapter.notifyDataSetChanged();

            }
        });
        mListView.setAdapter(adapter);
        return inflate;
    }


    /**
     * Counts every code of exactly 18 characters as a box and any other length as a piece, e.g.
     * lengths 18, 18 and 20 give box 2 and pic 1, then shows the saved time for type "1". A stored
     * "." is the default for a missing key and is shown as blank.
     */
    private void setValue() {
        box = 0;
        pic = 0;
        time = "";
        for (StoreInfo info : list) {
            //查出所有箱码
            String s = info.getCode();
            if (s.length() == 18) {
                box++;
            } else {
                pic++;
            }
        }

        // sp and edit are recreated on each call; the delete-all and success paths depend on at
        // least one call having happened.
        sp = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        edit = sp.edit();
        up_in_box.setText(box + "");
        up_in_pice.setText(pic + "");
        time = sp.getString("creat_time1", ".");
        if (time.equals(".")) {

            up_in_savatime.setText("");
        } else {
            up_in_savatime.setText(time);
        }
    }

    /**
     * Runs the request on a new thread because Android forbids network calls on the main thread;
     * the activity is captured first so every runnable posts to the same one.
     */
    private void uploadData() {
        final Activity activity = getActivity();
        new Thread() {
            @Override
            public void run() {
                try {
                    String path1 = "https://203.0.113.10:8080/AppWebApi.svc/webapi/ST/StockAdd.do";
                    JSONObject js = new JSONObject();
                    //获取本店网点id 即storeid
                    js.put("SessionId", GVariables.getInstance().getSessionId());
                    js.put("StoreId", GVariables.getInstance().mStoreId);
                    js.put("AddClass", "1");
                    //循环把编码传递进去
                    JSONArray goodsCodeArray = new JSONArray();
                    // The null check protects the loop; an empty list would send an empty Data
                    // array, but onClick only calls this when the list is non-empty.
                    for (int i = 0; list != null && i < list.size(); i++) {
                        JSONObject goodsCode = new JSONObject();
                        goodsCode.put("GoodsCode", list.get(i).getCode());
                        goodsCodeArray.put(goodsCode);
                    }
                    js.put("Data", goodsCodeArray);
                    // The request body wraps the whole payload as a string under "parameters", so
                    // the inner JSON is encoded twice, e.g. {"parameters":"{\"SessionId\":...}"}.
                    JSONObject httpmap = new JSONObject();
                    httpmap.put("parameters", js.toString());
                    String json = WcfNetUtil.mpost(path1, httpmap.toString());
                    // Stored before the fields are read so that, if a later step throws, the
                    // failure dialog can still show this reply's Msg.
                    info = new JSONObject(json);
                    int state = info.optInt("State");

                    // Data and its first element are read before State is checked, so a reply
                    // without a non-empty Data array goes to the catch block whatever its State.
                    JSONArray data = info.getJSONArray("Data");
                    JSONObject jsonObject = data.getJSONObject(0);
                    final String creat_date = jsonObject.optString("StockDate");
                    final String stockid = jsonObject.optString("StockId");
                    msgResult = jsonObject.optString("Msg");
                    errmsgResult = jsonObject.optString("ErrorCodeMsg");

                    // Any State other than 1 counts as a rejection: the button is re-enabled at
                    // once and again when the dialog's button is pressed.
                    if (state != 1) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showShort(activity, msgResult);
                                new AlertDialog.Builder(activity).setTitle("提示")
                                        .setMessage(msgResult)
                                        .setCancelable(true)
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                uploadAll.setClickable(true);
                                            }
                                        }).create().show();
                                uploadAll.setClickable(true);
                                dialog.dismiss();

                            }
                        });
                    } else {
                        //请求成功
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showShort(activity, "上传成功");
                                // Stored type "1" codes are cleared before leaving so the list
                                // opens empty next time.
                                StoreInfoUtil.clearStoreInfo("1");
                                Intent intent = new Intent(activity, UpLoadSucActivity.class);
                                intent.putExtra("panpass.intent.params4", "1");
                                // box and pic still hold the counts from the last setValue call,
                                // matching the codes just sent.
                                intent.putExtra("box", "" + box);
                                intent.putExtra("pic", "" + pic);
                                intent.putExtra("Msg", msgResult);
                                intent.putExtra("ErrMsg", errmsgResult);
                                intent.putExtra("creat_date", creat_date);
                                intent.putExtra("stockid", stockid);
                                intent.putExtra("fromwhere", "1");

                                // Empties the saved time so the creation time of this batch is not
                                // shown for the next one.
                                edit.putString("creat_time1", "");
                                edit.commit();
                                mydialog.dismiss();
                                activity.startActivity(intent);
                                activity.finish();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showShort(activity, "上传失败");
                            new AlertDialog.Builder(activity).setTitle("提示")
                                    .setMessage(info != null ? info.optString("Msg") : "")
                                    .setCancelable(true)
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            uploadAll.setClickable(true);
                                        }
                                    }).create().show();
                            uploadAll.setClickable(true);
                            dialog.dismiss();

                        }
                    });
                }
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        // Both buttons register this fragment as their listener in onCreateView, so the view id
        // decides the action.
        switch (v.getId()) {
            case R.id.in_delete_all:
                //删除全部
                if (list.size() > 0) {
                    new AlertDialog.Builder(getActivity()).setTitle("确认删除吗?")//设置对话框标题

                            .setPositiveButton("取消", null).setNegativeButton("确定",//按钮1 (确定) 设置监听器,直接用DialogInterface.OnClickListener实现

                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    //删除所有数据存表

                                    StoreInfoUtil.clearStoreInfo("1");
                                    // Stores a single space, which is not the "." default, so
                                    // setValue will show a blank-looking time.
                                    edit.putString("creat_time1", " ");
                                    edit.commit();
                                    // Reopens UploadMainActivity and finishes this one, so the
                                    // screen is rebuilt from the now empty storage.
                                    Intent intent = new Intent();
                                    intent.setClass(getActivity(),
                                            UploadMainActivity.class);
                                    startActivity(intent);
                                    getActivity().finish();
                                }
                            }

                    ).show();//显示确定取消对话框
                }

                break;
            case R.id.in_upload_all:
                //点击调用接口上传数据，别在点击
                if (list.size() > 0) {
                    // Disabled before the worker starts so repeated taps cannot send the same
                    // batch twice; only the failure paths turn it back on.
                    uploadAll.setClickable(false);
                    mydialog = DialogUtil.buidDialog(dialog, "", "正在上传…请稍等");
                    mydialog.show();

                    uploadData();


                } else {
                    ToastUtil.showShort(getActivity(), "您尚未添加任何箱码或追溯码");
                }

                break;
        }
    }
}
