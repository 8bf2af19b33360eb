/*
 * Builds the sales result screen entirely from its starting intent. The header shows the box
 * count, piece count and message, and each UpLoadGoods in the "CheckBean" extra becomes a
 * multi-line row in a plain ListView.
 */
package com.example.panpass.fragmain;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.panpass.base.BaseActivity;
import com.example.panpass.entity.UpLoadGoods;
import com.example.panpass.feiheapp.R;

import java.util.ArrayList;
import java.util.List;

/** The sales upload's result: the box and piece counts, the server's message and each order's result. */
public class UpLoadSalSucActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_list);
        initTitle("", "销售上传结果", null);
        // Missing extras are concatenated unchecked, so no "pic" extra shows "个数：null".
        Intent it = getIntent();
        ((TextView) findViewById(R.id.tv_result_head)).setText("箱数：" + it.getStringExtra("box")
                + "  个数：" + it.getStringExtra("pic") + "\n" + it.getStringExtra("Msg"));
        List<String> rows = new ArrayList<String>();
        // The extra is typed only as Serializable, so the cast is unchecked; a list of other
        // objects would throw ClassCastException at goods.get(i).
        @SuppressWarnings("unchecked")
        List<UpLoadGoods> goods = (List<UpLoadGoods>) it.getSerializableExtra("CheckBean");
        // A missing extra leaves goods null, which gives an empty list instead of an exception.
        for (int i = 0; goods != null && i < goods.size(); i++) {
            UpLoadGoods g = goods.get(i);
            // Each row has four lines: the goods name, then count and date, then the order id,
            // then the error message.
            rows.add(g.getGoodsName() + "\n数量：" + g.getCount() + "  日期：" + g.getDate()
                    + "\n单号：" + g.getExchangeId() + "\n" + g.getErrMsg());
        }
        ((ListView) findViewById(R.id.lv_result)).setAdapter(
                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }
}
