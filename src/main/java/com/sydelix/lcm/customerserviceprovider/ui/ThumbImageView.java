/*
 * An ImageView that clips everything it draws to the shape of a mask drawable chosen at
 * construction, and loads chat thumbnails with Glide from a resource id, an HTTP URL or a local
 * file path. URL loads and non-GIF file loads decode a bitmap capped at imageMaxSize, resize the
 * view's layout params to a thumbnail size computed from that bitmap, and make a tap open the
 * bitmap in an ImageScaleDialog. Resource and GIF loads remove the click listener instead. When no
 * mask is set, drawing falls back to a plain ImageView.
 */
package com.sydelix.lcm.customerserviceprovider.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.sydelix.lcm.customerserviceprovider.utils.ImageUtils;
import com.sydelix.lcm.customerserviceprovider.utils.Res;
import com.sydelix.lcm.customerserviceprovider.views.LcmChatFragment;

import java.io.File;
import java.util.Locale;

@SuppressLint("AppCompatCustomView")
public class ThumbImageView extends ImageView {

    private Drawable mask;
    /**
     * Shared by every instance. With SRC_IN, a layer drawn through this paint keeps its pixels
     * only where the destination already has alpha, scaled by that alpha.
     */
    private final static Paint paintMask = createMaskPaint();

    public ThumbImageView(Context context) {
        this(context, null);
    }

    public ThumbImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThumbImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Res.getDrawable yields a resource id here, so a result of 0 leaves mask null and onDraw
        // draws unmasked.
        this.setBlendDrawable(Res.getDrawable(context, "chat_blend_bg"));
    }

    private static Paint createMaskPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mask != null) {
            int w = getWidth();
            int h = getHeight();
            // Draw the mask first, then composite the image onto it with SRC_IN
            canvas.saveLayer(0, 0, w, h, null,
                    Canvas.MATRIX_SAVE_FLAG
                            | Canvas.CLIP_SAVE_FLAG
                            | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                            | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                            | Canvas.CLIP_TO_LAYER_SAVE_FLAG
            );
            {
                if (mask != null) {
                    mask.setBounds(0, 0, w, h);
                    mask.draw(canvas);
                }
                // This layer must be saved after the mask is drawn: when it is restored, it is
                // composited through paintMask onto the mask below, so image pixels survive only
                // inside the mask's shape.
                canvas.saveLayer(0, 0, w, h, paintMask, Canvas.MATRIX_SAVE_FLAG
                        | Canvas.CLIP_SAVE_FLAG
                        | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                        | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                        | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
                {
                    // The image draws into the inner layer, not onto the mask, so SRC_IN can apply
                    // when the layer is merged.
                    super.onDraw(canvas);
                }
                // Restoring the inner layer is what applies the SRC_IN compositing against the
                // mask.
                canvas.restore();
            }
            // Merges the masked result onto the view's canvas; areas outside the mask stay
            // transparent.
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    public boolean isOpaque() {
        // Reporting opaque would be wrong because the mask leaves transparent areas where whatever
        // is behind the view must show.
        return false;
    }


    /**
     * Shows a bundled image at its natural size, with no size override and no layout change.
     */
    public void loadAsResource(int resId) {
        // the default image does not enlarge
        setOnClickListener(null);
        setClickable(false);
        Glide.with(getContext().getApplicationContext())
                .load(resId)
                .into(this);
    }

    /**
     * Decodes the URL into a bitmap no larger than imageMaxSize on each side. RESULT caches the
     * resized bitmap rather than the source. Placeholder and error images use different resource
     * names.
     */
    public void loadAsHttp(GlideUrl url) {
        Glide.with(getContext().getApplicationContext())
                .load(url)
                .asBitmap()
                .override(LcmChatFragment.imageMaxSize, LcmChatFragment.imageMaxSize)
                .dontAnimate()
                .placeholder(Res.getId(getContext(), "custom_default_img"))
                .error(Res.getId(getContext(), "custom_default_image"))
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(new ViewTarget<ThumbImageView, Bitmap>(this) {
                    // a ViewTarget ties the load to this view, so a newer load cancels it; it shows
                    // neither the placeholder nor the error image unless it sets them
                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        setImageDrawable(placeholder);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        setImageDrawable(errorDrawable);
                    }

                    @Override
                    public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        // The layout size is set before the bitmap, so the view is resized to the
                        // computed thumbnail size for this image.
                        setImageSize(bitmap);
                        setImageBitmap(bitmap);
                        // The listener captures the loaded bitmap, so the dialog shows this bitmap
                        // even if the view is later reused.
                        setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new ImageScaleDialog(getContext(),
                                        Res.getStyle(getContext(), "chat_dialog_fullscreen")).setImageBitmap(bitmap).show();
                            }
                        });
                    }
                });
    }

    public void loadAsPath(String path) {
        // A null or empty path shows the default image and, through loadAsResource, leaves the
        // view unclickable.
        if (TextUtils.isEmpty(path)) {
            loadAsResource(Res.getId(getContext(), "custom_default_img"));
        } else {
            File file = new File(path);
            // GIFs are detected only by file name, case-insensitively, so "Photo.GIF" becomes
            // "photo.gif" and takes the animated branch.
            if (file.getName().toLowerCase(Locale.ROOT).endsWith(".gif")) {
                setOnClickListener(null);
                setClickable(false);
                // GIFs keep the view's current layout size and cannot be tapped to enlarge.
                Glide.with(getContext().getApplicationContext())
                        .load(file)
                        .asGif()
                        .into(this);

            } else {
                // Unlike loadAsHttp, this load has no placeholder and does not override
                // onLoadStarted, so the view keeps its previous image until the file decodes or
                // fails.
                Glide.with(getContext().getApplicationContext())
                        .load(file)
                        .asBitmap()
                        .override(LcmChatFragment.imageMaxSize, LcmChatFragment.imageMaxSize)
                        .dontAnimate()
                        .error(Res.getId(getContext(), "custom_default_image"))
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(new ViewTarget<ThumbImageView, Bitmap>(this) {
                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                setImageDrawable(errorDrawable);
                            }

                            @Override
                            public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                setImageSize(bitmap);
                                setImageBitmap(bitmap);
                                setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new ImageScaleDialog(getContext(),
                                                Res.getStyle(getContext(), "chat_dialog_fullscreen"))
                                                .setImageBitmap(bitmap).show();
                                    }
                                });
                            }
                        });
            }
        }
    }

    private void setBlendDrawable(int blendid) {
        // A resource id of 0 means no mask.
        mask = (blendid != 0) ? getResources().getDrawable(blendid) : null;
    }

    private void setImageSize(Bitmap bitmap) {
        int[] size = null;
        if (bitmap != null) {
            // If decoding the bounds gives no size, the square imageMinSize fallback below is
            // used.
            size = ImageUtils.decodeBound(bitmap);
        }
        if (size == null) {
            size = new int[]{LcmChatFragment.imageMinSize, LcmChatFragment.imageMinSize};
        }
        // Fits the source dimensions into a display size using imageMaxSize and imageMinSize as
        // the bounds.
        ImageUtils.ImageSize displaySize = ImageUtils.getThumbnailDisplaySize(size[0], size[1],
                LcmChatFragment.imageMaxSize, LcmChatFragment.imageMinSize);
        setLayoutParams(displaySize.width, displaySize.height);
    }

    private void setLayoutParams(int width, int height) {
        // Edits the view's existing layout params in place and sets them again so the new width
        // and height trigger a layout pass.
        ViewGroup.LayoutParams params = this.getLayoutParams();
        params.width = width;
        params.height = height;
        this.setLayoutParams(params);
    }


}
