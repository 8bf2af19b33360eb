/*
 * Shows the codes stored locally under type "4" as a stock-check list, with box and piece counts
 * and the saved time "creat_time4", and submits them for comparison against stock. Submission is
 * refused while any type "1" rows are still stored. uploadData posts the codes from a worker
 * thread and turns each Data entry of the reply into a CheckBean. On State 1 it opens
 * StockSureActivity with those beans and the reply's CheckOrderId; otherwise it shows the server
 * message and re-enables the button. Per-row deletes keep list, strings and the counts aligned, as
 * in the other upload fragment, but here sp and edit are created once in onCreateView.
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

import com.activeandroid.util.Log;
import com.example.panpass.adapter.SaleLisAdapter;
import com.example.panpass.base.BaseFragment;
import com.example.panpass.base.GVariables;
import com.example.panpass.db.model.StoreInfo;
import com.example.panpass.entity.CheckBean;
import com.example.panpass.feiheapp.R;
import com.example.panpass.stock.StockSureActivity;
import com.example.panpass.util.DialogUtil;
import com.example.panpass.util.StoreInfoUtil;
import com.example.panpass.util.ToastUtil;
import com.example.panpass.util.WcfNetUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreStoFragment extends BaseFragment {
    private ListView mListView;
    private Button deleteAll;
    private Button uploadAll;
    private TextView up_in_box;
    private TextView up_in_pice;
    private TextView up_in_savetimes;
    private SaleLisAdapter adapter;
    /**
     * Counted by setValue and only displayed; nothing in this class sends them.
     */
    private int box, pic;
    /**
     * Rows loaded with type "4", kept index-aligned with strings by the per-row delete handler.
     */
    List<StoreInfo> list;
    /**
     * Parsed reply, kept so the failure dialog can show its Msg and the success runnable can read
     * CheckOrderId.
     */
    JSONObject info;
    SharedPreferences sp;
    SharedPreferences.Editor edit;
    private ProgressDialog dialog;
    ArrayList<String> strings;
    private String errmsgResult;
    String msgResult;
    Dialog mydialog;
    /**
     * Filled on the worker thread before runOnUiThread is called, then read by the success
     * runnable.
     */
    private List<CheckBean> listbean;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        LinearLayout inflate = (LinearLayout) View.inflate(getActivity(), R.layout.fm_upload_in, null);
        deleteAll = (Button) inflate.findViewById(R.id.in_delete_all);
        deleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Queries storage directly instead of using list, so the confirmation appears
                // whenever type "4" rows exist.
                if (StoreInfoUtil.selectStoreInfo("4").size() > 0) {
                    new AlertDialog.Builder(getActivity()).setTitle("确认删除吗?")//设置对话框标题

                            .setPositiveButton("取消", null).setNegativeButton("确定",//按钮1 (确定) 设置监听器,直接用DialogInterface.OnClickListener实现

                            new DialogInterface.OnClickListener() {

                                // Clears the stored rows and empties the saved time, then reopens
                                // UploadMainActivity so the screen reloads empty.
                                public void onClick(DialogInterface dialog, int which) {
                                    //删除所有数据存表

                                    StoreInfoUtil.clearStoreInfo("4");
                                    edit.putString("creat_time4", "");
                                    edit.commit();
                                    Intent intent = new Intent();
                                    intent.setClass(getActivity(),
                                            UploadMainActivity.class);
                                    startActivity(intent);
                                    getActivity().finish();
                                }
                            }

                    ).show();//显示确定取消对话框
                }
            }
        });
        uploadAll = (Button) inflate.findViewById(R.id.in_upload_all);
        uploadAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (list.size() > 0) {

                    // A check list may not be sent while type "1" rows remain; the user only gets
                    // a notice and nothing is uploaded.
                    if (StoreInfoUtil.selectStoreInfo("1").size() > 0) {
                        new AlertDialog.Builder(getActivity()).setTitle("提示信息")
                                .setMessage("您可能还有没上传的进货单，因此导致无法上传盘点单。")
                                .setPositiveButton("确定", null).show();
                    } else {
                        // The wait dialog is shown and the button disabled before the worker
                        // starts, so only one upload runs at a time.
                        mydialog = DialogUtil.buidDialog(dialog, "", "正在上传…请稍等");
                        mydialog.show();
                        uploadAll.setClickable(false);
                        //将要提交的数据以及地址传过去。
                        uploadData();
                    }
                } else {
                    ToastUtil.showShort(getActivity(), "您尚未添加任何箱码或追溯码");
                }

            }
        });
        dialog = new ProgressDialog(getActivity());
        mListView = (ListView) inflate.findViewById(R.id.lv_upload_in_activity);
        // Loaded after the listeners are attached; that is harmless because no click can arrive
        // before this method returns.
        list = StoreInfoUtil.selectStoreInfo("4");
        up_in_box = (TextView) inflate.findViewById(R.id.up_in_box);
        up_in_pice = (TextView) inflate.findViewById(R.id.up_in_pice);
        up_in_savetimes = (TextView) inflate.findViewById(R.id.up_in_savatime);
        // edit is created here and used later by the delete-all and success paths.
        sp = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        edit = sp.edit();
        // The time label is set only here; setValue does not refresh it after deletes.
        up_in_savetimes.setText(sp.getString("creat_time4", " "));
        //用来存放箱码pice码
        strings = new ArrayList<>();
        //list中存放盘点单上的所有箱码pice码
        for (int i = 0; i < list.size(); i++) {
            strings.add(list.get(i).getCode());
            Log.i("SS++++============>", strings.toString());
        }
        // Must run after the count labels are found, because setValue writes into them.
        setValue();
        adapter = new SaleLisAdapter(getActivity(), strings);
        // Deletes the stored row first, then removes the same index from both lists and recounts,
        // so positions stay in step.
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
     * Sends every current code on a worker thread, since network calls cannot run on the main
     * thread, and posts every UI change back through runOnUiThread.
     */
    private void uploadData() {
        final Activity activity = getActivity();
        new Thread() {
            @Override
            public void run() {
                try {
                    String path1 ="https://203.0.113.10:8080/AppWebApi.svc/webapi/ST/CheckStockOrder.do";
                    JSONObject js = new JSONObject();
                    js.put("SessionId", GVariables.getInstance().getSessionId());
                    js.put("StoreId", GVariables.getInstance().mStoreId);
                    //循环把编码传递进去

                    JSONArray goodsCodeArray = new JSONArray();
                    // Codes come from strings rather than list; they hold the same codes in the
                    // same order.
                    for (int i = 0; strings != null && i < strings.size(); i++) {

                        JSONObject goodsCode = new JSONObject();
                        goodsCode.put("GoodsCode", strings.get(i));

                        goodsCodeArray.put(goodsCode);
                    }
                    js.put("Data", goodsCodeArray);
                    JSONObject httpmap = new JSONObject();
                    httpmap.put("parameters", js.toString());
                    String json = WcfNetUtil.mpost(path1, httpmap.toString());

                    info = new JSONObject(json);
                    int state = info.optInt("State");

                    //json中的Data
                    JSONArray data = info.getJSONArray("Data");
                    listbean = new ArrayList<>();
                    // Each entry becomes a CheckBean, with missing fields set to "". msgResult is
                    // overwritten on every pass, so the last entry's Msg is the one shown, e.g.
                    // with three entries it is the third. An empty array leaves it unchanged.
                    for (int i = 0; i < data.length(); i++) {
                        CheckBean bean = new CheckBean();
                        JSONObject jsonObject = data.getJSONObject(i);
                        bean.setCheckedQty(jsonObject.optString("CheckedQty", ""));
                        bean.setDiffCount(jsonObject.optString("DiffCount", ""));
                        bean.setGoodsName(jsonObject.optString("GoodsName", ""));
                        bean.setStockQty(jsonObject.optString("StockQty", ""));
                        listbean.add(bean);
                        msgResult = jsonObject.optString("Msg");


                    }
                    // A State other than 1 means the check was rejected; the button is re-enabled
                    // and the message shown in both a dialog and a toast.
                    if (state != 1) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                uploadAll.setClickable(true);
                                new AlertDialog.Builder(activity).setTitle("提示")
                                        .setMessage(msgResult)
                                        .setCancelable(true)
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                uploadAll.setClickable(true);
                                            }
                                        }).create().show();
                                dialog.dismiss();
                                ToastUtil.showShort(activity, msgResult);
                            }
                        });
                    } else {
                        //返回数据跳转到sureactivity
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(activity, StockSureActivity.class);
                                // CheckOrderId is read from the top level of the reply, not from
                                // the Data entries.
                                intent.putExtra("CheckOrderId", info.optString("CheckOrderId"));
                                intent.putExtra("CheckBean", (Serializable) listbean);
                                intent.putExtra("Msg", msgResult);
                                intent.putExtra("ErrMsg", errmsgResult);
                                // Passed as an int here, so the receiver has to read it with an
                                // int getter.
                                intent.putExtra("fromwhere", 1);

                                // Empties the saved time once the check is accepted, before this
                                // screen is closed.
                                edit.putString("creat_time4", "");
                                edit.commit();
                                activity.startActivity(intent);
                                mydialog.dismiss();
                                activity.finish();
                            }
                        });


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Shown for network or parse failures; the message is empty unless a reply had
                    // already been parsed.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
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


    /**
     * Uses the same rule as the other fragment: exactly 18 characters is a box and any other
     * length is a piece, e.g. lengths 18, 22 and 22 give box 1 and pic 2. Only the two count
     * labels are updated.
     */
    private void setValue() {
        box = 0;
        pic = 0;
        //遍历盘点单list，取出箱码pice码
        for (StoreInfo info : list) {
            //查出所有箱码
            String s = info.getCode();
            if (s.length() == 18) {
                box++;
            } else {
                pic++;
            }
        }
        up_in_box.setText(box + "");
        up_in_pice.setText(pic + "");
    }
}
