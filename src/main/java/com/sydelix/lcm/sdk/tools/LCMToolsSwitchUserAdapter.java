package com.sydelix.lcm.sdk.tools;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydelix.alliance.utils.RalnevanResource;
import com.sydelix.lcm.sdk.user.IdBean;

import java.util.List;

/**
 * The rows of the user list: each account's name and user id, with a mark on the current one.
 */
public class LCMToolsSwitchUserAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<IdBean> mList;

    public LCMToolsSwitchUserAdapter(Context context, List<IdBean> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mList.get(position).getLid();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IdBean bean = mList.get(position);
        return row(mContext, convertView, bean.getNickname(), String.valueOf(bean.getLid()),
                bean.getStatus() != 0 ? RalnevanResource.getInstance().getString("lcm_tools_current_user") : null);
    }

    /**
     * A list row of both tools lists: a title, an optional second text and a mark (hidden when
     * null); convertView is reused when it is such a row.
     */
    static View row(Context context, View convertView, String title, String detail, String mark) {
        LinearLayout row;
        if (convertView instanceof LinearLayout && ((LinearLayout) convertView).getChildCount() == 3) {
            row = (LinearLayout) convertView;
        } else {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
            row.setPadding(pad, pad, pad, pad);
            for (int i = 0; i < 3; i++) {
                TextView text = new TextView(context);
                text.setPadding(0, 0, pad, 0);
                row.addView(text);
            }
        }
        setText((TextView) row.getChildAt(0), title);
        setText((TextView) row.getChildAt(1), detail);
        setText((TextView) row.getChildAt(2), mark);
        return row;
    }

    private static void setText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }
}
