/*
 * Lists the locally stored records of type "2", lets the user delete one record or all of them,
 * and uploads the whole list to a web service. onCreateView loads the records into list and copies
 * their codes into strings at the same indexes, which the adapter displays; setValue recounts the
 * box and pic totals after each change. The upload button refuses to start while records of type
 * "1" or "4" remain, then uploadData posts on a worker thread and hands results back through
 * runOnUiThread. On success the type "2" records are cleared and a result activity is opened with
 * the counts and server fields.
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

public class StroeReFragment extends BaseFragment  {
    private Button deleteAll, uploadAll;
    private ListView mListView;
    private SaleLisAdapter adapter;
    /**
     * Records of type "2" loaded in onCreateView; kept index-aligned with strings so an adapter
     * position maps to the same record.
     */
    List<StoreInfo> list;
    private TextView up_in_box, up_in_pice, up_in_savetimes;
    private int box, pic;
    SharedPreferences sp;
    SharedPreferences.Editor edit;
    ArrayList<String> strings;
    /**
     * Last parsed server response, written on the worker thread and read later by the failure
     * handler on the UI thread.
     */
    JSONObject info;
    ProgressDialog dialog;
    private String errmsgResult;
    String msgResult;
    Dialog mydialog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout) View.inflate(getActivity(), R.layout.fm_upload_in, null);
        deleteAll = (Button) layout.findViewById(R.id.in_delete_all);
        //全部删除按钮
        deleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts records straight from the store rather than from list, so the confirm
                // dialog only appears when stored records exist.
                int listsize = StoreInfoUtil.selectStoreInfo("2").size();
                if (listsize > 0) {
                    // The "取消" button is the positive one with no listener; only the negative "确定"
                    // button runs the deletion.
                    new AlertDialog.Builder(getActivity()).setTitle("确认删除吗?").setPositiveButton("取消", null).setNegativeButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            StoreInfoUtil.clearStoreInfo("2");
                            edit.putString("creat_time2", ".");
                            edit.commit();
                            // Restarts UploadMainActivity and finishes this one instead of
                            // refreshing list, strings and the counts in place.
                            Intent it = new Intent();
                            it.setClass(getActivity(), UploadMainActivity.class);
                            startActivity(it);
                            getActivity().finish();
                        }
                    }).show();
                }
            }
        });


        uploadAll = (Button) layout.findViewById(R.id.in_upload_all);
        uploadAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks the in-memory list, which already reflects single-item deletions made
                // through the adapter.
                if (list.size() > 0) {
                    //首先判断是否还有没上传的进货单，如果有提示并停止上传
                    int inCount = StoreInfoUtil.selectStoreInfo("1").size();
                    if (inCount > 0) {
                        new AlertDialog.Builder(getActivity()).setTitle("提示信息")
                                .setMessage("您可能还有没上传的进货单，因此导致无法上传退货记录。")
                                .setPositiveButton("确定",null)
                                .show();
                    } else {
                        //判断是否还有没上传的盘点单，如果有则提示并停止上传
                        int checkCount = StoreInfoUtil.selectStoreInfo("4").size();
                        if (checkCount > 0) {
                            new AlertDialog.Builder(getActivity()).setTitle("提示信息")
                                    .setMessage("您可能还有没上传的盘点单，因此导致无法上传退货记录。")
                                    .setPositiveButton("确定", null)
                                    .show();
                        } else {
                            // The button is made unclickable so a second tap cannot start another
                            // upload; the failure handlers make it clickable again, while the
                            // success path finishes the activity.
                            mydialog = DialogUtil.buidDialog(dialog, "", "正在上传…请稍等");
                            mydialog.show();
                            uploadAll.setClickable(false);
                            uploadData();
                        }
                    }
                } else {
                    ToastUtil.showShort(getActivity(), "您尚未添加任何箱码或追溯码");
                }
            }
        });
        mListView = (ListView) layout.findViewById(R.id.lv_upload_in_activity);
        // Must be loaded before setValue and the adapter are built, since both read list.
        list = StoreInfoUtil.selectStoreInfo("2");

        //填充数据
        up_in_box = (TextView) layout.findViewById(R.id.up_in_box);
        up_in_pice = (TextView) layout.findViewById(R.id.up_in_pice);
        up_in_savetimes = (TextView) layout.findViewById(R.id.up_in_savatime);

        sp = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        edit = sp.edit();

        up_in_savetimes.setText(sp.getString("creat_time2", "."));
        dialog = new ProgressDialog(getActivity());


        // Copies the codes in list order, so strings.get(i) is always the code of list.get(i).
        strings = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            strings.add(list.get(i).getCode());
        }


        setValue();

        adapter = new SaleLisAdapter(getActivity(), strings);
        adapter.setClick(new SaleLisAdapter.DiyProductDeleteOnClick() {
            @Override
            public void onDiyClick(View v, int position) {
                // Deletes the stored record first, then removes the same index from both lists to
                // keep them aligned, and recounts before refreshing the view.
                list.get(position).delete();
                strings.remove(position);
                list.remove(position);
                setValue();
                adapter.notifyDataSetChanged();
            }
        });
        mListView.setAdapter(adapter);
        return layout;
    }

    private void uploadData() {
        // Obtained once on the UI thread, so the worker uses this same reference for every
        // runOnUiThread call and dialog.
        final Activity activity = getActivity();
        new Thread() {
            @Override
            public void run() {
                try {
                    String path = "https://203.0.113.10:8080/AppWebApi.svc/webapi/ST/ReturnGoods.do";
                    // The body is double-encoded: "parameters" holds this object as a string, e.g.
                    // {"parameters":"{\"SessionId\":...,\"ReturnType\":\"1\",\"Data\":[{\"GoodsCode\":\"A\"}]}"}.
                    JSONObject js = new JSONObject();
                    js.put("SessionId", GVariables.getInstance().getSessionId());
                    js.put("StoreId", GVariables.getInstance().mStoreId);
                    js.put("ReturnType", "1");

                    JSONArray jsonArray = new JSONArray();
                    // A null or empty list sends an empty Data array rather than failing.
                    for (int i = 0; list != null && i < list.size(); i++) {
                        JSONObject json = new JSONObject();
                        json.put("GoodsCode", list.get(i).getCode());
                        jsonArray.put(json);
                    }

                    js.put("Data", jsonArray);

                    JSONObject postdata = new JSONObject();
                    postdata.put("parameters", js.toString());
                    // A blocking network call, which is why uploadData runs on a separate thread.
                    String mpost = WcfNetUtil.mpost(path, postdata.toString());
                    info = new JSONObject(mpost);
                    // optInt yields 0 when State is missing, which counts as failure; getJSONArray
                    // and getJSONObject(0) throw when Data is missing or empty, sending control to
                    // the catch block.
                    int mState = info.optInt("State");
                    JSONArray in_data = info.getJSONArray("Data");
                    JSONObject jsonObject = in_data.getJSONObject(0);
                    // Declared final so the success Runnable can capture them.
                    final String creat_date = jsonObject.optString("StockDate");
                    final String stockid = jsonObject.optString("StockId");
                    errmsgResult = jsonObject.optString("ErrorCodeMsg");
                    msgResult = jsonObject.optString("Msg");
                    // Only a State of exactly 1 is treated as success; any other value shows the
                    // server's Msg.
                    if (mState != 1) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showShort(activity, msgResult);
                                new AlertDialog.Builder(activity)
                                        .setTitle("提示")
                                        .setMessage(msgResult)
                                        .setCancelable(true)
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                uploadAll.setClickable(true);
                                            }
                                        }).create().show();
                                // Re-enabled at once as well as when the alert is confirmed, so
                                // dismissing the alert by cancelling still leaves the button
                                // usable.
                                uploadAll.setClickable(true);
                                dialog.dismiss();
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Local records are cleared only after the server reports success;
                                // box and pic still hold the totals from the last setValue call.
                                StoreInfoUtil.clearStoreInfo("2");
                                ToastUtil.showShort(activity, "上传成功");
                                Intent it = new Intent(activity, UpLoadSucActivity.class);
                                it.putExtra("panpass.intent.params4", "2");
                                it.putExtra("box", box + "");
                                it.putExtra("pic", pic + "");
                                it.putExtra("creat_date", creat_date);
                                it.putExtra("stockid", stockid);
                                it.putExtra("ErrMsg", errmsgResult);
                                it.putExtra("Msg", msgResult);
                                it.putExtra("fromwhere", "1");
                                // Empties the save time here, whereas delete-all sets it to ".".
                                edit.putString("creat_time2", "");
                                edit.commit();
                                activity.startActivity(it);
                                mydialog.dismiss();
                                activity.finish();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Catches network, JSON and missing-field errors alike, all reported as a
                    // failed upload.
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showShort(activity, "上传失败");
                            // info is null when the failure happened before the response was
                            // parsed, giving an empty message; otherwise the server's Msg is
                            // shown.
                            new AlertDialog.Builder(activity).setTitle("提示")
                                    .setMessage(info != null ? info.optString("Msg") : "").setCancelable(true)
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            uploadAll.setClickable(true);
                                        }
                                    }).create().show();
                            uploadAll.setClickable(true);
                            dialog.dismiss();
                            uploadAll.setClickable(true);
                            dialog.dismiss();
                        }
                    });
                }
            }

        }.start();
    }

    //赋值函数
    private void setValue() {
        // Counts restart from zero and the whole list is rescanned, so the method can be called
        // after every deletion.
        box = 0;
        pic = 0;
        for (StoreInfo data : list) {
            String code = data.getCode();
            // Codes of exactly 18 characters count toward box and all others toward pic; codes of
            // lengths 18, 18 and 20 give box 2 and pic 1.
            if (code.length() == 18) {
                box = box + 1;
            } else {
                pic = pic + 1;
            }
        }

        // Integers become text by concatenation with an empty string.
        up_in_box.setText(box + "");
        up_in_pice.setText(pic + "");
    }
}
