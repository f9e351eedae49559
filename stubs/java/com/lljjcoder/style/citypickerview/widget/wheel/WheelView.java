// 替身（stand-in）：城市选择器滚轮库的滚轮控件，供本工程在 JVM/Robolectric 下运行。
package com.lljjcoder.style.citypickerview.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.LinearLayout;

import com.lljjcoder.style.citypickerview.widget.wheel.adapters.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 竖直滚轮：显示当前项及上下各两项，当前项正常显示并夹在两条分隔线之间，其余项变淡。
 * 上下拖动或甩动切换当前项，每次变化都通知 addChangingListener 加入的监听。
 */
public class WheelView extends View {

    /** 可见项数（奇数） */
    private static final int VISIBLE_ITEMS = 5;
    /** 非当前项的透明度 */
    private static final int DIMMED_ALPHA = 90;
    /** 甩动按这段时间的速度折算滑过的项数（秒） */
    private static final float FLING_SECONDS = 0.15f;
    /** 没有数据时的项高（dp） */
    private static final int DEFAULT_ITEM_HEIGHT_DP = 40;

    /**
     * Draws the item views itself instead of laying them out in a scrolling container, and on
     * release it jumps straight to the target item, without the animated settle scroll that the
     * library's wheel performs.
     */
    private AbstractWheelTextAdapter viewAdapter;
    private int currentItem;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();

    /** 绘制用的项视图，按相对当前项的位置复用（多出上下各一项供拖动时显示） */
    private final View[] itemViews = new View[VISIBLE_ITEMS + 2];
    /** 只作项视图的父布局，使布局里的 layout_* 属性生效，不显示 */
    private final LinearLayout itemsLayout;
    private int itemHeight;
    /** 拖动中的偏移（像素），向下为正 */
    private float scrollingOffset;
    private float lastTouchY;
    private VelocityTracker velocityTracker;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        linePaint.setColor(0xFFDDDDDD);
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    /**
     * 换数据，当前项回到第一项（不通知监听）。
     */
    public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        currentItem = 0;
        scrollingOffset = 0;
        Arrays.fill(itemViews, null);
        requestLayout();
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * 设为第 index 项（超出范围时取最近的一端），有变化时通知监听。
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        // Out-of-range indexes are moved to the nearest end here, while the library's non-cyclic
        // wheel ignores such an index and keeps its current item.
        index = Math.max(0, Math.min(index, count - 1));
        if (index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        invalidate();
        for (OnWheelChangedListener listener : changingListeners) {
            listener.onChanged(this, old, index);
        }
    }

    private int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int itemWidth = 0;
        int naturalItemHeight = Math.round(DEFAULT_ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density);
        if (getItemsCount() > 0) {
            View sample = viewAdapter.getItem(0, itemViews[0], itemsLayout);
            itemViews[0] = sample;
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            sample.measure(unspecified, unspecified);
            itemWidth = sample.getMeasuredWidth();
            naturalItemHeight = sample.getMeasuredHeight();
        }
        setMeasuredDimension(resolveSize(Math.max(itemWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(naturalItemHeight * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        itemHeight = h / VISIBLE_ITEMS;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int h = itemHeight;
        float centerTop = (getHeight() - h) / 2f;
        int count = getItemsCount();
        int half = VISIBLE_ITEMS / 2;
        for (int s = -half - 1; s <= half + 1; s++) {
            int index = currentItem + s;
            if (index < 0 || index >= count) {
                continue;
            }
            int slot = s + half + 1;
            View view = viewAdapter.getItem(index, itemViews[slot], itemsLayout);
            itemViews[slot] = view;
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            view.layout(0, 0, width, h);

            int saveCount = canvas.save();
            canvas.translate(0, centerTop + s * h + scrollingOffset);
            if (s != 0) {
                canvas.saveLayerAlpha(0, 0, width, h, DIMMED_ALPHA);
            }
            view.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
        canvas.drawLine(0, centerTop, width, centerTop, linePaint);
        canvas.drawLine(0, centerTop + h, width, centerTop + h, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getItemsCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                scrollBy(event.getY() - lastTouchY);
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // 拖过的距离加上甩动的惯性，折算成项数；向下为回到前面的项
                velocityTracker.computeCurrentVelocity(1000);
                float distance = scrollingOffset + velocityTracker.getYVelocity() * FLING_SECONDS;
                scrollingOffset = 0;
                setCurrentItem(currentItem - Math.round(distance / itemHeight));
                invalidate();
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                scrollingOffset = 0;
                invalidate();
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * 拖动 dy 像素：偏移过半项时换到相邻项，两端最多拖出半项。
     */
    private void scrollBy(float dy) {
        scrollingOffset += dy;
        float halfItem = itemHeight / 2f;
        while (scrollingOffset > halfItem && currentItem > 0) {
            scrollingOffset -= itemHeight;
            setCurrentItem(currentItem - 1);
        }
        while (scrollingOffset < -halfItem && currentItem < getItemsCount() - 1) {
            scrollingOffset += itemHeight;
            setCurrentItem(currentItem + 1);
        }
        scrollingOffset = Math.max(-halfItem, Math.min(halfItem, scrollingOffset));
        invalidate();
    }
}
