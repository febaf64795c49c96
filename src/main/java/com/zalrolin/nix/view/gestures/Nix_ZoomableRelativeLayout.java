/*
 * Provides a RelativeLayout whose children can be pinch-zoomed, panned, flung and double-tap
 * zoomed, with taps mapped back to registered rectangles. Touch events reach a
 * ScaleGestureDetector and a GestureDetector only while a delegate reports gestures enabled. Their
 * listeners update the shared scale and offset fields, and dispatchDraw applies those fields to
 * the canvas. Scale changes request a layout, and onLayout then recomputes the scaled child
 * bounding box that calcPosX and calcPosY use to clamp the offsets. The fling glide and the
 * animated zoom run on java.util.Timer threads: the zoom animation moves its work to the main
 * looper, while the glide updates offsets on the timer thread and calls postInvalidate.
 */
package com.zalrolin.nix.view.gestures;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalrolin.nix.Nix_Utils;
import com.zalrolin.nix.Nlog;
import com.zalrolin.nix.view.viewpager.Nix_TransformableViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class Nix_ZoomableRelativeLayout extends RelativeLayout  implements Nix_TransformableViewPager.ViewPagerCanScrollDelegate{

    private Object reuseIdentifier;
    private int customTag;

	public void setReuseIdentifier(Object reuseIdentifier){
		this.reuseIdentifier=reuseIdentifier;
	}
	public Object getReuseIdentifier(){
		return this.reuseIdentifier;
	}

    public void setCustomTag(int tag){
        this.customTag=tag;
    }
    public int getCustomTag(){
        return this.customTag;
    }

        /**
         * Callbacks for gestures. isGestureEnabled gates all touch handling, and
         * shouldDoubleTapScale chooses between toggling the zoom and reporting the tap. The touch
         * area passed to the tap and press callbacks is null when no registered rectangle contains
         * the point.
         */
        public static interface Nix_ZoomableDelegate {
        void onSingleTapConfirmed(Nix_ZoomableRelativeLayout layout,Nix_ZoomableTouchArea touchArea);
        void onLongPressConfirmed(Nix_ZoomableRelativeLayout layout,Nix_ZoomableTouchArea touchArea);
        void onDoubleTapConfirmed(Nix_ZoomableRelativeLayout layout,Nix_ZoomableTouchArea touchArea);
        boolean shouldDoubleTapScale(Nix_ZoomableRelativeLayout layout);
        void onScale(Nix_ZoomableRelativeLayout layout, float scale);

        void onScaleBegin(Nix_ZoomableRelativeLayout layout, float scale);

        void onScaleEnd(Nix_ZoomableRelativeLayout layout, float scale);
        boolean isGestureEnabled(Nix_ZoomableRelativeLayout layout);
    }

    private Nix_ZoomableDelegate mZoomableDelegate;
    public void setZoomableDelegate(Nix_ZoomableDelegate delegate){
        this.mZoomableDelegate=delegate;
    }
    /**
     * The defaults allow scales from 0.5 to 4, and a double tap zooms to 3.
     */
    private float maxScaleFactor=4.0f;
    private float minScaleFactor=0.5f;
    private float doubleTapFactor=3.0f;
    /**
     * The double-tap target is derived as 70% of the maximum, so a maximum of 4 gives 2.8.
     */
    public void setScaleRange(float min,float max){
        this.minScaleFactor=min;
        this.maxScaleFactor=max;
        this.doubleTapFactor=max*0.7f;
    }
    public void setScaleRange(float min,float max,float doubleTapFactor){
        this.minScaleFactor=min;
        this.maxScaleFactor=max;
        this.doubleTapFactor=doubleTapFactor;
    }

    private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;
    private float mScaleFactor=1.0f;
    /**
     * Canvas translation applied before the centred scale. It is kept as a float so small scroll
     * distances accumulate instead of truncating.
     */
    private float mPosX;
    private float mPosY;
    /**
     * Glide speed in pixels per 20 ms tick, set from fling velocity and decayed by Decelerate.
     */
    private float mSpeedX;
    private float mSpeedY;
    public float getScaleFactor(){
        return mScaleFactor;
    }

    public Nix_ZoomableRelativeLayout(Context context){
        super(context);
		initialize(context);
    }
    
    public Nix_ZoomableRelativeLayout(Context context, AttributeSet attr) {
        super(context, attr);
        initialize(context);
    }

    public Nix_ZoomableRelativeLayout(Context context,AttributeSet attr,int defStyle){
        super(context,attr,defStyle);
        initialize(context);
    }

    
    private void initialize(Context ctx){
        mScaleDetector = new ScaleGestureDetector(ctx, new ScaleListener());
        mGestureDetector= new GestureDetector(ctx,new GestureListener());
    }

    /**
     * Pairs a caller object with a rectangle in unscaled layout coordinates, which checkTouchArea
     * tests against the tap point.
     */
    public static class Nix_ZoomableTouchArea{
        private Object object;
        private Rect rect;
        private int tag;
        public Nix_ZoomableTouchArea(Object obj,Rect rect){
            this(obj,rect,0);
        }
        public Nix_ZoomableTouchArea(Object obj,Rect rect,int tag){
            this.object=obj;
            this.rect=rect;
            this.tag=tag;
        }
        public Object getObject(){
            return this.object;
        }
        public Rect getRect(){return this.rect;}
        public String toString(){
            return "TouchArea tag:"+tag+" rect:"+this.rect+" obj:"+object;
        }
    }

    private List<Nix_ZoomableTouchArea> listTouchArea;

    /**
     * The list is created lazily, and duplicates are kept. checkTouchArea returns the first
     * containing area in insertion order, so earlier areas win where rectangles overlap.
     */
    public void addTouchArea(Object obj,Rect rect,int tag){

        Nix_ZoomableTouchArea touchArea= new Nix_ZoomableTouchArea(obj,rect,tag);
        if (listTouchArea==null) listTouchArea= new ArrayList<Nix_ZoomableTouchArea>();
        listTouchArea.add(touchArea);
    }

    /**
     * Dropping the list makes every later lookup return null until areas are added again.
     */
    public void clearTouchAreaMap(){
        if (listTouchArea!=null)this.listTouchArea=null;
    }

    private Rect cRect=new Rect(Integer.MAX_VALUE,Integer.MAX_VALUE,Integer.MIN_VALUE,Integer.MIN_VALUE);
    @Override
    protected void onLayout(boolean changed,int l,int t,int r,int b){
        super.onLayout(changed, l, t, r, b);

        // bounding box of the visible children, scaled by the current zoom
        int childCount= getChildCount();
        cRect.left=Integer.MAX_VALUE;
        cRect.top=Integer.MAX_VALUE;
        cRect.right=Integer.MIN_VALUE;
        cRect.bottom=Integer.MIN_VALUE;
        for (int i=0;i<childCount;i++){
           View view= getChildAt(i);
           if (view.getVisibility()==View.GONE)continue;
           if (view.getLeft()<cRect.left) cRect.left=view.getLeft();
           if (view.getTop()<cRect.top) cRect.top=view.getTop();
           if (view.getRight()>cRect.right) cRect.right= view.getRight();
           if (view.getBottom()>cRect.bottom) cRect.bottom=view.getBottom();

        }
        // The box is scaled about the layout origin, while drawing scales about the centre. The pl
        // term in calcPosX and calcPosY accounts for that difference.
        cRect.left*=mScaleFactor;
        cRect.right*=mScaleFactor;
        cRect.top*=mScaleFactor;
        cRect.bottom*=mScaleFactor;

        // A scale change can leave the old offset outside the new allowed range, so it is
        // re-clamped here; this is why the scale paths call requestLayout.
        mPosX = calcPosX((int)mPosX);
        mPosY = calcPosY((int)mPosY);
    }
    @Override
	public boolean canScroll(boolean isV,int dx,int x,int y){
		int newX=(int)(mPosX+dx);
        int posx = calcPosX(newX);
        return posx == newX;
    }
    // clamps the horizontal offset so the scaled content stays within the view
    private int calcPosX(int newX){
        int w = getWidth();
        // Example: with width 1000, scale 2 and children spanning 0 to 1000, cRect is 0 to 2000
        // and pl is -500. The else branch then gives max(-500, min(499, newX)), so the offset
        // stays between -500 and 499.
        int pl = Math.round((1-mScaleFactor)/2*w);
        int posx;

        if (w>=cRect.width()){
            posx=Math.max(-cRect.left-pl-1,Math.min(w-cRect.width()-cRect.left-pl,newX));
        }else{
            posx=Math.max(w-cRect.width()-cRect.left-pl,Math.min(-cRect.left-pl-1,newX));
        }
        return posx ;
    }
    // clamps the vertical offset so the scaled content stays within the view
    private int calcPosY(int newY){
        int h = getHeight();
        int pl = Math.round((1-mScaleFactor)/2*h);
        int posy;
        if (h>=cRect.height()){
            posy=Math.max(-cRect.top-pl,Math.min(h-cRect.height()-cRect.top-pl,newY));
        }else{
            posy=Math.max(h-cRect.height()-cRect.top-pl,Math.min(-cRect.top-pl,newY));
        }
        return posy;
    }

    @Override
	protected void dispatchDraw(Canvas canvas){
        canvas.save();
        canvas.translate(mPosX,mPosY);
        // The translation is applied first, so the offset is in screen pixels and is not
        // multiplied by the scale.
        canvas.scale(mScaleFactor,mScaleFactor,getWidth()/2f,getHeight()/2f);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
    
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
        // Returning true below claims the whole gesture stream. Returning false while disabled or
        // without a delegate lets the events go elsewhere.
        if (mZoomableDelegate==null || !mZoomableDelegate.isGestureEnabled(this))return false;
		mScaleDetector.onTouchEvent(ev);
		mGestureDetector.onTouchEvent(ev);
        super.onTouchEvent(ev);
		return true;
	}

    private Nix_ZoomableTouchArea checkTouchArea(MotionEvent evt){
        // These are int divisions, so odd differences lose half a pixel. Example: at scale 2 with
        // measured width 1000 and cRect from 0 to 2000, dx is 500.
        float dx=(cRect.width()-getMeasuredWidth())/2;
        float dy=(cRect.height()-getMeasuredHeight())/2;
        float x=evt.getX()+(dx-mPosX);
        float y=evt.getY()+(dy-mPosY);
        // This continues the example: a tap at x 0 with mPosX 0 becomes (0+500)/2000*1000 = 250,
        // the unscaled child coordinate under the finger.
        x/=cRect.width();
        y/=cRect.height();

        x*=getMeasuredWidth();
        y*=getMeasuredHeight();

        // The mapped point is passed through Nix_Utils.integerBetween with bounds 0 and the
        // measured size before the areas are tested.
        x  = Nix_Utils.integerBetween((int)x,0,getMeasuredWidth());
        y =  Nix_Utils.integerBetween((int)y,0,getMeasuredHeight());

        if (listTouchArea!=null)for (Nix_ZoomableTouchArea area:listTouchArea){
            if (area.getRect().contains((int)x,(int)y))return area;
        }
        return null;
    }

    private void logEvt(MotionEvent evt,String head){
        Nlog.a("==== "+head+" x:"+evt.getX()+" y:"+evt.getY());
        Nlog. a("mPosX:"+mPosX+"   mPosY:"+mPosY);
        Nlog. a("Rect:"+cRect);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
        	// The detector's factor is relative to the previous event, so it is multiplied into
        	// the running scale rather than replacing it.
        	setScaleFactor(mScaleFactor*detector.getScaleFactor());
        	invalidate();
            requestLayout();
            return true;
        }
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector){
            // A pinch takes over from any running zoom animation, which first reports its own
            // onScaleEnd.
            desativaScaleTimer();
            if (mZoomableDelegate!=null)mZoomableDelegate.onScaleBegin(Nix_ZoomableRelativeLayout.this,mScaleFactor);
            return super.onScaleBegin(detector);
        }
        @Override
        public void onScaleEnd(ScaleGestureDetector detector){
            if (mZoomableDelegate!=null)mZoomableDelegate.onScaleEnd(Nix_ZoomableRelativeLayout.this,mScaleFactor);
            super.onScaleEnd(detector);
        }
    }

    private void setScaleFactor(float newScale){
        // The scale is clamped to the range, so 4.5 with a maximum of 4 becomes 4. onScale fires
        // on every change, including each animation tick.
        mScaleFactor=Math.max(minScaleFactor,Math.min(maxScaleFactor,newScale));
        if (mZoomableDelegate!=null)mZoomableDelegate.onScale(this,mScaleFactor);
    }

    private void setScaleFactor(float newScale,boolean animated){
        if (animated){
            desativaScaleTimer();
            scaleTimer=new Timer();
            // Ticks every 20 ms on the Timer thread, and each tick is posted to the UI thread.
            scaleTimer.scheduleAtFixedRate(new ScaleAnimator(newScale),20,20);
        }else{
            setScaleFactor(newScale);
        }
    }

    /**
     * Reports onScaleEnd for an animation still in flight before cancelling it. This keeps each
     * animated onScaleBegin paired with an end when the animation is interrupted.
     */
    private void desativaScaleTimer(){
        if (scaleTimer!=null){
            try{
                if (mZoomableDelegate!=null)mZoomableDelegate.onScaleEnd(getCurrentView(), mScaleFactor);
                scaleTimer.cancel();
                scaleTimer=null;
            }catch (Exception e){
            }
        }
    }

    private Timer decelerateTimer;
    private Timer scaleTimer;

    private class ScaleAnimator extends TimerTask{
        private float scale;
        private long startTime=0;
        // A tick that arrives after its timer was cancelled or replaced does nothing.
        private Timer timer=scaleTimer;
        public ScaleAnimator(float factorScale){
            // Clamped as every step is, so the animation reaches it.
            this.scale=Math.max(minScaleFactor,Math.min(maxScaleFactor,factorScale));
            startTime=System. currentTimeMillis();
            if (mZoomableDelegate!=null)mZoomableDelegate.onScaleBegin(Nix_ZoomableRelativeLayout.this,mScaleFactor);
        }
        public void run(){
            // On the timer thread the task re-posts itself to the main looper and returns. The
            // posted call passes this check and does the actual work.
            if (Looper.myLooper()!=Looper.getMainLooper()){
                new Handler(Looper.getMainLooper()).post(this);
                return;
            }
            if (timer!=scaleTimer) return;
            long currTime=System. currentTimeMillis();
            long d = currTime-startTime;
            float distance = scale-mScaleFactor;
            // Each tick covers a shrinking share of the remaining gap. From 1 toward 2.8, the
            // first tick moves to 1 + 1.8 × 0.3 = 1.54. After 500 ms the scale snaps to the
            // target.
            if (d<100){
                setScaleFactor(mScaleFactor+distance*0.3f);
            }else if (d<250){
                setScaleFactor(mScaleFactor+distance*0.2f);
            }else if (d<500){
                setScaleFactor(mScaleFactor+distance*0.1f);
            }else{
                setScaleFactor(scale);
            }
            // Exact equality is reached by the snap branch because the target was pre-clamped.
            // Nulling scaleTimer here stops a later desativaScaleTimer from reporting a second
            // onScaleEnd.
            if (mScaleFactor==scale){
                post(new Runnable(){
                    public void run(){
                        if (mZoomableDelegate!=null)mZoomableDelegate.onScaleEnd(Nix_ZoomableRelativeLayout.this,mScaleFactor);
                    }
                });
                try{
                    if (scaleTimer!=null){
                        scaleTimer.cancel();
                        scaleTimer=null;
                    }
                }catch (Exception e){
                }
            }
            post(new Runnable(){
                public void run(){
                    invalidate();
                    requestLayout();
                }
            });
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener{
        
        @Override
        public boolean onFling(MotionEvent start,MotionEvent finish,float velocityX,float velocityY){
            // Velocity in pixels per second is divided by 100 to give a per-tick step. A 2000 px/s
            // fling starts at 20 px and, after decaying by 0.9 per tick, drops below 1 after 29
            // ticks, so it stops on about the 30th tick.
            mSpeedX=velocityX/100;
            mSpeedY=velocityY/100;
            // A new fling replaces any glide already running instead of stacking a second timer.
            cancelDecelerateTimer();
            decelerateTimer=new Timer();
            decelerateTimer.schedule(new Decelerate(),20,20);
            return super.onFling(start,finish,velocityX,velocityY);
        }
        
        private void cancelDecelerateTimer(){
            if (decelerateTimer!=null){
                decelerateTimer.cancel();
                decelerateTimer=null;
            }
        }

        @Override
        public boolean onScroll(MotionEvent evt1,MotionEvent evt2,float distanceX,float distanceY){
            // Touching down and dragging stops an ongoing glide.
            cancelDecelerateTimer();

            boolean needInv=false;

            // distanceX is the previous position minus the current one, so it is subtracted to
            // follow the finger.
            int newPosX = (int)(mPosX-distanceX);
            int newPosY =(int)(mPosY-distanceY);


            int posX = calcPosX(newPosX);
            int posY = calcPosY(newPosY);

            // There are three cases: an unclamped move keeps the float offset, a move that is
            // already at the bound changes nothing and skips the redraw, and a move past the bound
            // snaps to the bound.
            if (posX == newPosX){
                mPosX-=distanceX;
                needInv=true;
            }else if (mPosX==posX){
                
            }else{
                mPosX=posX;
                needInv=true;
            }

            if (posY == newPosY){
                mPosY-=distanceY;
                needInv=true;
            }else if (mPosY==posY){
            }else{
                mPosY=posY;
                needInv=true;
            }
            if (needInv) invalidate();
            return super.onScroll(evt1,evt2,distanceX,distanceY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent evt){
            if (mZoomableDelegate!=null){
                Nix_ZoomableTouchArea area = checkTouchArea(evt);
                mZoomableDelegate.onSingleTapConfirmed(getCurrentView(), area);
            }

            return super.onSingleTapConfirmed(evt);
        }

        private void doubleTapScale(){
            // Toggles the zoom: at or above the double-tap factor it animates back to 1, otherwise
            // it animates up to the factor.
            if (mScaleFactor>=doubleTapFactor){
                setScaleFactor(1,true);
            }else{
                setScaleFactor(doubleTapFactor,true);
            }
            invalidate();
            requestLayout();
        }

        @Override
        public boolean onDoubleTap(MotionEvent evt){
            if (mZoomableDelegate!=null){
                if (mZoomableDelegate.shouldDoubleTapScale(getCurrentView())){
                    doubleTapScale();
                }else{
                    Nix_ZoomableTouchArea area = checkTouchArea(evt);
                    mZoomableDelegate.onDoubleTapConfirmed(getCurrentView(), area);
                }
            }else {
                doubleTapScale();
            }
            return super.onDoubleTap(evt);
        }

        @Override
        public void onLongPress(MotionEvent evt){
            if (mZoomableDelegate!=null){
                Nix_ZoomableTouchArea area = checkTouchArea(evt);
                mZoomableDelegate.onLongPressConfirmed(getCurrentView(),area);
            }
            super.onLongPress(evt);
        }
    }

    private Nix_ZoomableRelativeLayout getCurrentView(){
        return Nix_ZoomableRelativeLayout.this;
    }
    
    
    private class Decelerate extends TimerTask{
        private float DECELERATE_SPEED=0.9f;
        public void run(){
            // Below 1 px per tick the axis stops. Reaching an edge also zeroes that axis, so the
            // glide does not push against the bound.
            if (mSpeedX!=0){
                if (Math.abs(mSpeedX)<1){
                    mSpeedX=0;
                }else {
                    mSpeedX*=DECELERATE_SPEED;
                    int newPosX=(int)(mPosX+mSpeedX);
                    int posX = calcPosX(newPosX);
                    if (newPosX==posX){
                        mPosX+=mSpeedX;
                    }else{
                        mSpeedX=0;
                        mPosX=posX;
                    }
                }
            }
            if (mSpeedY!=0){
                if (Math.abs(mSpeedY)<1){
                    mSpeedY=0;
                }else {
                    mSpeedY*=DECELERATE_SPEED;
                    int newPosY=(int)(mPosY+mSpeedY);
                    int posY = calcPosY(newPosY);
                    if (newPosY==posY){
                        mPosY+=mSpeedY;
                    }else{
                        mSpeedY=0;
                        mPosY=posY;
                    }

                }
            }
            try{
                // The timer is cancelled only once both axes have stopped, so a glide on one axis
                // keeps running while the other axis is still.
                if (mSpeedX==0&&mSpeedY==0 && decelerateTimer!=null){
                    decelerateTimer.cancel();
                    decelerateTimer=null;
                }
            }catch (Exception e){
            }
            // This task runs on the Timer thread, so it uses postInvalidate rather than
            // invalidate.
            postInvalidate();
        }
    }

}
