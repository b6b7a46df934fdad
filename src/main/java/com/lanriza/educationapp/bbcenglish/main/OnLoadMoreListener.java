/*
 * Callback that a list calls when it needs its next page.
 */
package com.lanriza.educationapp.bbcenglish.main;

public interface OnLoadMoreListener {
    void onLoadMore();
}
