/*
 * Stand-in for the channel SDK's pay center (com.duoku.platform.ui.DKPaycenterActivity). For the recharge
 * function (extra function_code 2001) it shows the amount to pay, what it buys and a Leave button; no
 * payment can be made here. Leave or Back answers the request with state_code 0 and the order id
 * (cp_order_id), so the caller checks the order with the server.
 */
package com.duoku.platform.ui;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;


import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class DKPaycenterActivity extends DkScreenActivity {

    private static final int FUNCTION_RECHARGE = 2001;
    private static final int STATE_LEFT = 0;

    private String mOrderId;

    @Override
    protected int function() {
        return FUNCTION_RECHARGE;
    }

    @Override
    protected void show() {
        mOrderId = getIntent().getStringExtra("cp_order_id");
        showPayCenter(getIntent().getStringExtra("cp_amount"), getIntent().getStringExtra("cp_gamebi_name"),
                getIntent().getStringExtra("cp_exchange_ratio"), getIntent().getStringExtra("cp_pay_desc"));
    }

    private void showPayCenter(String amount, String gamebiName, String ratio, String payDesc) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("Channel pay center");
        root.addView(title);

        TextView amountText = new TextView(this);
        amountText.setId(viewId("duoku_amount"));
        amountText.setText("Amount: " + amount);
        root.addView(amountText);

        if (gamebiName != null || payDesc != null) {
            TextView what = new TextView(this);
            StringBuilder sb = new StringBuilder();
            if (gamebiName != null) {
                sb.append(gamebiName);
                if (ratio != null) {
                    sb.append(" (1:").append(ratio).append(')');
                }
            }
            if (payDesc != null) {
                if (sb.length() > 0) {
                    sb.append(" - ");
                }
                sb.append(decode(payDesc));
            }
            what.setText(sb.toString());
            root.addView(what);
        }

        Button leave = new Button(this);
        leave.setId(viewId("duoku_leave"));
        leave.setText("Leave");
        leave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLeave();
            }
        });
        root.addView(leave);
        setContentView(root);
    }

    private void onLeave() {
        try {
            JSONObject json = new JSONObject();
            json.put("state_code", STATE_LEFT);
            json.put("message", "left the pay center");
            json.put("cp_order_id", mOrderId != null ? mOrderId : JSONObject.NULL);
            answer(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        onLeave();
    }

    /** The description comes URL-encoded (UTF-8). */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
