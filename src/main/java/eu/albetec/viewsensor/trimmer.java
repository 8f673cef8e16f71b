/*
 * Draws two stacked bars, each a black track holding a coloured fill whose width and percentage
 * label come from a 0..255 value. onSizeChanged lays out the tracks from the view size, and
 * SetValore sets the fill widths and asks for a redraw. onDraw paints the fills and labels only
 * after the first SetValore. SetAttenua switches either fill to the second colour.
 */
package eu.albetec.viewsensor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.Locale;

public class trimmer extends View {

    public trimmer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.FILL);
        color = Color.parseColor("#00897B");
        colorAtt = Color.parseColor("#558B2F");
    }
    private RectF rBUp = new RectF();
    private RectF rBDn = new RectF();
    private RectF rFUp = new RectF();
    private RectF rFDn = new RectF();
    private Paint mPaint = new Paint();
    private float scaledSizeInPixels ;
    private float wUp,wDn ;
    private int color , colorAtt ;
    private boolean ConValori , attUp ,attDn ;
    Canvas mCanvas ;
    private int percUp,percDn ;

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        rBUp.left = 0 ;
        rBUp.top = 0 ;
        rBUp.right = w ;
        // Each track takes half the height less 4 pixels, leaving an 8-pixel gap between them;
        // each fill sits 3 pixels inside its track.
        rBUp.bottom = (h / 2) - 4 ;
        rBDn.left = 0;
        rBDn.top = rBUp.bottom + 8 ;
        rBDn.right = w ;
        rBDn.bottom = h ;
        rFUp.left = 3 ;
        rFUp.top = 3 ;
        rFUp.bottom = rBUp.bottom - 3 ;
        rFDn.left = 3 ;
        rFDn.top = rBDn.top + 3 ;
        rFDn.bottom = rBDn.bottom - 3 ;
        wUp = w - 3 ;
        wDn = w - 3 ;
        // Once values are set, a resize keeps the fill widths computed by SetValore.
        if ( !ConValori ) {
            rFUp.right = wUp ;
            rFDn.right = wDn ;
        }
        // The label size is 14 sp converted to pixels for this display.
        scaledSizeInPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mCanvas = canvas;
        mPaint.setColor(Color.BLACK);
        mCanvas.drawRect(rBUp,mPaint);
        mCanvas.drawRect(rBDn,mPaint);
        if (ConValori) {
           if ( attUp )
               mPaint.setColor(colorAtt);
           else
               mPaint.setColor(color);
            mCanvas.drawRect(rFUp,mPaint);
            if ( attDn )
                mPaint.setColor(colorAtt);
            else
                mPaint.setColor(color);
            mCanvas.drawRect(rFDn,mPaint);
            mPaint.setColor(Color.WHITE);
            mPaint.setTextSize(scaledSizeInPixels);
            mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            // Text starts 15 pixels from the left and 7 pixels above the bottom of the fill.
            mCanvas.drawText(String.format(Locale.getDefault(),"%3d%%", percUp),15,rFUp.bottom-7,mPaint);
            mCanvas.drawText(String.format(Locale.getDefault(),"%3d%%", percDn),15,rFDn.bottom-7,mPaint);
        }
    }

    public void SetValore(int up,int dn) {
        percUp = (up * 100) / 255 ;
        percDn = (dn * 100) / 255 ;
        // The fill width scales with the value: with w = 303, wUp is 300, so up = 128 gives 128 *
        // 300 / 255 ≈ 150.6 pixels, labelled 50%.
        rFUp.right = (up * wUp) / 255 ;
        rFDn.right = (dn * wDn) / 255 ;
        ConValori = true ;
        postInvalidate();
    }

    /**
     * Asks for no redraw, so the colour appears on the next draw, such as the one SetValore
     * requests.
     */
    public void SetAttenua(boolean up,boolean dn) {
        attUp = up ;
        attDn = dn ;
    }

}
