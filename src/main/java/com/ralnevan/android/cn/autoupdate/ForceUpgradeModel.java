package com.ralnevan.android.cn.autoupdate;

import com.sydelix.alliance.utils.RalnevanResource;

/**
 * State of a forced upgrade: whether the update is forced, where its download stands, and what
 * the forced upgrade dialog's button does.
 */
public class ForceUpgradeModel {

    public enum DownloadStatus {
        NOT_STARTED, DOWNLOADING, COMPLETED, ERROR
    }

    /**
     * Called when the dialog's button is pressed.
     */
    public interface OnClickListener {
        void onClick();
    }

    /** the update must be taken: the forced dialog is shown and the splash stays */
    public static boolean isForced = false;
    /** the user was sent to the market to take the update */
    public static boolean isRedirectGooglePlay = false;

    private static DownloadStatus status = DownloadStatus.NOT_STARTED;

    private OnClickListener mPositiveListener;

    public static DownloadStatus getStatus() {
        return status;
    }

    public static void setStatus(DownloadStatus newStatus) {
        status = newStatus;
    }

    /**
     * @return the text the forced dialog shows for the current status
     */
    public static String getMessage() {
        switch (status) {
            case DOWNLOADING:
                return RalnevanResource.getInstance().getString("mbga_SDKHelper_ForceDownloading");
            case COMPLETED:
                return RalnevanResource.getInstance().getString("mbga_SDKHelper_ForceDone");
            case ERROR:
                return RalnevanResource.getInstance().getString("mbga_SDKHelper_ForceError");
            default:
                return RalnevanResource.getInstance().getString("mbga_SDKHelper_update");
        }
    }

    public void setPositiveListener(OnClickListener listener) {
        mPositiveListener = listener;
    }

    public OnClickListener getPositiveListener() {
        return mPositiveListener;
    }
}
