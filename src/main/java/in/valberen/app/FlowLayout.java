package in.valberen.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Lays its children left to right and wraps to a new row when the width runs out; gap between items and rows. */
final class FlowLayout extends ViewGroup {
    private final int gap;

    FlowLayout(Context c, int gapPx) {
        super(c);
        gap = gapPx;
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        int max = MeasureSpec.getMode(wSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(wSpec);
        int inner = max - getPaddingLeft() - getPaddingRight();
        int x = 0, rowH = 0, h = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View ch = getChildAt(i);
            if (ch.getVisibility() == GONE) continue;
            measureChild(ch, MeasureSpec.makeMeasureSpec(Math.max(0, inner), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int cw = ch.getMeasuredWidth();
            if (x > 0 && x + cw > inner) { h += rowH + gap; x = 0; rowH = 0; }
            x += cw + gap;
            widest = Math.max(widest, x - gap);
            rowH = Math.max(rowH, ch.getMeasuredHeight());
        }
        h += rowH + getPaddingTop() + getPaddingBottom();
        int w = MeasureSpec.getMode(wSpec) == MeasureSpec.EXACTLY ? max
                : Math.min(max, widest + getPaddingLeft() + getPaddingRight());
        setMeasuredDimension(w, resolveSize(h, hSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int inner = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), rowH = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View ch = getChildAt(i);
            if (ch.getVisibility() == GONE) continue;
            int cw = ch.getMeasuredWidth(), chh = ch.getMeasuredHeight();
            if (x > getPaddingLeft() && x + cw > inner) { x = getPaddingLeft(); y += rowH + gap; rowH = 0; }
            ch.layout(x, y, x + cw, y + chh);
            x += cw + gap;
            rowH = Math.max(rowH, chh);
        }
    }
}
