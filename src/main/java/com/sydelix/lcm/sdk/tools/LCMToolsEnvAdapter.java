/*
 * Feeds the environment list from a list of LCMToolsEnvEntity that it holds, not copies. Each row
 * is built by LCMToolsSwitchUserAdapter.row with the entity's name as title, no second text, and
 * the "lcm_tools_checked" string as mark on checked entities only.
 */
package com.sydelix.lcm.sdk.tools;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sydelix.alliance.utils.RalnevanResource;

import java.util.List;

/**
 * The rows of the environment list: each environment's name, with a mark on the checked one.
 */
public class LCMToolsEnvAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<LCMToolsEnvEntity> mList;

    public LCMToolsEnvAdapter(Context context, List<LCMToolsEnvEntity> list) {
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
        // The position is the id, so an entity's id changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LCMToolsEnvEntity env = mList.get(position);
        // The null detail hides the middle text, and a null mark hides the check on unchecked
        // rows.
        return LCMToolsSwitchUserAdapter.row(mContext, convertView, env.getName(), null,
                env.isChecked() ? RalnevanResource.getInstance().getString("lcm_tools_checked") : null);
    }
}
