/*
 * Radio-style selection over views found in a Dialog. bind registers each view as an item, in
 * order, with this object as its click listener; a click or refresh then picks one index. select
 * marks exactly that view as selected. The listener runs before the index changes, so it can
 * compare the old choice with the new one.
 */
package com.dorvodex.group.model;

import android.app.Dialog;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 单选组：绑定的控件中只有一个处于选中状态
 */
public class SelectionGroup implements View.OnClickListener {

    public interface OnSelectListener {
        /**
         * 选中项改变前回调，此时getSelected()仍是原选中项
         */
        void onSelect(View v, int i);
    }

    private final List<View> items = new ArrayList<>();
    private OnSelectListener listener;
    /**
     * -1 means nothing is selected yet; indexes follow bind order.
     */
    private int selected = -1;

    public void bind(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        view.setOnClickListener(this);
        items.add(view);
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    public int getSelected() {
        return selected;
    }

    public View getItem(int i) {
        return items.get(i);
    }

    /**
     * 未选中或选中项已隐藏时，选中第一个可见项
     */
    public void refresh() {
        // A visible current choice is kept; otherwise the first visible item wins. For example,
        // with items 0 and 1 where 0 is GONE, item 1 is selected. With no visible item nothing
        // changes and the old index stays.
        if (selected >= 0 && items.get(selected).getVisibility() == View.VISIBLE) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getVisibility() == View.VISIBLE) {
                select(i);
                return;
            }
        }
    }

    private void select(int i) {
        if (listener != null) {
            listener.onSelect(items.get(i), i);
        }
        selected = i;
        for (int j = 0; j < items.size(); j++) {
            items.get(j).setSelected(j == i);
        }
    }

    @Override
    public void onClick(View v) {
        // Only bound views get this listener, so indexOf returns the view's bind position.
        select(items.indexOf(v));
    }
}
