package com.sydelix.lcm.customerserviceprovider.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A chat image shown over the whole screen; a tap closes it.
 */
public class ImageScaleDialog extends Dialog {

    private final ImageView imageView;

    public ImageScaleDialog(Context context, int theme) {
        super(context, theme);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public ImageScaleDialog setImageBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        return this;
    }
}
