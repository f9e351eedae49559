/*
 * Shows a bottom popup with up to three linked wheels, one per level of a CascadeData tree. show()
 * must run before hide or isShow, because it inflates the view and creates the popup. initView
 * fills the wheels top-down, and each lower wheel lists the children of the item chosen above it.
 * Change listeners refill the lower wheels when an upper wheel moves. Confirming builds a
 * three-slot index array for the listener and then closes the popup.
 */
package org.cocos2dx.javascript.jsb.commandin.pick.cascade;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lljjcoder.style.citypickerview.widget.wheel.OnWheelChangedListener;
import com.lljjcoder.style.citypickerview.widget.wheel.WheelView;
import com.talvavia.bombcat.R;

import org.cocos2dx.javascript.util.CollectionUtil;

public class CascadePicker {
    private Context mContext;
    private View popView;
    private WheelView wheelView1;
    private WheelView wheelView2;
    private WheelView wheelView3;

    private CascadeCommandIn cascadeCommand;
    private int[] defaultSelectedIndex;
    private CascadePickListener cascadePickListener;

    private PopupWindow popWindow;
    private TextView mTvOK;
    private TextView mTvCancel;
    private TextView mTvTitle;

    public CascadePicker(Context ctx, CascadeCommandIn cascadeCommandIn,CascadePickListener listener) {
        super();
        this.mContext = ctx;
        this.cascadeCommand = cascadeCommandIn;
        defaultSelectedIndex = cascadeCommandIn.defaultSelectedIndex;
        cascadePickListener = listener;
    }



    /**
     * Wheel count follows type: 2 shows two wheels, 3 shows three, and any other value, 0
     * included, shows only wheel 1. The fill order matters because showWheel2 and showWheel3 read
     * the current items of the wheels above them.
     */
    private void initView() {
        popView = LayoutInflater.from(mContext).inflate(R.layout.pop_cascade_picker, null);

        wheelView1 = popView.findViewById(R.id.id_cascade_1);
        wheelView2 = popView.findViewById(R.id.id_cascade_2);
        wheelView3 = popView.findViewById(R.id.id_cascade_3);

        if (cascadeCommand.type == 2){
            wheelView1.setVisibility(View.VISIBLE);
            wheelView2.setVisibility(View.VISIBLE);
            wheelView3.setVisibility(View.GONE);

            showWheel1();
            showWheel2();
        }else if (cascadeCommand.type == 3){
            wheelView1.setVisibility(View.VISIBLE);
            wheelView2.setVisibility(View.VISIBLE);
            wheelView3.setVisibility(View.VISIBLE);

            showWheel1();
            showWheel2();
            showWheel3();
        }else{
            wheelView1.setVisibility(View.VISIBLE);
            wheelView2.setVisibility(View.GONE);
            wheelView3.setVisibility(View.GONE);

            showWheel1();
        }
        // After this, refills caused by scrolling reset the lower wheels to item 0 instead of
        // reapplying the caller's indices. A second show() on the same command also starts with no
        // defaults.
        cascadeCommand.defaultSelectedIndex = null;

        // These ids come from the wheel library's resources, so pop_cascade_picker must contain
        // views with them or the listener calls below throw.
        mTvOK = popView.findViewById(com.lljjcoder.style.citypickerview.R.id.tv_confirm);
        mTvCancel = popView.findViewById(com.lljjcoder.style.citypickerview.R.id.tv_cancel);

        mTvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel only closes the popup; the listener is not called, so no result is added
                // and success is not signaled.
                popWindow.dismiss();
            }
        });

        mTvOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Slots past the level count stay -1; e.g. type 2 with wheels at 3 and 1 gives {3,
                // 1, -1}. A type below 1 gives all -1 even though wheel 1 is shown.
                int[] selectedIndex = new int[3];
                selectedIndex[0] = -1;
                selectedIndex[1] = -1;
                selectedIndex[2] = -1;

                if (cascadeCommand.type >= 1){
                    selectedIndex[0] = wheelView1.getCurrentItem();
                }
                if (cascadeCommand.type >= 2){
                    selectedIndex[1] = wheelView2.getCurrentItem();
                }
                if (cascadeCommand.type >= 3){
                    selectedIndex[2] = wheelView3.getCurrentItem();
                }

                cascadePickListener.onSelect(selectedIndex);
                popWindow.dismiss();
            }
        });

        // The popup spans the screen width and takes the height of the wheels.
        popWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        //设置popupWindow特殊属性
        popWindow.setAnimationStyle(com.lljjcoder.style.citypickerview.R.style.AnimBottom);
        popWindow.setBackgroundDrawable(new ColorDrawable());
        popWindow.setTouchable(true);
        popWindow.setOutsideTouchable(false);
        popWindow.setFocusable(true);
    }

    /**
     * Fills wheel 1 from the top-level array; a null array gives an empty wheel, since the adapter
     * counts it as zero items. The change listener refills the lower wheels that the current type
     * shows.
     */
    private void showWheel1(){
        CascadeWheelAdapter<CascadeData> adapter = new CascadeWheelAdapter<>(mContext, cascadeCommand.data);
        adapter.setItemResource(com.lljjcoder.style.citypickerview.R.layout.default_item_city);
        adapter.setItemTextResource(com.lljjcoder.style.citypickerview.R.id.default_item_city_name_tv);
        wheelView1.setViewAdapter(adapter);

        wheelView1.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (cascadeCommand.type == 2){
                    showWheel2();
                }else if (cascadeCommand.type == 3){
                    showWheel2();
                    showWheel3();
                }
            }
        });

        // A default is applied only if it fits the adapter: with 4 items, index 3 is used, while 4
        // or -1 is ignored and the wheel keeps its item.
        if (cascadeCommand.defaultSelectedIndex != null && cascadeCommand.defaultSelectedIndex.length > 0){
            int index = cascadeCommand.defaultSelectedIndex[0];
            if (index >= 0 && index < adapter.getItemsCount())
                wheelView1.setCurrentItem(index);
        }
    }

    /**
     * Finds wheel 1's current node and lists its children; if no node is found, the adapter gets
     * null and the wheel is empty. The reset to item 0 keeps a position from the previous parent's
     * list from carrying over.
     */
    private void showWheel2(){
        int index1 = wheelView1.getCurrentItem();
        CascadeData cascadeData1 = CollectionUtil.get(cascadeCommand.data,index1);

        CascadeWheelAdapter<CascadeData> adapter = new CascadeWheelAdapter<>(mContext, cascadeData1 == null ? null : cascadeData1.child);
        adapter.setItemResource(com.lljjcoder.style.citypickerview.R.layout.default_item_city);
        adapter.setItemTextResource(com.lljjcoder.style.citypickerview.R.id.default_item_city_name_tv);
        wheelView2.setViewAdapter(adapter);
        wheelView2.setCurrentItem(0);

        wheelView2.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (cascadeCommand.type == 3){
                    showWheel3();
                }
            }
        });

        if (cascadeCommand.defaultSelectedIndex != null && cascadeCommand.defaultSelectedIndex.length > 1){
            int index = cascadeCommand.defaultSelectedIndex[1];
            if (index >= 0 && index < adapter.getItemsCount())
                wheelView2.setCurrentItem(index);
        }
    }

    /**
     * Walks two levels, wheel 1's node and then the child that wheel 2 selects, to list the third
     * level.
     */
    private void showWheel3(){
        int index1 = wheelView1.getCurrentItem();
        CascadeData cascadeData1 = CollectionUtil.get(cascadeCommand.data,index1);

        int index2 = wheelView2.getCurrentItem();
        CascadeData cascadeData2 = CollectionUtil.get(cascadeData1 == null ? null : cascadeData1.child,index2);
        // Without a second-level entry, wheel 3 is emptied.
        if (cascadeData2 == null) {
            wheelView3.setViewAdapter(new CascadeWheelAdapter<>(mContext, new CascadeData[0]));
            return;
        }

        CascadeWheelAdapter<CascadeData> adapter = new CascadeWheelAdapter<>(mContext, cascadeData2.child);
        adapter.setItemResource(com.lljjcoder.style.citypickerview.R.layout.default_item_city);
        adapter.setItemTextResource(com.lljjcoder.style.citypickerview.R.id.default_item_city_name_tv);
        wheelView3.setViewAdapter(adapter);
        wheelView3.setCurrentItem(0);

        if (cascadeCommand.defaultSelectedIndex != null && cascadeCommand.defaultSelectedIndex.length > 2){
            int index = cascadeCommand.defaultSelectedIndex[2];
            if (index >= 0 && index < adapter.getItemsCount())
                wheelView3.setCurrentItem(index);
        }
    }



    /**
     * Each call inflates a new view and a new popup, so isShow checks that new popup and the
     * window always opens at the bottom edge.
     */
    public void show() {
        initView();
        if (!isShow()) {
            popWindow.showAtLocation(popView, Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * popWindow stays null until show() has run initView.
     */
    public void hide() {
        if (isShow()) {
            popWindow.dismiss();
        }
    }

    public boolean isShow() {
        return popWindow.isShowing();
    }


}
