/*
 * Stand-in for the channel SDK's container screen (com.duoku.platform.ui.DKContainerActivity). For the
 * login function (extra function_code 1001) it shows a plain form built in code: a user name field, OK
 * and Cancel. OK answers the request with state_code 1021 and the user's name, id (derived from the app
 * id and the name, so the same name always gives the same id) and a new session id; Cancel or Back
 * answers 1106.
 */
package com.duoku.platform.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duoku.platform.DkPlatform;
import com.duoku.platform.DkPlatformSettings;

import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DKContainerActivity extends DkScreenActivity {

    private static final int FUNCTION_LOGIN = 1001;
    private static final int STATE_LOGIN_SUCCESS = 1021;
    private static final int STATE_LOGIN_CANCEL = 1106;

    private EditText mUserName;

    @Override
    protected int function() {
        return FUNCTION_LOGIN;
    }

    @Override
    protected void show() {
        showLoginForm();
    }

    private void showLoginForm() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("Channel login");
        root.addView(title);

        mUserName = new EditText(this);
        mUserName.setId(viewId("duoku_user_name"));
        mUserName.setHint("User name");
        mUserName.setSingleLine(true);
        root.addView(mUserName, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button ok = new Button(this);
        ok.setId(viewId("duoku_ok"));
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOk();
            }
        });
        buttons.addView(ok);
        Button cancel = new Button(this);
        cancel.setId(viewId("duoku_cancel"));
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });
        buttons.addView(cancel);
        root.addView(buttons);
        setContentView(root);
    }

    private void onOk() {
        String name = mUserName.getText().toString().trim();
        if (name.length() == 0) {
            mUserName.setError("Enter a user name");
            return;
        }
        DkPlatformSettings settings = DkPlatform.getSettings();
        String appId = settings != null ? settings.getAppid() : "";
        try {
            JSONObject json = new JSONObject();
            json.put("state_code", STATE_LOGIN_SUCCESS);
            json.put("message", "login success");
            json.put("user_name", name);
            json.put("user_id", userId(appId, name));
            json.put("user_sessionid", UUID.randomUUID().toString().replace("-", ""));
            answer(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        finish();
    }

    private void onCancel() {
        answer(DkPlatform.answer(STATE_LOGIN_CANCEL, "login cancelled"));
        finish();
    }

    @Override
    public void onBackPressed() {
        onCancel();
    }

    /** The user's id at this channel: 16 digits from the SHA-1 of app id and name. */
    private static String userId(String appId, String name) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest((appId + ":" + name).getBytes("UTF-8"));
            long id = 0;
            for (int i = 0; i < 8; i++) {
                id = (id << 8) | (digest[i] & 0xff);
            }
            String digits = String.valueOf(id & Long.MAX_VALUE);
            return digits.length() > 16 ? digits.substring(0, 16) : digits;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

}
