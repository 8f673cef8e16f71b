package eu.albetec.viewsensor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * The live chart of a run. The newest MAX_BARRE samples scroll across the width: up values as
 * bars above the middle line and down values below it, each scaled to half the height as
 * valore/255. While integ is set, the running sum of a half's values is drawn as a line scaled to
 * its MaxInteg, with ValInteg as the threshold line.
 */
public class CanvasView extends View {

    private static final int MAX_BARRE = 200;

    public int MaxIntegUP, MaxIntegDN, ValIntegUP, ValIntegDN;

    /**
     * Each entry holds the up value, the down value, the event bits of the sample packed as in the
     * sensor's record (1 led up, 2 led down, 3 alarm), whether it lies in the AND window, and the
     * running sums up and down.
     */
    final ArrayList<int[]> barre = new ArrayList<int[]>();
    private int sommaUp, sommaDn;
    private boolean inAnd;
    private float livelloUp, livelloDn;

    private final Paint mPaint = new Paint();
    private final int colorBar, colorLed, colorAll, colorAnd, colorInteg, colorSoglia;

    public CanvasView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(3);
        colorBar = Color.parseColor("#00897B");
        colorLed = Color.parseColor("#FFB300");
        colorAll = Color.parseColor("#E53935");
        colorAnd = Color.parseColor("#283593");
        colorInteg = Color.WHITE;
        colorSoglia = Color.parseColor("#F06292");
    }

    /**
     * Copies both samples, since the caller refills the same two instances for each record. It may
     * be called from any thread.
     */
    public void AddBarr(Barra up, Barra dn) {
        synchronized (barre) {
            // A sum grows while integ is set and starts again when it clears.
            sommaUp = up.integ ? sommaUp + up.valore : 0;
            sommaDn = dn.integ ? sommaDn + dn.valore : 0;
            if (up.IniTempoAnd)
                inAnd = true;
            int bits = (up.Led ? 2 : 0) | (dn.Led ? 4 : 0) | (up.LAll ? 8 : 0);
            barre.add(new int[]{up.valore, dn.valore, bits, inAnd ? 1 : 0, sommaUp, sommaDn});
            if (up.EndTempoAnd)
                inAnd = false;
            if (barre.size() > MAX_BARRE)
                barre.remove(0);
        }
        postInvalidate();
    }

    public void ClearBarre() {
        synchronized (barre) {
            barre.clear();
            sommaUp = sommaDn = 0;
            inAnd = false;
        }
        postInvalidate();
    }

    /**
     * The threshold lines sit at ValInteg/MaxInteg of each half.
     */
    public void SetValInteg() {
        livelloUp = MaxIntegUP > 0 ? (float) ValIntegUP / MaxIntegUP : 0;
        livelloDn = MaxIntegDN > 0 ? (float) ValIntegDN / MaxIntegDN : 0;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.BLACK);
        float mid = getHeight() / 2f;
        float step = (float) getWidth() / MAX_BARRE;
        synchronized (barre) {
            float yUp = mid, yDn = mid;
            for (int i = 0; i < barre.size(); i++) {
                int[] b = barre.get(i);
                float x = i * step;
                if (b[3] != 0) {
                    mPaint.setColor(colorAnd);
                    canvas.drawRect(x, 0, x + step, getHeight(), mPaint);
                }
                mPaint.setColor((b[2] & 2) != 0 ? colorLed : colorBar);
                canvas.drawRect(x, mid - mid * b[0] / 255, x + step, mid, mPaint);
                mPaint.setColor((b[2] & 4) != 0 ? colorLed : colorBar);
                canvas.drawRect(x, mid, x + step, mid + mid * b[1] / 255, mPaint);
                if ((b[2] & 8) != 0) {
                    mPaint.setColor(colorAll);
                    canvas.drawRect(x, 0, x + step, 10, mPaint);
                }
                mPaint.setColor(colorInteg);
                float y = mid - mid * Math.min(1f, MaxIntegUP > 0 ? (float) b[4] / MaxIntegUP : 0);
                canvas.drawLine(x, yUp, x + step, y, mPaint);
                yUp = y;
                y = mid + mid * Math.min(1f, MaxIntegDN > 0 ? (float) b[5] / MaxIntegDN : 0);
                canvas.drawLine(x, yDn, x + step, y, mPaint);
                yDn = y;
            }
        }
        mPaint.setColor(colorSoglia);
        canvas.drawLine(0, mid - mid * livelloUp, getWidth(), mid - mid * livelloUp, mPaint);
        canvas.drawLine(0, mid + mid * livelloDn, getWidth(), mid + mid * livelloDn, mPaint);
        mPaint.setColor(Color.GRAY);
        canvas.drawLine(0, mid, getWidth(), mid, mPaint);
    }
}
