/*
 * Adds press-and-hold behaviour to a TextView. A long click starts a hold and notifies an
 * OnHoldListener, and each move reports the distance from the press point. Release, cancel, or a
 * delayed timeout message ends the hold. The timeout defaults to 12 seconds; zero or less leaves
 * the hold running until release. A release within 500 ms of the press, with no hold in progress,
 * is reported as onClick.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class HoldTextButton extends TextView implements View.OnLongClickListener, View.OnTouchListener{
	private OnHoldListener listener;
    /**
     * Marks an active hold. It is cleared only where onHoldEnd is delivered, so each hold ends
     * once.
     */
    private boolean holdFlag=false;
    private Long timeout=12000l;
    private long downTime;
    private float xDown=0;
    private float yDown=0;
    private float xUp=0;
    private float yUp=0;
    /**
     * Delivers the timeout. The holdFlag check stops a hold that was already ended by release from
     * ending twice.
     */
    public Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(holdFlag){
                if(listener!=null){
                    listener.onHoldEnd(HoldTextButton.this);
                    holdFlag=false;
                }

            }
        }
    };
    
    public HoldTextButton(Context context) {
        super(context);
        init();
    }
    
    public HoldTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public HoldTextButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init(){
    	setOnLongClickListener(this);
        setOnTouchListener(this);
    }

    public void setTimeout(Long timeout) {
        this.timeout = timeout;
    }

    public void setOnHoldListener(OnHoldListener listener){
    	this.listener=listener;
    }

	@Override
	public boolean onLongClick(View v) {
        if(listener!=null){
            holdFlag=true;
            listener.onHoldStart(HoldTextButton.this);
            if(timeout>0){
                // Drops any earlier pending timeout before scheduling this hold's timeout.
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
                    // Euclidean distance from the press point; for example, 6 and 8 pixels away
                    // gives 10.
                    Double distance= Math.sqrt(dx * dx + dy * dy);
                    listener.onHoldMove(HoldTextButton.this,distance.floatValue());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Removing the timeout before ending the hold keeps it from firing during a later
                // hold.
                timeoutHandler.removeMessages(0);
                if(holdFlag){
                    if(listener!=null){
                        listener.onHoldEnd(HoldTextButton.this);
                        holdFlag=false;
                    }
                }else if(motionEvent.getAction()==MotionEvent.ACTION_UP){
                    // Pressed at t and released at t+450 ms reports onClick. Released at t+500 ms
                    // or later, or on CANCEL, nothing is reported.
                    long duration=System.currentTimeMillis()-downTime;
                    if(duration<500){
                        if(listener!=null){
                            listener.onClick(v);
                        }
                    }
                }

                break;
        }
        // Returning false leaves TextView's own handling active, and that handling detects the
        // long press.
        return false;
    }

    private float moveDistance(){
        float dx = Math.abs(xUp - xDown);
        float dy = Math.abs(yUp - yDown);
        Double distance= Math.sqrt(dx * dx + dy * dy);
        return distance.floatValue();
    }
}
