/*
 * Stand-in for the camera scanner (a device): the code that the camera would read is typed into
 * the field and confirmed with the button. For the new customer screen (panpass.intent.params4 "3")
 * the code joins GVariables' codelist3, where that screen picks it up when it resumes.
 */
package com.google.zxing;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.example.panpass.base.GVariables;

public class CaptureActivity extends Activity {

    private EditText code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        code = new EditText(this);
        code.setHint("箱码或追溯码");
        Button ok = new Button(this);
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("3".equals(getIntent().getStringExtra("panpass.intent.params4"))) {
                    GVariables.getInstance().getCodelist3().add(code.getText().toString());
                }
                finish();
            }
        });
        layout.addView(code);
        layout.addView(ok);
        setContentView(layout);
    }
}
