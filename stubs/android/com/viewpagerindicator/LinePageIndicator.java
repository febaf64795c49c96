/*
 * Stand-in for the page indicator library's LinePageIndicator (served only as old-support-library
 * source): a view that draws one short line per page of its ViewPager, the current page's line in
 * a stronger colour.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Draws one line per page of the attached ViewPager, centred, highlighting the page onPageSelected
 * reports.
 */
public class LinePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint paintSelecionada = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintNormal = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float larguraLinha;
    private final float espaco;
    private ViewPager viewPager;
    private int paginaAtual;

    public LinePageIndicator(Context context) {
        this(context, null);
    }

    /**
     * Ignores attrs, unlike the library's view, which reads colours, widths and gap from XML
     * attributes.
     */
    public LinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        larguraLinha = 12 * density;
        espaco = 4 * density;
        paintSelecionada.setColor(Color.parseColor("#FF33B5E5"));
        paintNormal.setColor(Color.parseColor("#FFBBBBBB"));
        paintSelecionada.setStrokeWidth(3 * density);
        paintNormal.setStrokeWidth(3 * density);
    }

    public void setViewPager(ViewPager pager) {
        if (viewPager == pager) return;
        if (pager.getAdapter() == null) throw new IllegalStateException("ViewPager does not have adapter instance.");
        if (viewPager != null) viewPager.removeOnPageChangeListener(this);
        viewPager = pager;
        viewPager.addOnPageChangeListener(this);
        paginaAtual = pager.getCurrentItem();
        invalidate();
    }

    /** As tall as a line and its padding, so a pager above it keeps the rest of the screen. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int altura = (int) Math.ceil(paintNormal.getStrokeWidth()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(altura, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || viewPager.getAdapter() == null) return;
        int paginas = viewPager.getAdapter().getCount();
        if (paginas == 0) return;
        float total = paginas * larguraLinha + (paginas - 1) * espaco;
        float x = (getWidth() - total) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < paginas; i++) {
            canvas.drawLine(x, y, x + larguraLinha, y, i == paginaAtual ? paintSelecionada : paintNormal);
            x += larguraLinha + espaco;
        }
    }

    @Override
    public void onPageSelected(int position) {
        paginaAtual = position;
        invalidate();
    }

    /**
     * The library forwards these to a listener from setOnPageChangeListener; this stub drops them.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
