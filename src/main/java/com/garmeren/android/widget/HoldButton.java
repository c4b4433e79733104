/*
 * Makes a plain view into a press-and-hold control that reports to an OnHoldListener. A long click
 * starts a hold, and each move reports the distance from the press point. Release, cancel, or a
 * delayed timeout message ends the hold, whichever comes first; the default timeout is 12 seconds.
 * holdFlag makes onHoldEnd fire once per hold. A press released within 500 ms without a hold is
 * reported as onClick instead.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class HoldButton extends View implements View.OnLongClickListener, View.OnTouchListener{
	private OnHoldListener listener;
    private Paint paint;
    /**
     * True from onLongClick until the hold ends. Both the timeout message and the release path
     * check it and clear it, but only when a listener is set.
     */
    private boolean holdFlag=false;
    private Long timeout=12000l;
    private long downTime;
    private float xDown=0;
    private float yDown=0;
    private float xUp=0;
    private float yUp=0;
    /**
     * Runs on the looper of the thread that created the view. Message 0 is the timeout, and it
     * ends a hold only if one is still active.
     */
    public Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(holdFlag){
                if(listener!=null){
                    listener.onHoldEnd(HoldButton.this);
                    holdFlag=false;
                }

            }
        }
    };
    
    public HoldButton(Context context) {
        super(context);
        init();
    }
    
    public HoldButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public HoldButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init(){
    	paint=new Paint( Paint.ANTI_ALIAS_FLAG);
    	paint.setStyle(Paint.Style.STROKE);
    	paint.setColor(Color.BLACK);
    	paint.setAlpha(50);
    	paint.setAntiAlias(true);
    	// Registers itself for both callbacks, so this class handles the long-click detection and
    	// the touch timing.
    	setOnLongClickListener(this);
        setOnTouchListener(this);
    }

    public void setTimeOut(long timeOut){
        timeout=timeOut;
    }

    public void setTimeout(Long timeout) {
        this.timeout = timeout;
    }

    public void setOnHoldListener(OnHoldListener listener){
    	this.listener=listener;
    }

	@Override
	public boolean onLongClick(View v) {
        // With no listener, holdFlag stays false and nothing is reported for this press.
        if(listener!=null){
            holdFlag=true;
            setBackgroundColor(Color.TRANSPARENT);
            listener.onHoldStart(HoldButton.this);
            // A timeout of zero or less disables the automatic end; otherwise the handler ends the
            // hold after it, replacing any earlier hold's pending timeout.
            if(timeout>0){
                timeoutHandler.removeMessages(0);
                timeoutHandler.sendEmptyMessageDelayed(0, timeout);
            }
        }

		return false;
	}

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downTime=System.currentTimeMillis();
                xDown = motionEvent.getX();
                yDown = motionEvent.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if(listener!=null){
                    float dx = Math.abs(motionEvent.getX() - xDown);
                    float dy = Math.abs(motionEvent.getY() - yDown);
                    // Straight-line distance from the press point; for example, dx 3 and dy 4 give
                    // 5. It is reported on every move while a listener is set, even before a hold
                    // has started.
                    Double distance= Math.sqrt(dx * dx + dy * dy);
                    listener.onHoldMove(HoldButton.this,distance.floatValue());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Cancels a pending timeout first so it cannot end a later hold.
                timeoutHandler.removeMessages(0);
                if(holdFlag){
                    if(listener!=null){
                        listener.onHoldEnd(HoldButton.this);
                        holdFlag=false;
                    }
                }else if(motionEvent.getAction()==MotionEvent.ACTION_UP){
                    // Only UP can produce a click, not CANCEL. Pressed at t and released at t+300
                    // ms reports onClick; released at t+600 ms reports nothing.
                    long duration=System.currentTimeMillis()-downTime;
                    if(duration<500){
                        if(listener!=null){
                            listener.onClick(v);
                        }
                    }
                }

                break;
        }
        // Returning false lets the view's own touch handling run, and that handling detects the
        // long press and calls onLongClick.
        return false;
    }

    private float moveDistance(){
        float dx = Math.abs(xUp - xDown);
        float dy = Math.abs(yUp - yDown);
        Double distance= Math.sqrt(dx * dx + dy * dy);
        return distance.floatValue();
    }
}
