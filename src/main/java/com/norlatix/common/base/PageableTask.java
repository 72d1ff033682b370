/*
 * Paged request task that adds pageNo and a fixed pageSize of 20 to each request's parameters. The
 * page counter changes only through setFirstPage and nextPage.
 */
package com.norlatix.common.base;

import android.content.Context;

import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;

public abstract class PageableTask<TaskResult extends BasePaymentTask.Result> extends BasePaymentTask<Void, TaskResult> {

    private final int FIRST_PAGE = 1;
    /**
     * Starts at 0, so before setFirstPage is called isFirstPage is false and a request would send
     * pageNo 0.
     */
    private int mPage ;

    private final int PAGE_SIZE = 20;

    public PageableTask(Context context, Session session, Class<TaskResult> resultClass) {
        super(context, session, resultClass);
    }

    @Override
    protected void onHandleParameters(SortedParameter parameter) {
        // For example, after setFirstPage and then two nextPage calls, this sends pageNo 3 with
        // pageSize 20.
        parameter.add("pageNo", mPage);
        parameter.add("pageSize", PAGE_SIZE);
    }

    public boolean isFirstPage() {
        return mPage == FIRST_PAGE;
    }

    public void setFirstPage() {
        mPage = FIRST_PAGE;
    }

    public void nextPage() {
        mPage++;
    }
}
