/*
 * Base for pages held in a ControllerContainer. createRootView stacks an optional header (id 1000)
 * above the inflated body, may wrap both in a FrameLayout for a more-game button (id 3000), and
 * gives the root id 2000. onViewCreated binds the ids from viewsHasClickEvent; onDestroy unbinds
 * them, releases adapters and cancels every request tag recorded by addRequestTag. Notifications
 * that arrive through update while paused are queued unless their name was allowed, and are
 * replayed in onResume. The push methods refuse a page whose class equals that of the page on top.
 */
package com.elmetia.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.KTLog;
import com.kryptanium.util.ObserverRegistry;
import com.elmetia.analytics.Analytics;
import com.elmetia.dialog.DialogCallback;
import com.elmetia.core.ChannelConfig;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.userlist.ItemListController;
import com.elmetia.network.http.HttpClient;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.widget.ControllerContainer;
import com.elmetia.widget.PullRefreshView;
import com.elmetia.widget.TouchListener;
import com.elmetia.widget.ViewController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

/**
 * 基础ViewController，所有社区View Controller的父类，提供了一些基础方法
 */
public abstract class BaseController extends ViewController implements Handler.Callback,
        View.OnClickListener, PullRefreshView.OnRefreshListener, Observer {

    /**
     * Set by setNavigationContentManager. When it is null, getManager is used for push and backTo,
     * while close always uses getManager.
     */
    private ControllerContainer navigationManager;

    /**
     * Created on the first addRequestTag call; cancelLastRequest removes the newest tag and
     * onDestroy cancels all of them.
     */
    private ArrayList<Integer> requestTags;

    /** 是否正在显示loading */
    private boolean loading;

    private Context context;

    private Intent intent;

    private Handler handler;

    /**
     * Notifications received while paused, replayed by dispatchPendingNotifications on resume and
     * dropped in onDestroy.
     */
    protected ArrayList<KTNotification> pendingNotifications;

    /**
     * Names delivered at once even while paused; filled by allowNotification.
     */
    protected ArrayList<String> allowedNotificationNames;

    /** 是否全屏 */
    protected boolean fullScreen;
    
    /**禁止Controller连续添加*/
    public static final boolean DISABLE_PUSH_SAME_CONTROLLER_CONTINUOUSLY=true;

    public BaseController(Context context) {
        super(context);
        this.context = context;
    }

    public BaseController(Context context, boolean fullscreen) {
        this(context);
        fullScreen = fullscreen;
    }

    public BaseController(Context context, Intent intent) {
        this(context, intent, null);
    }

    /**
     * The payload is not stored; subclasses read it themselves.
     */
    public BaseController(Context context, Intent intent, HashMap<String, Object> payload) {
        super(context);
        this.context = context;
        this.intent = intent;
    }

    private void bindClickListeners(View view) {
        // Ids missing from the view are skipped. Each found view gets this controller as its click
        // listener and a TouchListener, and onDestroy clears the same ids.
        int[] ids = viewsHasClickEvent();
        if (ids != null) {
            int length = ids.length;
            for (int i = 0; i < length; i++) {
                int id = ids[i];
                View v = view.findViewById(id);
                if (v != null) {
                    v.setOnClickListener(this);
                    v.setOnTouchListener(new TouchListener());
                }
            }
        }
    }

    /**
     * 检测是否可以添加页面，不允许连续添加同类页面
     */
    private boolean canPushController(ViewController ctrl) {
        // A null page is refused and, with no container, any page is allowed. Classes are compared
        // exactly, so a subclass of the top page's class can still be pushed.
        if (ctrl != null) {
            if (DISABLE_PUSH_SAME_CONTROLLER_CONTINUOUSLY) {
                ControllerContainer m = getNavigationManager();
                if (m == null) {
                    return true;
                }
                ViewController top = m.getTopController();
                if (top != null && top.getClass() == ctrl.getClass()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private void clearButtonListeners() {
        // Clears the three header buttons that are found in the current header view; any that are
        // missing are skipped.
        View view = getHeaderView();
        if (view != null) {
            View left = view.findViewById(ResourceIds.headerLeftButton);
            if (left != null) {
                left.setOnTouchListener(null);
                left.setOnClickListener(null);
            }

            View middle = view.findViewById(ResourceIds.headerMiddleButton);
            if (middle != null) {
                middle.setOnTouchListener(null);
                middle.setOnClickListener(null);
            }

            View right = view.findViewById(ResourceIds.headerRightButton);
            if (right != null) {
                right.setOnTouchListener(null);
                right.setOnClickListener(null);
            }
        }
    }

    /**
     * Locks this object and then the list. The loop stops once the page is destroyed, and the list
     * is cleared only while the page is alive. onAllNotificationHandled runs whenever the list
     * exists, even if it was empty.
     */
    private synchronized void dispatchPendingNotifications() {
        if (pendingNotifications != null) {
            synchronized (pendingNotifications) {
                Iterator<KTNotification> it = pendingNotifications.iterator();
                while (!isDestroyed() && it.hasNext()) {
                    KTNotification notification = it.next();
                    if (isDestroyed()) {
                        break;
                    }
                    handleNotification(notification);
                }
                if (!isDestroyed()) {
                    pendingNotifications.clear();
                }
                onAllNotificationHandled();
            }
        }
    }

    private ControllerContainer getNavigationManager() {
        // Falls back to the manager from ViewController when none was set.
        return navigationManager != null ? navigationManager : getManager();
    }

    /**
     * 创建View
     */
    private View createBodyView(Context context) {
        int layoutId = getLayoutId();
        // A layout id of 0 selects createDefaultView, which returns null unless overridden;
        // inflation casts the context to Activity.
        return layoutId != 0 ? ((Activity) context).getLayoutInflater().inflate(layoutId, null)
                : createDefaultView(context);
    }

    /**
     * get LayoutResourceId
     */
    protected abstract int getLayoutId();

    /**
     * 默认View，如果getLayoutId()返回 0 则使用
     */
    protected View createDefaultView(Context context) {
        return null;
    }

    /**
     * 获取导航栏View，默认没有导航栏
     */
    protected View createHeaderView(Context context) {
        return null;
    }

    /**
     * Synchronized on this object, the same lock onDestroy holds while cancelling.
     */
    protected synchronized void addRequestTag(int tag) {
        if (requestTags == null) {
            requestTags = new ArrayList<Integer>();
        }
        requestTags.add(tag);
    }

    /**
     * view已经创建,需要添加相关的Listener到View上
     */
    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        // Order: hide the keyboard, attach the pull-refresh listener, bind clicks, add the
        // more-game button if enabled, then call the onViewReady hook with getExtraStyle.
        hideSoftInput();

        PullRefreshView refView = getPullRefreshView();
        if (refView != null) {
            refView.setOnRefreshListener(this);
        }

        bindClickListeners(view);

        if (CoreConfig.moreGameEnabled) {
            addMoreGameButton(view);
        }
        onViewReady(context, view, getExtraStyle());
    }

    protected void onViewReady(Context context, View view, int style) {

    }

    /**
     * AdapterView ids whose adapters onDestroy releases and detaches; null means none.
     */
    public int[] adapterViewIds() {
        return null;
    }

    /**
     * 传给onViewReady的样式，默认为0
     */
    protected int getExtraStyle() {

        return 0;

    }

    /**
     * 重载createRootView，根据是否具有Header来添加相应的View
     */
    @Override
    protected View createRootView(Context context) {
        View header = createHeaderView(context);
        View content = null;

        if (header != null) {
            // replaceHeaderView and getHeaderView find the header by this id.
            header.setId(1000);
            LinearLayout body = new LinearLayout(context);
            body.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            body.setOrientation(LinearLayout.VERTICAL);
            body.addView(header);
            body.addView(createBodyView(context));
            content = body;
        } else {
            content = createBodyView(context);
        }

        // 创建View的时候 判断是否需要添加更多游戏
        if (CoreConfig.moreGameEnabled && getMoreGameInfo() != null) {
            // With a FrameLayout wrapper the header-and-body layout becomes child 0, which
            // replaceHeaderView relies on.
            FrameLayout layout = new FrameLayout(context);
            layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            layout.addView(content);
            content = layout;
        }

        content.setId(2000);

        return content;

    }

    /**
     * add more_game button to layout
     */
    protected void addMoreGameButton(View dstView) {
        // dstView must be a ViewGroup. The button is added with id 3000; a tap logs an analytics
        // event and pushes an ItemListController.
        if (CoreConfig.moreGameEnabled && getMoreGameInfo() != null) {
            ViewGroup parent = (ViewGroup) dstView;
            View more_game = ((Activity) getContext())
                    .getLayoutInflater().inflate(LayoutIds.moreGameButton, parent, false);
            more_game.setId(3000);
            parent.addView(more_game);

            // 点击事件
            more_game.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Context c = getContext();
                    Analytics.logEvent(c, "elmetia_community_more_game_click", null);
                    ItemListController ctrl = new ItemListController(c, null);
                    pushControllerInVertical(c, ctrl);
                }
            });
            more_game.setOnTouchListener(new TouchListener());

        }
    }

    protected synchronized void allowNotification(String notificationName) {

        // Empty names are ignored and a name already in the list is not added twice.
        if (TextUtils.isEmpty(notificationName)) {
            return;
        }

        if (allowedNotificationNames == null) {
            allowedNotificationNames = new ArrayList<String>();
        }

        if (!allowedNotificationNames.contains(notificationName)) {
            allowedNotificationNames.add(notificationName);
        }
    }

    /**
     * get PullRefreshView
     */
    protected PullRefreshView getPullRefreshView() {
        // Requires the view to exist; returns null when the layout has no pull-refresh view.
        return (PullRefreshView) getView().findViewById(ResourceIds.pullRefreshView);
    };

    /**
     * 返回上一页
     */
    public void backInHorizontal(Context context) {
        // Both back methods close without animations, so they behave the same.
        close(context, null, null);
    }

    /**
     * 返回上一页
     */
    public void backInVertical(Context context) {
        close(context, null, null);
    }

    /**
     * 返回到指定的上一页
     */
    public void backToController(ViewController ctrl) {
        // A null target is ignored; otherwise the navigation manager goes back to that page.
        if (ctrl != null) {
            ControllerContainer manager = getNavigationManager();
            manager.backTo(getContext(), ctrl);
        }
    }

    /**
     * 判断是否包含更多游戏
     */
    protected Hashtable<String, Object> getMoreGameInfo() {
        return null;
    }

    /**
     * 关闭当前页面
     */
    public void close(Context context, Animation animIn, Animation animOut) {
        // The top page is popped with the given animations, any other page is removed from the
        // stack, and without a manager nothing happens.
        ControllerContainer manager = getManager();
        if (manager != null) {
            if (manager.getTopController() == this) {
                manager.pop(context, animIn, animOut);
            } else {
                manager.remove(context, this);
            }
        }
    }

    /**
     * get Intent
     */
    public Intent getIntent() {
        return intent;
    }

    public boolean handleMessage(Message msg) {
        return false;
    }

    /**
     * 处理所有的Notification(覆盖此方法) <br/>
     * 调用源：onResume，Notifiy
     */
    protected void handleNotification(KTNotification notification) {
    }

    /**
     * 隐藏loading的View
     */
    public void hideLoading() {
        // Hides the shared panel only if this page showed it, then clears the flag.
        if (loading) {
            PanelManager.hideLoading();
            loading = false;
        }
    }

    public void hideSoftInput() {

        ObserverRegistry.hideSoftInput(getView());
    }

    /**
     * 更新HeaderView,如果HeaderView需要动态控制标题、按钮的时候调用此方法：
     * <p>
     * 移除旧的HeaderView，重新创建一个新的HeaderView，并将新的HeaderView的ID设置为1000<br/>
     */
    protected void replaceHeaderView() {
        // Does nothing when no header exists. The new header goes back at index 0 with id 1000; if
        // createHeaderView returns null, the page is left without a header.
        View oldHeaderView = getView().findViewById(1000);
        if (oldHeaderView != null) {
            View rootView = getView();
            ViewGroup oldViewGrp = (ViewGroup) rootView;

            if (rootView instanceof FrameLayout) {
                oldViewGrp = (ViewGroup) oldViewGrp.getChildAt(0);
            }

            oldViewGrp.removeView(oldHeaderView);
            View newHeaderView = createHeaderView(getContext());
            if (newHeaderView != null) {
                newHeaderView.setId(1000);
                oldViewGrp.addView(newHeaderView, 0);
            }
        }
    }

    protected View getHeaderView() {
        return getView().findViewById(1000);
    }

    protected Context getContext() {
        return context;
    }
    
    protected Handler getHandler(){
        if(handler==null){
            // Created lazily on the main looper with this as callback, so messages reach
            // handleMessage, which returns false by default.
            handler = new Handler(Looper.getMainLooper(), this);
        }
        return handler;
    }

    protected void onAllNotificationHandled() {
    }

    /**
     * 处理返回事件，默认返回上一页
     */
    @Override
    public void onBackPressed(Context context) {
        super.onBackPressed(context);
        backInHorizontal(context);
    }

    @Override
    public void onDestroy(Context context) {

        // The observer is removed first so no new notifications arrive during teardown.
        // super.onDestroy runs last because the steps before it still use getView.
        NotificationCenter.removeObserver(BaseController.this);

        hideLoading();
        hideSoftInput();

        // pullRefreshView
        PullRefreshView pullRefreshView = getPullRefreshView();
        if (pullRefreshView != null) {
            pullRefreshView.setOnRefreshListener(null);
        }

        // 将每个控件的监听置空
        int[] ids = viewsHasClickEvent();
        if (ids != null) {
            int length = ids.length;
            for (int i = 0; i < length; i++) {
                int id = ids[i];
                View view = getView().findViewById(id);
                if (view != null) {
                    view.setOnClickListener(null);
                    view.setOnTouchListener(null);
                }
            }
        }
        ids = null;

        clearButtonListeners();
        // moreGame
        if (CoreConfig.moreGameEnabled && getMoreGameInfo() != null) {

            View moreGameView = getView().findViewById(3000);
            if (moreGameView != null) {
                moreGameView.setOnClickListener(null);
            }
        }

        // items
        ids = adapterViewIds();
        if (ids != null) {
            int length = ids.length;
            for (int i = 0; i < length; i++) {
                int id = ids[i];
                // Each id from adapterViewIds must refer to an AdapterView, or this cast throws
                // ClassCastException.
                AdapterView v = (AdapterView) getView().findViewById(id);
                if (v != null) {
                    ItemAdapter adapter = ItemAdapter.from(v);
                    if (adapter != null) {
                        adapter.release();
                    }
                    v.setAdapter(null);
                }
            }
        }

        if (pendingNotifications != null) {
            synchronized (pendingNotifications) {
                pendingNotifications.clear();
            }
            pendingNotifications = null;
        }

        // Every tracked request is cancelled, so callbacks do not reach a destroyed page; the list
        // itself is kept. This object is locked, as addRequestTag locks it.
        if (requestTags != null) {
            synchronized (this) {
                for (Integer integer : requestTags) {
                    int tag = integer.intValue();
                    HttpClient.cancelRequest(tag);

                    if (KTLog.isLogOn()) {
                        KTLog.v(
                                getClass().getSimpleName(),
                                "KTNet-CancelFromController(tag=" + tag + ",thread="
                                        + Thread.currentThread().getName() + ")");
                    }
                }
            }
        }

        super.onDestroy(context);

    }

    @Override
    public void onPause(Context context) {
        hideSoftInput();
        super.onPause(context);
    }

    public void onRefresh() {
    }

    @Override
    public void onResume(Context context) {

        // After resuming, the user action notification is posted and the notifications queued
        // while paused are replayed.
        super.onResume(context);
        ChannelConfig.setContextState(1);

        NotificationCenter.post("com.elmetia.user.action");
        dispatchPendingNotifications();

    }

    protected void cancelLastRequest() {
        // Example: with tags [5, 9], tag 9 is removed and cancelled and [5] remains; with no tags
        // nothing happens.
        if (requestTags != null && requestTags.size() > 0) {
            int tag = requestTags.get(requestTags.size() - 1);
            requestTags.remove(requestTags.size() - 1);

            HttpClient.cancelRequest(tag);

            if (KTLog.isLogOn()) {
                KTLog.v(getClass().getSimpleName(),
                        "KTNet-CancelFromController(tag=" + tag + ",thread="
                                + Thread.currentThread().getName() + ")");
            }
        }
    }

    public void pushController(ViewController ctrl) {
        // The three push methods make the same call with no animations; this one uses the stored
        // context.
        if(canPushController(ctrl)){
            ControllerContainer m = getNavigationManager();
            m.push(getContext(), ctrl, null, null);
        }
    }

    public void pushControllerInHorizontal(Context context, ViewController ctrl) {
        if(canPushController(ctrl)){
            ControllerContainer m = getNavigationManager();
            m.push(context, ctrl, null, null);
        }
    }

    public void pushControllerInVertical(Context context, ViewController ctrl) {
        if(canPushController(ctrl)){
            ControllerContainer m = getNavigationManager();
            m.push(context, ctrl, null, null);
        }
    }

    public void setNavigationContentManager(ControllerContainer manager) {
        navigationManager = manager;
    }

    /**
     * 显示可取消的等待界面，取消时撤销最近的请求
     */
    public void showCancelLoading() {
        // The callback goes to the loading window, which shows the failed view with retry after
        // its timeout.
        loading = true;
        PanelManager.showLoadingWithCallback(new DialogCallback() {

            @Override
            public void onCancel() {
                cancelLastRequest();

            }
        });

    }

    public void showLoading() {
        // Sets the flag so that hideLoading, including the call in onDestroy, hides the panel.
        loading = true;
        PanelManager.showLoading();
    }

    /**
     * 需要绑定点击事件的控件Id，onDestroy时解除绑定，没有则返回null
     */
    protected abstract int[] viewsHasClickEvent();

    public void update(java.util.Observable observable, Object data) {

        // Dispatch the notification immediately if the controller is active.
        // Otherwise, save it into pending list.
        if (!isDestroyed() && data != null && data instanceof KTNotification) {
            KTNotification notification = (KTNotification) data;
            boolean pending = isPaused();

            if (pending && allowedNotificationNames != null) {
                synchronized (allowedNotificationNames) {
                    if (allowedNotificationNames.contains(notification.name)) {
                        pending = false;
                    }
                }
            }

            if (pending) {
                if (pendingNotifications == null) {
                    pendingNotifications = new ArrayList<KTNotification>();
                }

                synchronized (pendingNotifications) {
                    pendingNotifications.add(notification);
                }
            } else {
                handleNotification(notification);
                if (pendingNotifications == null || pendingNotifications.isEmpty()) {
                    onAllNotificationHandled();
                }
            }
        }
    }

}
