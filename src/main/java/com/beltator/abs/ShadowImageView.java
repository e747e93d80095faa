/*
 * An ImageView subclass whose three constructors all prepare the same anti-aliased Paint with a
 * soft black shadow. Whichever constructor the framework picks, in code or during layout
 * inflation, mPaint ends up configured the same way.
 */
package com.beltator.abs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ShadowImageView extends ImageView {

    // Variables
    private Paint paint;
    private Paint paintBorder;
    private Bitmap image;
    private BitmapShader shader;

    private int borderWidth = 4;
    private int viewWidth;
    private int viewHeight;

    private Rect mRect = new Rect();
    private Paint mPaint = new Paint();

    public ShadowImageView(Context context ) {
        super(context);
        mPaint.setAntiAlias(true);
        // The shadow layer has blur radius 2 and is shifted one pixel right and one pixel down, so
        // anything drawn with mPaint gets a small drop shadow below and to the right.
        mPaint.setShadowLayer(2, 1, 1,  Color.BLACK);
    }
    public ShadowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setAntiAlias(true);
        mPaint.setShadowLayer(2, 1, 1,  Color.BLACK);
    }
    public ShadowImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint.setAntiAlias(true);
        mPaint.setShadowLayer(2, 1, 1,  Color.BLACK);
    }
}
