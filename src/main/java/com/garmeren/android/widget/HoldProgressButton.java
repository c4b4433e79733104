/*
 * Follows the same hold-and-click protocol as a press-and-hold button, built on CircleProgressBar
 * so the hold's progress can be drawn. On a long click, a worker thread steps through 100 equal
 * slices of the timeout. It posts each step index to a handler that passes it to setProgress, then
 * posts the message that ends the hold. Release or cancel ends the hold directly and clears
 * holdFlag, which the worker checks after every slice so it can stop early. A tap under 500 ms
 * with no hold is reported as onClick.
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

public class HoldProgressButton extends CircleProgressBar implements View.OnLongClickListener, View.OnTouchListener{
	private OnHoldListener listener;
    private Paint paint;
    private boolean holdFlag=false;
    private Long timeout=12000l;
    private long downTime;
    private float xDown=0;
    private float yDown=0;
    private float xUp=0;
    private float yUp=0;
    /**
     * Message 0 ends an active hold, and message 1 carries a progress value in arg1. Both run on
     * the thread that created the view, so the worker thread never touches the view itself.
     */
    public Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==0){
                if(holdFlag){
                    if(listener!=null){
                        listener.onHoldEnd(HoldProgressButton.this);
                        holdFlag=false;
                    }

                }
            }else if(msg.what==1){
                setProgress(msg.arg1);
            }
        }
    };
    
    public HoldProgressButton(Context context) {
        super(context);
        init();
    }
    
    public HoldProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    private void init(){
    	paint=new Paint( Paint.ANTI_ALIAS_FLAG);
    	paint.setStyle(Paint.Style.STROKE);
    	paint.setColor(Color.BLACK);
    	paint.setAlpha(50);
    	paint.setAntiAlias(true);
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
        if(listener!=null){
            holdFlag=true;
            setBackgroundColor(Color.TRANSPARENT);
            listener.onHoldStart(HoldProgressButton.this);
            if(timeout>0){
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Example: the default 12000 ms gives 120 ms slices and progress
                            // values 0 to 99. A timeout below 100 gives 0 ms slices, so the steps
                            // run without pausing.
                            long piece=timeout/100;
                            for(int i=0;i<100;i++){
                                sleep(piece);
                                // Checked after each sleep, so a release is noticed within one
                                // slice. After that, no more progress and no end message are sent.
                                if(!holdFlag){
                                    return;
                                }
                                Message msg=timeoutHandler.obtainMessage(1,i,0);
                                timeoutHandler.sendMessage(msg);
                            }

                            timeoutHandler.sendEmptyMessage(0);
                        } catch (Exception e) {
                        }
                    }
                }.start();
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
                    Double distance= Math.sqrt(dx * dx + dy * dy);
                    listener.onHoldMove(HoldProgressButton.this,distance.floatValue());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Clearing holdFlag here is what stops the worker thread. Already queued messages
                // stay in the queue, and message 0 acts only while holdFlag is true.
                if(holdFlag){
                    if(listener!=null){
                        listener.onHoldEnd(HoldProgressButton.this);
                        holdFlag=false;
                    }
                }else if(motionEvent.getAction()==MotionEvent.ACTION_UP){
                    long duration=System.currentTimeMillis()-downTime;
                    if(duration<500){
                        if(listener!=null){
                            listener.onClick(v);
                        }
                    }
                }

                break;
        }
        // Returning false keeps the base view's touch handling, which detects the long press that
        // calls onLongClick.
        return false;
    }

    private float moveDistance(){
        float dx = Math.abs(xUp - xDown);
        float dy = Math.abs(yUp - yDown);
        Double distance= Math.sqrt(dx * dx + dy * dy);
        return distance.floatValue();
    }
}
