package com.sydelix.lcm.customerserviceprovider.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.sydelix.lcm.customerserviceprovider.beans.ChatBean;
import com.sydelix.lcm.customerserviceprovider.utils.DataUtils;
import com.sydelix.lcm.customerserviceprovider.utils.Res;
import com.sydelix.lcm.customerserviceprovider.views.LcmChatFragment;
import com.sydelix.lcm.net.http.LCMJsonObjectRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The chat's rows: the player's messages (with their sending and failed states) and the service's,
 * each text or image, with the time over those far from the one before.
 */
public class MessageListViewAdapter extends BaseAdapter {

    private static final int TYPE_SENT = 0;
    private static final int TYPE_RECEIVED = 1;
    private static final int STATUS_SENDING = 1;
    private static final int STATUS_FAILED = 2;

    /** Told when the player asks to send a failed message again. */
    public interface ResendMessageListener {
        void onResendMessage(ChatBean.ChatListBean msgBean);
    }

    private final Activity activity;
    private final List<ChatBean.ChatListBean> messages = new ArrayList<ChatBean.ChatListBean>();
    private ResendMessageListener resendListener;

    public MessageListViewAdapter(Activity activity, List<ChatBean.ChatListBean> messages) {
        this.activity = activity;
        this.messages.addAll(messages);
    }

    /** Shows this list from now on (a copy: the caller keeps changing its own). */
    public void refreshData(List<ChatBean.ChatListBean> messages) {
        this.messages.clear();
        this.messages.addAll(messages);
        notifyDataSetChanged();
    }

    public void setResendMessageListener(ResendMessageListener listener) {
        resendListener = listener;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public ChatBean.ChatListBean getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getChatType() == 1 ? TYPE_RECEIVED : TYPE_SENT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChatBean.ChatListBean msg = getItem(position);
        boolean received = getItemViewType(position) == TYPE_RECEIVED;
        View row = convertView;
        if (row == null) {
            row = activity.getLayoutInflater().inflate(
                    Res.getLayout(activity, received ? "lcm_chat_item_received" : "lcm_chat_item_sent"), parent, false);
        }
        TextView time = (TextView) row.findViewById(Res.getId(activity, "chat_time"));
        time.setVisibility(msg.isShowTimeEnable() ? View.VISIBLE : View.GONE);
        time.setText(DataUtils.formatTime(msg.getTimeStamp()));

        TextView text = (TextView) row.findViewById(Res.getId(activity, "chat_text"));
        ThumbImageView image = (ThumbImageView) row.findViewById(Res.getId(activity, "chat_image"));
        if (msg.getContentType() == 0) {
            text.setVisibility(View.VISIBLE);
            text.setText(msg.getContent());
            image.setVisibility(View.GONE);
        } else {
            text.setVisibility(View.GONE);
            image.setVisibility(View.VISIBLE);
            image.setOnClickListener(null);                           // set again once the image is in
            image.setClickable(false);
            if (!TextUtils.isEmpty(msg.getImagePath())) {
                image.loadAsPath(msg.getImagePath());                  // sent from here: the file on the device
            } else {
                image.loadAsHttp(imageUrl(msg.getContent()));
            }
        }

        if (!received) {
            row.findViewById(Res.getId(activity, "chat_sending"))
                    .setVisibility(msg.getStatus() == STATUS_SENDING ? View.VISIBLE : View.GONE);
            View failed = row.findViewById(Res.getId(activity, "chat_failed"));
            failed.setVisibility(msg.getStatus() == STATUS_FAILED ? View.VISIBLE : View.GONE);
            failed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (resendListener != null) {
                        resendListener.onResendMessage(msg);
                    }
                }
            });
        }
        return row;
    }

    /** The download url of an image key, asked for as the logged-in user. */
    private static GlideUrl imageUrl(String imageKey) {
        LazyHeaders.Builder headers = new LazyHeaders.Builder();
        for (Map.Entry<String, String> h : LCMJsonObjectRequest.userHeaders().entrySet()) {
            headers.addHeader(h.getKey(), h.getValue());
        }
        return new GlideUrl(LcmChatFragment.picUrlPrefix + imageKey, headers.build());
    }
}
