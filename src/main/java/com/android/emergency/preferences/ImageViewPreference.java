/*
 * Non-selectable preference that plays a looping two-frame tutorial animation above a summary
 * line. On bind it finds its views and makes the image a third of the screen height on tablets or
 * with big fonts. It applies margins stored before the bind and fills a reused AnimationDrawable
 * from two raw bitmaps that are decoded once and cached. framesLoaded stops a rebind from
 * appending the frames again. releaseAnimation stops and drops the animation and recycles both
 * bitmaps, so the next bind decodes and builds everything again.
 */
package com.android.emergency.preferences;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.emergency.EmergencyUtils;
import com.android.emergency.R;
import com.huawei.android.os.SystemPropertiesEx;

import java.io.IOException;
import java.io.InputStream;

public class ImageViewPreference extends Preference {

    /**
     * Null until the first bind; setAnimationMargins keeps its values in the pending fields until
     * then.
     */
    private RelativeLayout animationContainer;
    private ImageView imageView;
    private TextView summaryView;
    private Bitmap firstFrame = null;
    private Bitmap secondFrame = null;
    private AnimationDrawable animation = null;
    /**
     * Set once frames are added and cleared only by releaseAnimation.
     */
    private boolean framesLoaded = false;
    private Context context = null;
    private int pendingMarginStart = 0;
    private int pendingMarginEnd = 0;

    /**
     * Read once per instance from the build characteristics property; true only for "tablet", in
     * any letter case.
     */
    private final boolean isTablet =
            "tablet".equalsIgnoreCase(SystemPropertiesEx.get("ro.build.characteristics", ""));

    public ImageViewPreference(Context context) {
        this(context, null);
    }

    public ImageViewPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_imageview);
        setSelectable(false);
        this.context = context;
    }

    /**
     * Decodes the raw resource at full size with sample size 1. Any Exception is logged and gives
     * null after the stream is closed; other Throwables close the stream and are rethrown.
     */
    private static Bitmap decodeRawBitmap(Context c, int resid, int inSampleSize) {
        Bitmap bm = null;
        InputStream is = null;
        try {
            is = c.getResources().openRawResource(resid);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = 1;
            bm = BitmapFactory.decodeStream(is, null, opts);
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e("ImageViewPreference", "decodeImageRes IOException");
                }
            }
        } catch (Exception e) {
            Log.e("ImageViewPreference", "decodeImageRes failed.");
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe) {
                    Log.e("ImageViewPreference", "decodeImageRes IOException");
                }
            }
        } catch (Throwable t) {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e("ImageViewPreference", "decodeImageRes IOException");
                }
            }
            throw t;
        }
        return bm;
    }

    private static void recycleBitmap(Bitmap bm) {
        if (bm != null && !bm.isRecycled()) {
            bm.recycle();
        }
    }

    private boolean addAnimFrame(int picResid, int frameIndex, int duration) {
        // A zero resource id adds nothing and returns false, which happens for keys without
        // tutorial frames.
        if (picResid == 0) {
            return false;
        }
        Bitmap bm = null;
        // Index 1 or 2 picks the cache slot, so each bitmap is decoded once and reused by every
        // later loop pass.
        switch (frameIndex) {
            case 1:
                if (this.firstFrame == null) {
                   this.firstFrame = decodeRawBitmap(this.context, picResid, 1);
                }
                bm = this.firstFrame;
                break;
            case 2:
                if (this.secondFrame == null) {
                   this.secondFrame = decodeRawBitmap(this.context, picResid, 1);
                }
                bm = this.secondFrame;
                break;
            default:
                break;
        }
        // Each call appends a new BitmapDrawable around the shared bitmap; a failed decode only
        // logs, and the method still returns true.
        if (bm != null) {
            BitmapDrawable bd = new BitmapDrawable(this.context.getResources(), bm);
            this.animation.addFrame(bd, duration);
        } else {
            Log.d("ImageViewPreference", "addAnimFrame() bm is null ...... ");
        }
        return true;
    }

    /**
     * Undoes the cached state of onBindView so the next bind builds a fresh animation.
     */
    public final void releaseAnimation() {
        if (this.animation != null) {
            this.animation.stop();
            this.animation = null;
        }
        this.framesLoaded = false;
        recycleBitmap(this.firstFrame);
        this.firstFrame = null;
        recycleBitmap(this.secondFrame);
        this.secondFrame = null;
    }

    public final void setAnimationMargins(int marginStart, int marginEnd) {
        if (this.animationContainer != null) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.animationContainer.getLayoutParams();
            // Negative left and right margins pull the container outward past its parent's
            // padding; (16, 8) gives left -16 and right -8.
            lp.setMargins(-marginStart, 0, -marginEnd, 0);
            this.animationContainer.setLayoutParams(lp);
        } else {
            Log.d("ImageViewPreference", "mAnimationView is null, set after bindview.");
            this.pendingMarginStart = marginStart;
            this.pendingMarginEnd = marginEnd;
        }
    }

    @Override
    protected void onBindView(View view) {
        int firstFrameResId = 0;
        int secondFrameResId = 0;
        if (view != null) {
            super.onBindView(view);
            this.animationContainer = (RelativeLayout) view.findViewById(R.id.anim_content);
            this.imageView = (ImageView) view.findViewById(R.id.tutorial_anim);
            this.summaryView = (TextView) view.findViewById(R.id.tutorial_sum);
            EmergencyUtils.setTutorialSummaryText(this.context, this.summaryView);

            boolean isBigFont = EmergencyUtils.isBigFont(this.context);

            if (this.isTablet || isBigFont) {
                DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
                ViewGroup.LayoutParams params = this.imageView.getLayoutParams();
                // For example, a display 2400 pixels tall gives an image 800 pixels tall.
                params.height = dm.heightPixels / 3;
                this.imageView.setLayoutParams(params);
            }
            // Pending margins are applied on bind unless both are zero, so (16, 0) is applied here.
            if (!(this.animationContainer == null || (this.pendingMarginStart == 0 && this.pendingMarginEnd == 0))) {
                setAnimationMargins(this.pendingMarginStart, this.pendingMarginEnd);
            }

            if (this.imageView != null) {
                // Reused across binds, so frames added on an earlier bind are kept.
                if (this.animation == null) {
                    this.animation = new AnimationDrawable();
                }

                // Only this key has frame resources; for any other key both ids stay 0 and no
                // frames are added.
                switch (getKey()) {
                    case "auto_send_sos_sms_animation":
                        firstFrameResId = R.drawable.motion_tutorial_autososmsg1;
                        secondFrameResId = R.drawable.motion_tutorial_autososmsg2;
                        break;
                    default:
                        break;
                }

                // Each pass adds frame 1 then frame 2; only the first frame 1 lasts 1000 ms. With
                // two passes the durations are 1000, 150, 150 and 150 ms.
                if (!this.framesLoaded) {
                    // add frame
                    int i = 0;
                    while (i < EmergencyUtils.ANIM_LOOP_COUNT) {
                        addAnimFrame(firstFrameResId, 1, i == 0 ? 1000 : 150);
                        addAnimFrame(secondFrameResId, 2, 150);
                        i++;
                    }
                    this.framesLoaded = true;
                }
                // Repeats the whole frame sequence instead of stopping on the last frame.
                this.animation.setOneShot(false);

                this.imageView.setImageDrawable(this.animation);
                this.animation.start();
            } else {
                Log.d("ImageViewPreference", "mImageView is null");
            }
        }
    }
}
