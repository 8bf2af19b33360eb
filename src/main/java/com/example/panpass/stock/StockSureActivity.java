/*
 * Shows a stock check's result: the order id from "CheckOrderId" as the header and one row per
 * CheckBean from the "CheckBean" extra. It uses the same activity_result_list layout as the sales
 * result screen.
 */
package com.example.panpass.stock;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.panpass.base.BaseActivity;
import com.example.panpass.entity.CheckBean;
import com.example.panpass.feiheapp.R;

import java.util.ArrayList;
import java.util.List;

/** The stock check's result: its order id and each product's stock, checked and difference counts. */
public class StockSureActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_list);
        initTitle("", "盘点结果", null);
        // A missing CheckOrderId prints as "盘点单号：null".
        Intent it = getIntent();
        ((TextView) findViewById(R.id.tv_result_head)).setText("盘点单号：" + it.getStringExtra("CheckOrderId"));
        List<String> rows = new ArrayList<String>();
        // Unchecked cast: the extra is only known to be Serializable.
        @SuppressWarnings("unchecked")
        List<CheckBean> beans = (List<CheckBean>) it.getSerializableExtra("CheckBean");
        // A missing list gives an empty ListView instead of an exception.
        for (int i = 0; beans != null && i < beans.size(); i++) {
            CheckBean b = beans.get(i);
            // The difference is printed as given, not computed; e.g. stock "10", checked "8" and
            // diff "2" show as "库存：10  盘点：8  差异：2" under the goods name.
            rows.add(b.getGoodsName() + "\n库存：" + b.getStockQty() + "  盘点：" + b.getCheckedQty()
                    + "  差异：" + b.getDiffCount());
        }
        ((ListView) findViewById(R.id.lv_result)).setAdapter(
                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }
}
