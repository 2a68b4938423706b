/*
 * Arranges the views an adapter supplies on a circle round the middle of this group, turns them as
 * a finger drags around that middle, lets a fast release keep them turning at a falling speed, and
 * plays per-item animations to show or hide them. Items are built only when the view is attached,
 * so the adapter must be set first. onMeasure then fixes the centre and radius that onLayout, the
 * touch code and the animations read. Dragging and the fling runnable both change the shared start
 * angle and request a layout, which places every child again from it.
 */
package com.sh.robin.library.circleratemenu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.ListAdapter;

import com.sh.robin.library.circleratemenu.util.AnimationUtil;

public class CircleRotateElasticView extends ViewGroup {

    private static final String TAG = CircleRotateElasticView.class.getSimpleName();

    private ListAdapter mAdapter;
    //菜单项的宽高，假定一般是正方形
    private int mItemWidth = 120;

    //中心点坐标
    private float mCenterX;
    private float mCenterY;

    //半径
    private int mRadius;

    //开始角度
    private double mStartAngle = 0;

    private Context mContext;

    /**
     * Last touch point, so each ACTION_MOVE turns the circle by the angle between it and the new
     * point.
     */
    private float mLastX, mLastY;
    private AutoFlingRunnable mFlingRunnable;
    private boolean isAutoFling = true;
    /**
     * True from the first fling frame until the runnable stops or a press cancels it; a press
     * while it is true only halts the turn.
     */
    private boolean isFling;
    /**
     * Release speed, in degrees per second, that must be exceeded to start a fling.
     */
    private int mFlingAbleValue = FLING_ENABLE_VALUE;
    private boolean isMenuShowing = true;
    /**
     * Degrees a press may turn the circle and still reach the children as a click.
     */
    private static final int NO_CLICK_VALUE = 3;

    private static final int FLING_ENABLE_VALUE = 300;

    /**
     * When true, the next layout may recompute the start angle; that layout clears it and hideMenu
     * sets it again.
     */
    private boolean isReMeasureStartAngle = true;

    /**
     * Time of the last ACTION_DOWN and the signed degrees turned since then, which together give
     * the release speed.
     */
    private long mPressToRaiseTime;
    private float mPressToRaiseAngle;

    private IMenuItemClickListener mMenuItemClickListener;

    public CircleRotateElasticView(Context context) {
        super(context);
        init(context, null);
    }

    public CircleRotateElasticView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CircleRotateElasticView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        mContext = context;
    }

    public void setFlingableValue(int flingAbleValue) {
        this.mFlingAbleValue = flingAbleValue;
    }

    public void SetIsAutoFling(boolean isAutoFling) {
        this.isAutoFling = isAutoFling;
    }

    /**
     * Items are built from the adapter only in onAttachedToWindow, so an adapter set after the
     * view is attached has no effect until it is attached again.
     */
    public void setAdapter(ListAdapter adapter) {
        this.mAdapter = adapter;
    }

    /**
     * 绘制Menu child view.
     */
    private void buildMenuItems() {
        // A view that is attached again rebuilds its items instead of adding them a second time.
        removeAllViews();
        if (null == mAdapter || mAdapter.getCount() < 1) {
            return;
        }
        for (int i = 0; i < mAdapter.getCount(); i++) {
            final View item = mAdapter.getView(i, null, this);
            final int position = i;
            // The listener field is read at click time, so it may be set after the items are
            // built; it reports the item view and its adapter index.
            item.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (null != mMenuItemClickListener) {
                        mMenuItemClickListener.onItemClick(item, position);
                    }
                }

            });
            addView(item);
        }


    }

    @Override
    protected void onAttachedToWindow() {

        if (null != mAdapter) {
            buildMenuItems();
        }

        super.onAttachedToWindow();
    }

    /**
     * 指定child view 枝干上的位置
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        if (childCount == 0) {
            return;
        }

        if (isReMeasureStartAngle) {
            if (mCenterX > getMeasuredWidth()) {

                //反算弧长
                mStartAngle = 270 - Math.round(Math.toDegrees(
                        Math.acos(getMeasuredHeight() * mRadius / 2)));

                Log.e(TAG, "startAngle=" + (int) mStartAngle);

                mStartAngle -= (360 / childCount);

            }
            isReMeasureStartAngle = false;
        }

        // Java's remainder keeps the sign, so -370 becomes -10, which cos and sin treat the same
        // as 350.
        mStartAngle %= 360;

        // The spacing divides by every child, GONE ones included, and is kept for showMenu and
        // hideMenu.
        mMenuIntervalDegree = 360f / childCount;

        // The items are placed from a copy, so the start angle stays put between layouts.
        double angle = mStartAngle;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // A GONE child is skipped before the angle steps, so the next visible child takes its
            // slot.
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Angles are screen angles, clockwise from the right because y grows downward, and
            // each item's centre lies on the circle; with a 600x600 view, radius 180 and angle 0,
            // the centre is (480, 300) and the box spans 420..540 by 240..360.
            int cl = (int) Math.round(mCenterX + mRadius *
                    Math.cos(Math.toRadians(angle))) - mItemWidth / 2;
            int ct = (int) Math.round(mCenterY + mRadius *
                    Math.sin(Math.toRadians(angle))) - mItemWidth / 2;
            child.layout(cl, ct, cl + mItemWidth, ct + mItemWidth);
            // Each next child sits one spacing counter-clockwise on screen: four children starting
            // at 0 land right, top, left and bottom.
            angle -= mMenuIntervalDegree;
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        //measure self
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);

        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        int width;
        int height;
        // The given size is used only when both sides are exact; otherwise the suggested minimum
        // is used, or the size from an earlier pass when that minimum is 0.
        if (widthSpecMode == MeasureSpec.EXACTLY
                && heightSpecMode == MeasureSpec.EXACTLY) {
            width = widthSpecSize;
            height = heightSpecSize;
        } else {
            width = getSuggestedMinimumWidth();
            width = (width == 0 ? getMeasuredWidth() : width);
            height = getSuggestedMinimumHeight();
            height = (height == 0 ? getMeasuredHeight() : height);
        }
        setMeasuredDimension(width, height);

        mRadius = (int) ((Math.pow(getMeasuredWidth(), 2) +
                Math.pow(getMeasuredHeight(), 2)) / (4 * getMeasuredWidth()));

        mRadius = getMeasuredWidth() / 2;

        // The radius ends as half the measured width minus one item width: a 600 px wide view
        // gives 300 - 120 = 180, leaving 60 px between the outer items and the sides.
        mRadius -= mItemWidth;

        mCenterX = getMeasuredWidth() / 2 + mRadius;
        mCenterY = getMeasuredHeight() / 2;

        // The centre kept is the middle of the measured box, with integer halves, so a width of
        // 601 gives 300.
        mCenterX = getMeasuredWidth() / 2;

        int childCount = getChildCount();

        //to measure child
        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mItemWidth, MeasureSpec.EXACTLY);

        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            if (childView.getVisibility() == GONE) {
                continue;
            }
            childView.measure(childWidthMeasureSpec, childWidthMeasureSpec);
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();

        // While hidden the group consumes every event, so neither dragging nor item clicks work.
        if (!isMenuShowing) {
            return true;
        }

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                mLastX = x;
                mLastY = y;

                mPressToRaiseTime = System.currentTimeMillis();
                mPressToRaiseAngle = 0.0f;

                // A press during a fling stops it and is consumed, so it does not click the item
                // under it.
                if (isFling) {
                    if (null != mFlingRunnable) {
                        removeCallbacks(mFlingRunnable);
                    }
                    isFling = false;
                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:

                // Both points are measured round the centre, and their difference turns every item
                // along with the finger.
                float start = getAngle(mLastX, mLastY);
                float end = getAngle(x, y);

                mPressToRaiseAngle += end - start;

                mStartAngle += (end - start);

                mStartAngle %= 360;

                requestLayout();
                mLastX = x;
                mLastY = y;
                break;

            case MotionEvent.ACTION_UP:

                // Example: 90 degrees in 150 ms gives 600 degrees per second, which is above the
                // default 300 and starts a fling at the capped 360.
                long time = System.currentTimeMillis() - mPressToRaiseTime;
                float anglePerSecond = mPressToRaiseAngle * 1000 / time;

                if (Math.abs(anglePerSecond) > mFlingAbleValue && !isFling) {
                    // The speed keeps its sign and is capped at 360: 450 becomes 360, -450 -360.
                    anglePerSecond = Math.max(-360, Math.min(360, anglePerSecond));
                    if (isAutoFling && isMenuShowing) {
                        post(mFlingRunnable = new AutoFlingRunnable(anglePerSecond));
                    } else {
                        if (mFlingRunnable != null) {
                            removeCallbacks(mFlingRunnable);
                        }
                    }
                    cancelChildrenTouch(event);
                    return true;
                } else if (Math.abs(mPressToRaiseAngle) > NO_CLICK_VALUE) {
                    cancelChildrenTouch(event);
                    return true;
                }
                break;
            default:
                break;
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Sends the children an ACTION_CANCEL copy of the event, so that a child pressed at the start
     * of a turn or a fling is released without a click.
     */
    private void cancelChildrenTouch(MotionEvent event) {
        // The copy carries the same coordinates and is recycled once the children have seen it.
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * 计算[0, 360]的角度值
     */
    private float getAngle(float xTouch, float yTouch) {
        // Works on distances from the centre, then picks the quadrant that maps asin's 0..90 onto
        // a clockwise screen angle.
        double x = Math.abs(xTouch - mCenterX);
        double y = Math.abs(yTouch - mCenterY);
        double z = Math.hypot(x, y);

        // At the centre itself z is 0; the angle is then taken as 0 instead of NaN.
        double sin = z == 0 ? 0 : y / z;
        // Examples: directly below the centre gives 90, left gives 180, above gives 270, and the
        // upper-left diagonal gives 225.
        double angle = Math.toDegrees(Math.asin(sin));
        if (getQuadrant(xTouch, yTouch) == 1) {
            angle = 360 - angle;
        } else if (getQuadrant(xTouch, yTouch) == 2) {
            angle += 180;
        } else if (getQuadrant(xTouch, yTouch) == 3) {
            angle = 180 - angle;
        }

        return (float) angle;
    }

    /**
     * 获取象限值.
     */
    private int getQuadrant(float x, float y) {
        // Quadrants follow screen y pointing down: 1 is right and above, 2 left and above, 3 left
        // and below, 4 right and below; a difference under one pixel truncates to 0 and counts as
        // right or below.
        int tmpX = (int) (x - mCenterX);
        int tmpY = (int) (y - mCenterY);
        if (tmpX >= 0) {
            return tmpY >= 0 ? 4 : 1;
        } else {
            return tmpY >= 0 ? 3 : 2;
        }
    }

    @Deprecated
    private int getDefaultWidth() {
        WindowManager wm = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);

        // 得到屏幕信息
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);

        return outMetrics.widthPixels;
    }

    @Deprecated
    private int getDefaultHeight() {
        WindowManager wm = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);

        // 得到屏幕信息
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);

        return outMetrics.heightPixels;
    }

    /**
     * 惯性滑行
     */
    private class AutoFlingRunnable implements Runnable {

        private float anglePerSecond;

        public AutoFlingRunnable(float velocity) {
            this.anglePerSecond = velocity;
        }

        public void run() {

            // Stops once the speed falls below 20 degrees per second and clears isFling, so the
            // next press is handled normally.
            if ((int) Math.abs(anglePerSecond) < 20) {
                isFling = false;
                return;
            }
            isFling = true;
            // Each 16 ms frame adds a sixteenth of the speed, so a speed of 360 gives 22.5 degrees
            // on the first frame.
            mStartAngle += (anglePerSecond / 16);

            // Dividing by 1.0666 on each frame takes 360 below 20 after about 45 frames, roughly
            // 0.7 s.
            anglePerSecond /= 1.0666F;

            // Rescheduling itself keeps the fling going until the check above ends it or an
            // ACTION_DOWN removes the callback.
            postDelayed(this, 16);

            requestLayout();
        }

    }

    /**
     * Degrees between neighbouring items, set in onLayout; it stays 0 until the first layout that
     * has children.
     */
    private float mMenuIntervalDegree;

    public void showMenu() {

        isMenuShowing = true;

        // The loop starts at index 1, so the first child is neither made visible nor animated
        // here.
        for (int i = 1; i < getChildCount(); i++) {

            // Child i is passed i spacings, 360, the centre and 100 + 30*(i-1), so child 1 gets
            // 100 and child 3 gets 160.
            RotateAnimation rotateAnimation =
                    AnimationUtil.getRotateAnimationParent((i * mMenuIntervalDegree), 360,
                            mCenterX, mCenterY, 100 + 30 * (i - 1));

            AlphaAnimation alphaAnimation = AnimationUtil.getAlphaAnimation(0.5f, 1f, 100 + 30 * (i - 1));

            AnimationSet animationSet = AnimationUtil.getAnimationSet(rotateAnimation, alphaAnimation);

            animationSet.setFillAfter(true);
            getChildAt(i).setVisibility(View.VISIBLE);

            getChildAt(i).startAnimation(animationSet);
        }
    }

    public void hideMenu() {

        // Clearing isMenuShowing makes dispatchTouchEvent swallow input, and the start angle is
        // derived again on the requested layout.
        isMenuShowing = false;
        isReMeasureStartAngle = true;
        requestLayout();

        // The loop runs from the last child down to index 1, so the first child stays visible.
        for (int i = getChildCount() - 1; i > 0; i--) {
            RotateAnimation rotateAnimation =
                    AnimationUtil.getRotateAnimationParent(i * mMenuIntervalDegree, 360, mCenterX, mCenterY, 100 + 30 * i);

            // The fade's length grows toward the first child: with five children, child 4 gets 130
            // and child 1 gets 220.
            AlphaAnimation alphaAnimation = AnimationUtil.getAlphaAnimation(1f, 0.5f, 100 + 30 * (getChildCount() - i));

            AnimationSet animationSet = AnimationUtil.getAnimationSet(alphaAnimation);

            // INVISIBLE rather than GONE keeps the child in onLayout's placement, so the other
            // items do not shift.
            getChildAt(i).setVisibility(View.INVISIBLE);

            getChildAt(i).startAnimation(animationSet);
        }
    }

    public void toggleMenu() {
        if (isMenuShowing) {
            hideMenu();
        } else {
            showMenu();
        }
    }

    public interface IMenuItemClickListener {
        /**
         * Receives the clicked item view and its adapter index.
         */
        void onItemClick(View view, int pos);
    }

    public void setOnMenuItemClickListener(IMenuItemClickListener listener) {
        this.mMenuItemClickListener = listener;
    }

}
