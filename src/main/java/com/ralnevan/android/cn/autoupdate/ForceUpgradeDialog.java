package com.ralnevan.android.cn.autoupdate;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.utils.MLog;
import com.sydelix.alliance.utils.RalnevanResource;

/**
 * The dialog of a forced upgrade. It cannot be dismissed: it shows the release note or the state
 * of the download (ForceUpgradeModel's status), the download's progress bar, and one button that
 * runs the model's positive listener (download, retry, or install once the download is complete).
 */
public class ForceUpgradeDialog extends Dialog {
    private static final String TAG = "ForceUpgradeDialog";

    private static ForceUpgradeDialog instance;
    private static final ForceUpgradeModel model = new ForceUpgradeModel();

    /** the download's progress bar, hidden until the download starts */
    public ProgressBar pb;
    private TextView mMessageView;
    private Button mButton;

    /**
     * One dialog at a time, on the current activity. A new one is made when the activity that
     * owns the last one is finishing; it takes over the last one's message and progress.
     */
    public static ForceUpgradeDialog getInstance() {
        Activity owner = (instance == null) ? null : instance.getOwnerActivity();
        if (instance == null || owner == null || owner.isFinishing()) {
            Activity current = ActivityStorage.getInstance().getCurrent();
            if (current == null || current.isFinishing()) {
                current = GlobalVAR.gameActivity;
            }
            ForceUpgradeDialog old = instance;
            instance = new ForceUpgradeDialog(current);
            if (old != null) {
                instance.mMessageView.setText(old.mMessageView.getText());
                instance.pb.setVisibility(old.pb.getVisibility());
                instance.pb.setMax(old.pb.getMax());
                instance.pb.setProgress(old.pb.getProgress());
                if (old.isShowing()) {
                    old.dismiss();
                    instance.show();
                }
            }
            MLog.d(TAG, "new dialog on " + current);
        }
        return instance;
    }

    private ForceUpgradeDialog(Activity activity) {
        super(activity);
        setOwnerActivity(activity);
        RalnevanResource res = RalnevanResource.getInstance();
        setContentView(res.getLayoutForId("ralnevan_forced_update_dialog"));
        setTitle(res.getString("mbga_SDKHelper_title"));
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        pb = (ProgressBar) findViewById(res.getId("fu_dialog_pb"));
        mMessageView = (TextView) findViewById(res.getId("fu_dialog_message"));
        mButton = (Button) findViewById(res.getId("fu_dialog_btn"));
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForceUpgradeModel.OnClickListener listener = model.getPositiveListener();
                if (listener != null) {
                    listener.onClick();
                }
            }
        });
        refreshButton();
    }

    public ForceUpgradeModel getModel() {
        return model;
    }

    public void setMessage(String message) {
        mMessageView.setText(message);
        refreshButton();
    }

    /**
     * The download is complete: the bar is full, the message says so and the button installs.
     */
    public void OnCompleteDownloading() {
        ForceUpgradeModel.setStatus(ForceUpgradeModel.DownloadStatus.COMPLETED);
        pb.setVisibility(View.VISIBLE);
        if (pb.getMax() <= 0) {
            pb.setMax(1);
        }
        pb.setProgress(pb.getMax());
        setMessage(ForceUpgradeModel.getMessage());
        Activity owner = getOwnerActivity();
        if (!isShowing() && owner != null && !owner.isFinishing()) {
            show();
        }
    }

    /** the button's text follows the download's status */
    private void refreshButton() {
        String name;
        switch (ForceUpgradeModel.getStatus()) {
            case COMPLETED:
                name = "mbga_ForceUpgradeDialog_install";
                break;
            case ERROR:
                name = "mbga_ForceUpgradeDialog_retry";
                break;
            default:
                name = "mbga_ForceUpgradeDialog_update";
                break;
        }
        mButton.setText(RalnevanResource.getInstance().getString(name));
    }
}
