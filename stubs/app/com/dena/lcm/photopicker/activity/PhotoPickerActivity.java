/*
 * Stand-in for the photo picker module (a separate jar this project does not have) that the chat's
 * LcmChatFragment.startImagePicker starts by this class name. It lets the user choose one image file:
 * a field for the file's path and a Choose button, which returns RESULT_OK with the path in the
 * "imagePath" extra. Back returns nothing. The chat itself handles whatever path it gets.
 */
package com.dena.lcm.photopicker.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class PhotoPickerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        final EditText path = new EditText(this);
        path.setId(getResources().getIdentifier("photopicker_path", "id", getPackageName()));
        path.setHint("Image file path");
        root.addView(path);

        Button choose = new Button(this);
        choose.setId(getResources().getIdentifier("photopicker_choose", "id", getPackageName()));
        choose.setText("Choose");
        choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("imagePath", path.getText().toString()));
                finish();
            }
        });
        root.addView(choose);
        setContentView(root);
    }
}
