/*
 * Shows the report reasons from Config.reportReasons as a single-choice list and sends the chosen
 * reason for the item whose id came in the extras. Row taps update the checkStates map, the
 * checkedBox view and selectedReasonId, and then the list is redrawn from the map. The submit
 * button stays disabled until a row is tapped, and a tap on it does nothing while no reason is
 * chosen. The "type" extra selects reportUser or reportTopic. On success a ReportSuccessController
 * is pushed and this page closes; on failure the error description is shown as a toast.
 */
package com.elmetia.community.topic;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.forum.api.TopicApi;
import com.elmetia.open.KTError;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.ToastUtil;
import com.elmetia.user.Config;
import com.elmetia.user.Config.ReportReasonEntity;
import com.elmetia.widget.TouchListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map.Entry;

/**
 * 举报原因列表页
 */
public class ReportReasonController extends BaseController {

    /**
     * Adapter over the enclosing reasons list; each row's checkbox state is read from checkStates,
     * not kept in the row view.
     */
    class ReasonAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return reasons.size();
        }

        @Override
        public Object getItem(int position) {
            return reasons.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so rows are told apart only by position.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ReasonHolder holder = null;
            // A new row inflates the item layout and keeps its looked-up views in a holder stored
            // as the tag, so a recycled row reuses them without a new lookup.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(LayoutIds.reportReasonItem, null);
                holder = createHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ReasonHolder) convertView.getTag();
            }
            // Both bindings run on every call because a recycled holder belonged to another
            // position, and the click listener captures the position it was built with.
            bindItemData(holder, position);
            bindItemClick(holder, position);
            return convertView;
        }
    }

    /**
     * itemView is the whole row and receives the tap; the checkbox only displays the state.
     */
    class ReasonHolder {
        TextView title;
        CheckBox checkBox;
        View itemView;
    }

    /**
     * Holds the same list object as Config.reportReasons, since the assignment copies only the
     * reference; its order is the row order.
     */
    private ArrayList<ReportReasonEntity> reasons;

    /**
     * The tapped row's box state, read before the click changes anything.
     */
    private boolean reasonChecked;

    private Long reportId;

    private String reportType;

    private FrameLayout submitButton;

    private ListView reasonList;

    /**
     * One entry per reason, set to false at setup, with at most one true after any tap; keys are
     * matched by the entity's equals and hashCode.
     */
    private Hashtable<ReportReasonEntity, Boolean> checkStates;

    /**
     * The box view last set checked; because rows are recycled, it may now show a different
     * reason.
     */
    private CheckBox checkedBox;

    /**
     * Null until the first selection, so submit does nothing before then.
     */
    private String selectedReasonId;

    /**
     * extras must hold a Long under "reportId" and a String under "type", or the casts throw
     * ClassCastException. The base constructor does not keep extras, so both values are read here.
     */
    public ReportReasonController(Context context, Intent intent, HashMap<String, Object> extras) {
        super(context, intent, extras);
        this.reportId = (Long) extras.get("reportId");
        this.reportType = (String) extras.get("type");
        this.reasons = Config.reportReasons;
    }

    private ReasonHolder createHolder(View itemView) {
        ReasonHolder holder = new ReasonHolder();
        holder.checkBox = (CheckBox) itemView.findViewById(ResourceIds.reasonCheckbox);
        holder.title = (TextView) itemView.findViewById(ResourceIds.reasonTitle);
        holder.itemView = itemView;
        return holder;
    }

    private void bindItemClick(final ReasonHolder holder, final int position) {
        // The checkbox is not clickable, so every tap goes to the row listener below and the box
        // changes only through setChecked.
        holder.checkBox.setClickable(false);
        holder.itemView.setOnTouchListener(new TouchListener());
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                holder.checkBox.setEnabled(true);
                reasonChecked = holder.checkBox.isChecked();
                submitButton.setEnabled(true);
                // Tapping a row that is already checked only enables submit and leaves the
                // selection as it is.
                if (!reasonChecked) {
                    // On the first selection there is no previous box yet, so the tapped box
                    // stands in for it and is simply unchecked again.
                    if (checkedBox == null) {
                        checkedBox = holder.checkBox;
                    }
                    checkedBox.setChecked(false);
                    ReportReasonEntity reason = reasons.get(position);
                    Boolean value = checkStates.get(reason);
                    // Example: with reasons A, B and C and A selected, the map is {A:true,
                    // B:false, C:false}; tapping C clears A, sets C to true and makes C.id the
                    // selected id.
                    if (!value) {
                        Iterator<Entry<ReportReasonEntity, Boolean>> iterator = checkStates.entrySet()
                                .iterator();
                        while (iterator.hasNext()) {
                            Entry<ReportReasonEntity, Boolean> entry = iterator.next();
                            Boolean entryChecked = entry.getValue();
                            if (entryChecked) {
                                checkStates.put(entry.getKey(), false);
                            }
                        }
                        holder.checkBox.setChecked(true);
                        checkStates.put(reason, true);
                        checkedBox = holder.checkBox;
                        selectedReasonId = reason.id;
                        // Recycled rows may hold another row's box, so every shown row is rebound
                        // from checkStates.
                        ((ReasonAdapter) reasonList.getAdapter()).notifyDataSetChanged();
                    }
                }
            }
        });
    }

    private void bindItemData(ReasonHolder holder, int position) {
        // The size check guards the get calls; the checkbox mirrors the map, so a recycled box
        // shows its new row's state.
        if (reasons.size() > 0) {
            holder.title.setText(reasons.get(position).title);
            Boolean checked = checkStates.get(reasons.get(position));
            holder.checkBox.setChecked(checked);
        }

    }

    private void setupReasonList() {
        // The map gets a false entry for every reason before the adapter is attached, so
        // bindItemData finds an entry for each row.
        checkStates = new Hashtable<ReportReasonEntity, Boolean>();

        for (int i = 0; i < reasons.size(); i++) {
            checkStates.put(reasons.get(i), false);
        }
        reasonList = (ListView) getView().findViewById(ResourceIds.reasonList);
        submitButton = (FrameLayout) getView().findViewById(ResourceIds.reportSubmit);
        // Submit starts disabled and is enabled by the first row tap.
        submitButton.setEnabled(false);
        ReasonAdapter adapter = new ReasonAdapter();
        reasonList.setAdapter(adapter);

    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.reportReason;
    }

    /**
     * Builds the navigation bar with a title and back text; its button closes this page through
     * backInHorizontal.
     */
    @Override
    protected View createHeaderView(final Context context) {
        TabbarFactory.NavConfig navConfig = new TabbarFactory.NavConfig();
        navConfig.title = context.getString(StringIds.reportReasonTitle);
        navConfig.hideLeading = true;
        navConfig.iconRes = 0;
        navConfig.text = getContext().getResources().getString(StringIds.reportReasonBack);
        navConfig.clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                backInHorizontal(context);
            }
        };

        return TabbarFactory.buildNavBar(context, this, navConfig);
    }

    /**
     * The base class binds this controller as the submit button's click listener and clears it in
     * onDestroy.
     */
    @Override
    protected int[] viewsHasClickEvent() {
        return new int[] {
            ResourceIds.reportSubmit
        };
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        // Runs after super, which has already bound the submit listener, so the list is set up
        // once the view exists.
        setupReasonList();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the two listed type values send a request; any other value leaves the tap without
        // effect.
        if (id == ResourceIds.reportSubmit) {
            if (selectedReasonId != null) {
                // A reply report is sent through reportUser; its tag is saved, so onDestroy
                // cancels it if the page closes first.
                if (this.reportType.equals("reportTopicReply")) {
                    // showLoading sets the base loading flag, so the callback's hideLoading, or
                    // onDestroy, removes the panel.
                    showLoading();
                    addRequestTag(TopicApi.reportUser(reportId, selectedReasonId, new KTNetRequestListener() {

                        @Override
                        public void onNetRequestComplete(KTNetRequest request, boolean success,
                                Object responseData, Object attachment) {
                            hideLoading();
                            if (success) {
                                ReportSuccessController ctrl = new ReportSuccessController(
                                        AppContext.getContext(), new Intent());
                                pushControllerInHorizontal(AppContext.getContext(), ctrl);
                                // When the pushed success page is on top of the container, close
                                // takes its remove branch and takes this page out from beneath it.
                                close(AppContext.getContext(), null, null);
                            } else {
                                // On failure the attachment is cast to KTError and its description
                                // is shown.
                                KTError error = (KTError) attachment;
                                ToastUtil.showToast(error.description);
                            }
                        }
                    }));
                } else if (this.reportType.equals("reportTopic")) {
                    showLoading();
                    int tag = TopicApi.reportTopic(reportId, selectedReasonId,
                            new KTNetRequestListener() {
                                @Override
                                public void onNetRequestComplete(KTNetRequest request,
                                        boolean success, Object responseData, Object attachment) {
                                    hideLoading();
                                    if (success) {
                                        ReportSuccessController ctrl = new ReportSuccessController(
                                                AppContext.getContext(), new Intent());
                                        pushControllerInHorizontal(AppContext.getContext(), ctrl);
                                        close(AppContext.getContext(), null, null);
                                    } else {
                                        KTError error = (KTError) attachment;
                                        ToastUtil.showToast(error.description);
                                    }
                                }
                            });
                    // The tag is registered after the call returns, just as in the reply branch.
                    addRequestTag(tag);
                }
            }
        }
    }

    @Override
    public void onDestroy(Context context) {
        // Request cancellation and listener cleanup are done by the base onDestroy.
        super.onDestroy(context);
    }

}
