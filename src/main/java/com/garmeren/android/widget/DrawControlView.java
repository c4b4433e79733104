/*
 * Provides a small toolbar that toggles drawing on a separate DrawableView, undoes strokes and
 * picks the stroke color from a popup of swatches. init inflates the toolbar and wires its
 * buttons, and setDrawableView attaches the canvas, sets the first palette color and starts in the
 * disabled state. Both must run before any button is tapped, because every handler uses
 * drawableView. The color button shows the current color as a filled circle.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.garmeren.android.R;
import com.garmeren.android.utils.Util;
import com.makeramen.roundedimageview.RoundedImageView;

public class DrawControlView extends LinearLayout {
    private ImageView drawBtn;
    private ImageView resetBtn;
    private ImageView colorPickerBtn;
    private DrawableView drawableView;
    private View contentView;

    public DrawControlView(Context context) {
        super(context);
    }

    public DrawControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void init() {
        // With a null root, the layout's own root layout attributes are dropped, and addView
        // applies this LinearLayout's default params.
        contentView = LayoutInflater.from(getContext()).inflate(R.layout.draw_control_layout, null, false);
        addView(contentView);

        drawBtn = contentView.findViewById(R.id.draw_btn);
        drawBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The canvas's touchable state is the toggle's only record, so the button and the
                // canvas cannot fall out of step.
                if (drawableView.canTouchable()) {
                    disableDrawable();
                } else {
                    enableDrawable();
                }
            }
        });
        resetBtn = contentView.findViewById(R.id.reset_btn);
        resetBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                drawableView.undo();
            }
        });
        colorPickerBtn = contentView.findViewById(R.id.color_pick_btn);
        colorPickerBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker();
            }
        });

        // The button's declared width sizes the icon bitmap, which is drawn in the first palette
        // color to match the default set in setDrawableView.
        Bitmap map = Util.drawDefaultFace(null, Util.colors[0], colorPickerBtn.getLayoutParams().width);
        colorPickerBtn.setImageBitmap(map);
    }

    /**
     * enableDrawable and disableDrawable are exact opposites: touch on the canvas, the background,
     * the toggle icon and the visibility of undo and color all switch together.
     */
    private void enableDrawable() {
        drawableView.setTouchable(true);
        contentView.setBackgroundResource(R.drawable.rounder_corners_rectangle_black_30);
        drawBtn.setImageResource(R.mipmap.close_white);
        resetBtn.setVisibility(VISIBLE);
        colorPickerBtn.setVisibility(VISIBLE);
    }

    private void disableDrawable() {
        drawableView.setTouchable(false);
        contentView.setBackgroundColor(Color.TRANSPARENT);
        drawBtn.setImageResource(R.mipmap.draw_line);
        resetBtn.setVisibility(GONE);
        colorPickerBtn.setVisibility(GONE);
    }

    public void setDrawableView(DrawableView drawableView) {
        this.drawableView = drawableView;
        // Resets the stroke to the first palette color, which matches the icon drawn by init, then
        // hides the drawing controls.
        this.drawableView.setStrokeColor(Util.colors[0]);
        disableDrawable();
    }

    /**
     * Builds a fresh vertical column of circular swatches on each call, one per entry in
     * Util.colors, and drops it below the color button.
     */
    public void showColorPicker() {
        LinearLayout listView = new LinearLayout(getContext());
        listView.setOrientation(LinearLayout.VERTICAL);
        final PopupWindow popupWindow = new PopupWindow(listView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // each swatch carries its color as the view id
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // Setting the stroke and redrawing the button icon from the same id keeps the
                // toolbar and the canvas in agreement.
                drawableView.setStrokeColor(v.getId());
                Bitmap map = Util.drawDefaultFace(null, v.getId(), colorPickerBtn.getLayoutParams().width);
                colorPickerBtn.setImageBitmap(map);
            }
        };
        for (int color : Util.colors) {
            RoundedImageView colorView = new RoundedImageView(getContext());
            colorView.setOval(true);
            colorView.setId(color);
            Bitmap map = Util.drawDefaultFace(null, color, colorPickerBtn.getLayoutParams().width);
            colorView.setImageBitmap(map);
            // Each swatch is 30 dp square with 8 dp above it, while its bitmap is drawn at the
            // color button's width.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Util.dip2px(getContext(), 30),
                    Util.dip2px(getContext(), 30));
            layoutParams.topMargin = Util.dip2px(getContext(), 8);
            listView.addView(colorView, layoutParams);
            colorView.setOnClickListener(clickListener);
        }

        // Making the popup focusable and outside-touchable, with a non-null background, lets a tap
        // outside close it without picking a color.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(this.colorPickerBtn, 0, Util.dip2px(getContext(), 0));
    }
}
