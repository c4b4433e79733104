/*
 * Row of PagerFlipperPoint dots that marks the current page. Callers set the dot size, margins and
 * optional colours first, then call reset to add the dots and setIndex to move the highlight.
 * generateFlipperPoint reads the stored size and colours when it creates a dot, so later changes
 * do not affect dots that already exist.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class PagerFlipperBar extends LinearLayout {

    private int pointSize;
    private int marginSize;

    private int onColor = 0;
    private int offColor = 0;

    public PagerFlipperBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PagerFlipperBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagerFlipperBar(Context context) {
        super(context);
    }

    public void setSize(int pSize, int mSize){
        pointSize = pSize;
        marginSize = mSize;
    }

    /**
     * Every child is cast to PagerFlipperPoint, so the bar must hold only dots. An index outside 0
     * to childCount - 1 leaves every dot unselected.
     */
    public void setIndex(int index){
        for (int i = 0; i < getChildCount();i++){
            PagerFlipperPoint point = (PagerFlipperPoint)getChildAt(i);
            if (i == index){
                point.setIndexed(true);
            }else point.setIndexed(false);
        }
    }

    /**
     * Adds count new dots after any children already present and selects the one at index.
     * Existing children are not removed here.
     */
    public void reset(int count,int index){
        for (int i=0;i<count;i++) {
            PagerFlipperPoint point = generateFlipperPoint();
            if (i == index){
                point.setIndexed(true);
            }else point.setIndexed(false);
        }
    }

    public void setPointColor(int onc,int offc){
        onColor = onc;
        offColor = offc;
    }

    private PagerFlipperPoint generateFlipperPoint(){
        PagerFlipperPoint flipper = new PagerFlipperPoint(getContext());
        // Colours are passed on only when both are non-zero. Otherwise the dot keeps its resource
        // defaults.
        if (onColor != 0 && offColor != 0){
            flipper.setPointColor(onColor,offColor);
        }
        addView(flipper);
        flipper.getLayoutParams().width = pointSize;
        flipper.getLayoutParams().height = pointSize;
        ((LayoutParams) flipper.getLayoutParams()).setMargins(marginSize, 6, marginSize, 6);
        return flipper;
    }
}
