/*
 * Names the finished upload from the "panpass.intent.params4" extra and fills the result layout's
 * text views from the other extras. show maps a null text to an empty one.
 */
package com.example.panpass.fragmain;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.example.panpass.base.BaseActivity;
import com.example.panpass.entity.NewC;
import com.example.panpass.feiheapp.R;

/** An upload's result: which upload, its box and piece counts, the server's message, date and stock id. */
public class UpLoadSucActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_suc);
        Intent it = getIntent();
        String kind;
        // String.valueOf turns a missing extra into "null", so the switch never receives null,
        // which would throw NullPointerException; "null", "4" and any other value fall to the
        // empty default.
        switch (String.valueOf(it.getStringExtra("panpass.intent.params4"))) {
            case "1":
                kind = "进货";
                break;
            case "2":
                kind = "退货";
                break;
            case "3":
                // Code "3" covers both sales and new customers; only fromwhere equal to
                // "newmember" picks the new-customer title.
                kind = "newmember".equals(it.getStringExtra("fromwhere")) ? "开新客" : "销售";
                break;
            case "5":
                kind = "消费者退货";
                break;
            default:
                kind = "";
                break;
        }
        initTitle("", kind + "上传成功", null);
        show(R.id.tv_suc_type, kind + "上传成功");
        // The prefix is added before show, so a missing box extra still shows "箱数：null" instead of
        // an empty line.
        show(R.id.tv_suc_box, "箱数：" + it.getStringExtra("box"));
        show(R.id.tv_suc_pic, "个数：" + it.getStringExtra("pic"));
        show(R.id.tv_suc_msg, it.getStringExtra("Msg"));
        show(R.id.tv_suc_errmsg, it.getStringExtra("ErrMsg"));
        show(R.id.tv_suc_date, "日期：" + it.getStringExtra("creat_date"));
        show(R.id.tv_suc_stockid, "单号：" + it.getStringExtra("stockid"));
        // Person is optional; without it the customer line stays blank.
        NewC person = (NewC) it.getSerializableExtra("Person");
        show(R.id.tv_suc_person, person == null ? "" : "消费者：" + person.getName());
    }

    /**
     * Substitutes an empty string for null before setting the text.
     */
    private void show(int id, String text) {
        ((TextView) findViewById(id)).setText(text == null ? "" : text);
    }
}
