/*
 * Callback that reports a click on a list item with its view and position.
 */
package com.galronor.radioonlineworld.adapter;

import android.view.View;

public interface OnItemClickListener {

    void onItemClick(View view, int position);
}
