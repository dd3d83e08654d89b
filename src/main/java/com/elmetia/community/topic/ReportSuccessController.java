/*
 * Confirmation page shown after a report succeeds, with a layout body and a navigation bar whose
 * button closes it.
 */
package com.elmetia.community.topic;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elmetia.controller.BaseController;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;

/**
 * 举报成功页
 */
public class ReportSuccessController extends BaseController {

    public ReportSuccessController(Context context, Intent intent) {
        // The full-screen base constructor keeps the context only, so the intent is dropped and
        // getIntent returns null.
        super(context, true);
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.reportSuccess;
    }

    @Override
    protected View createHeaderView(final Context context) {
        TabbarFactory.NavConfig navConfig = new TabbarFactory.NavConfig();
        navConfig.title = context.getString(StringIds.reportSuccessTitle);
        navConfig.iconStyle = 2;
        navConfig.text = getContext().getString(StringIds.reportSuccessBack);
        navConfig.clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                backInHorizontal(getContext());
            }
        };

        return TabbarFactory.buildNavBar(context, this, navConfig);
    }

    /**
     * An empty array means the base class binds no click listeners for this page.
     */
    @Override
    public int[] viewsHasClickEvent() {
        return new int[] {
        };
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        // Calls this class's public no-op method; the base class's private method of the same name
        // is not overridden.
        bindClickListeners(view);
    }

    public void bindClickListeners(View v) {

    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onBackPressed(Context context) {

    }

}
