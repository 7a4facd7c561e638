package com.quamerex.refreshlib.internal;

import android.view.View;

public interface EmptyViewMethodAccessor {

    /**
     * @param emptyView - the empty View.
     */
    void setEmptyViewInternal(View emptyView);

    /**
     * @param emptyView - the empty View.
     */
    void setEmptyView(View emptyView);

}
