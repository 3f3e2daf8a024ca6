package com.sydelix.lcm.customerserviceprovider.beans;

import java.util.List;

/**
 * A reply of the customer-service server (/cs/list, /cs/ask, /cs/picUpload), read by Gson.
 */
public class ChatBean {

    private List<ChatListBean> chatList;

    public List<ChatListBean> getChatList() {
        return chatList;
    }

    /** One chat message; the transient fields are the app's own and never come from the server. */
    public static class ChatListBean {
        private int id;
        /** [0] the player's message; [1] the service's */
        private int chatType;
        /** [0] text; [1] image (content is its image key) */
        private int contentType;
        private String content;
        /** seconds */
        private long timeStamp;
        /** [0] sent; [1] sending; [2] failed */
        private int status;

        private transient String imagePath;
        private transient boolean offlineMessage;
        private transient boolean showTimeEnable;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getChatType() {
            return chatType;
        }

        public void setChatType(int chatType) {
            this.chatType = chatType;
        }

        public int getContentType() {
            return contentType;
        }

        public void setContentType(int contentType) {
            this.contentType = contentType;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public long getTimeStamp() {
            return timeStamp;
        }

        public void setTimeStamp(long timeStamp) {
            this.timeStamp = timeStamp;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getImagePath() {
            return imagePath;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public boolean isOfflineMessage() {
            return offlineMessage;
        }

        public void setOfflineMessage(boolean offlineMessage) {
            this.offlineMessage = offlineMessage;
        }

        public boolean isShowTimeEnable() {
            return showTimeEnable;
        }

        public void setShowTimeEnable(boolean showTimeEnable) {
            this.showTimeEnable = showTimeEnable;
        }
    }
}
