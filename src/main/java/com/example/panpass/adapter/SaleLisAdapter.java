/*
 * Lists scanned code strings for a ListView, one row per code, labels each row by the code's
 * length, and passes each row's delete tap to a listener set through setClick. The adapter keeps
 * the list reference it was given and reads it on every call. Changes the owner makes to that list
 * therefore show up the next time rows are built.
 */
package com.example.panpass.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.panpass.feiheapp.R;

import java.util.List;

/** The scanned codes, a row each with its kind and a delete button. */
public class SaleLisAdapter extends BaseAdapter {

    /**
     * Callback for a row's delete icon; position is the row's index in codes when that row was
     * last bound.
     */
    public interface DiyProductDeleteOnClick {
        void onDiyClick(View v, int position);
    }

    private final Context context;
    private final List<String> codes;
    /**
     * Null until setClick is called, and while it is null delete taps do nothing.
     */
    private DiyProductDeleteOnClick click;

    public SaleLisAdapter(Context context, List<String> codes) {
        this.context = context;
        this.codes = codes;
    }

    public void setClick(DiyProductDeleteOnClick click) {
        this.click = click;
    }

    @Override
    public int getCount() {
        return codes.size();
    }

    @Override
    public Object getItem(int position) {
        return codes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when an earlier code is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row the ListView passes in and inflates a new one only when there is
        // none.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_sale_detail_value, parent, false);
        }
        // A code of exactly 18 characters gets the box-code label and any other length gets the
        // trace-code label; e.g. a 16-character code is shown as a trace code.
        String code = codes.get(position);
        ((TextView) convertView.findViewById(R.id.tv_title)).setText(code.length() == 18 ? "箱码:" : "追溯码:");
        ((TextView) convertView.findViewById(R.id.tv_value)).setText(code);
        ImageView delete = (ImageView) convertView.findViewById(R.id.img_del);
        // A fresh listener is set on every bind so that a recycled row reports its current
        // position, not the one it was first inflated for.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (click != null) {
                    click.onDiyClick(v, position);
                }
            }
        });
        return convertView;
    }
}
