/*
 * Builds the hot page, a controller with three galleries: a topic carousel with a page indicator,
 * an image strip, and a bottom strip that games and active users share. onViewCreated wires the
 * views and listeners, then requests the main page content. The request callback copies the
 * response into the field lists and posts a handler message, either at once or after an active
 * users request when no games came back, and handleMessage then rebuilds every gallery from those
 * lists. Community topic and reply notifications rerun the load, and message status notifications
 * toggle the new message hint.
 */
package com.elmetia.hotpage;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.TextView;

import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.util.KTLog;
import com.elmetia.analytics.Analytics;
import com.elmetia.chatview.GameListItem;
import com.elmetia.chatview.ImageItem;
import com.elmetia.chatview.TopicItem;
import com.elmetia.chatview.UserItem;
import com.elmetia.community.topic.TopicDetailPage;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.ExperimentUtil;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.api.GameApi;
import com.elmetia.core.panel.ActionListener;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.u.pagination.TopicAndGameList;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.msgbox.MsgBoxListPage;
import com.elmetia.open.KTError;
import com.elmetia.open.KryptaniumFeatureManager;
import com.elmetia.profile.UserProfileController;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.ToastUtil;
import com.elmetia.user.BaseEntry;
import com.elmetia.user.Config;
import com.elmetia.user.ContactsResponse;
import com.elmetia.user.GameItem;
import com.elmetia.user.TopicDetail;
import com.elmetia.user.UserModel;
import com.elmetia.widget.HorizontalListView;
import com.elmetia.widget.PageIndicator;
import com.elmetia.widget.YoGallery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * The page is the ActionListener for the topic and image items it creates, so actions from those
 * items arrive in onAction.
 */
public class YpHotPage extends BaseController implements ActionListener
{
    private String sourceId = "0";
    /**
     * Holds at most five topics, filled by the main page callback and read by setGalleries;
     * onDestroy sets it to null.
     */
    private ArrayList<TopicDetail> topTopics = new ArrayList<>();
    private ItemAdapter topicAdapter;
    private ArrayList<TopicDetail> imageList = new ArrayList<>();
    private ItemAdapter imageAdapter;
    private ArrayList<GameItem> gameList = new ArrayList<>();
    private ItemAdapter gameAdapter;
    /**
     * Filled only by loadActiveUsers, and cleared by the main page callback whenever the response
     * has games.
     */
    private ArrayList<BaseEntry> userList = new ArrayList<>();
    private ItemAdapter userAdapter;
    /**
     * Each listener is created once and then reused, so repeated gallery rebuilds bind the same
     * instances again.
     */
    private OnItemClickListener topicClickListener, imageClickListener, gameClickListener, userClickListener;
    private KTNetRequestListener topicsListener;
    private View rootView;
    private int loadId;
    private boolean imageGalleryLoaded, gamesLoaded, usersLoaded;
    /**
     * Cached by initViews; setGamesGallery and setUserGallery write the bottom strip title into
     * it.
     */
    private TextView titleView;

    public YpHotPage(Context context)
    {
        super(context);
        pageSize = 5;
        // The four community topic and reply events trigger a reload, and the message status event
        // toggles the hint; handleNotification handles both.
        NotificationCenter.addObserver(this, "elmetia.notification.community.createdreply");
        NotificationCenter.addObserver(this, "elmetia.notification.community.deletedreply");
        NotificationCenter.addObserver(this, "elmetia.notification.community.createdtopic");
        NotificationCenter.addObserver(this, "elmetia.notification.community.deletedtopic");
        NotificationCenter.addObserver(this, "com.elmetia.newmsgstatus.changed");
    }

    /**
     * Sets the topic gallery scale factor, shows the loading state and
     * starts the first load. It must run after the listeners are bound, because the load can fill
     * the topic gallery at once.
     */
    private void startFirstLoad(View v)
    {
        YoGallery topicGallery = (YoGallery) v.findViewById(ResourceIds.topicGallery);
        topicGallery.setScaleFactor(-1.f);

        // hideLoading in the topics callback clears this state after success and after failure
        // alike, unless the page has been destroyed by then.
        showLoading();
        loadHotPage(AppContext.getContext());
    }

    /**
     * Rebuilds the topic carousel with one TopicItem per topic, using this page as the item action
     * listener, and gives the indicator one page per topic; null data yields an empty carousel
     * with zero indicator pages. The first call creates the adapter, later calls reuse it with its
     * items replaced, and the selection always returns to the first topic.
     */
    private void setTopicGallery(ArrayList<TopicDetail> data)
    {
        final Context mContext = getContext();
        ArrayList<ListItem> list = new ArrayList<>();
        list.clear();
        int datalistSize = data == null ? 0 : data.size();
        PageIndicator indicator = (PageIndicator) getView().findViewById(ResourceIds.pageIndicator);
        indicator.setPageCount(datalistSize);
        indicator.setIndicatorSpacing(mContext.getResources().getDimensionPixelSize(DimenIds.indicatorSpacing));
        for (int i = 0; i < datalistSize; i++)
        {
            TopicItem topicItem = new TopicItem(data.get(i), this);
            list.add(topicItem);
        }
        YoGallery gallery = (YoGallery) getView().findViewById(ResourceIds.topicGallery);
        if (topicAdapter == null)
        {
            topicAdapter = new ItemAdapter(mContext, gallery, list);
            gallery.setAdapter(topicAdapter);
        }
        else
        {
            topicAdapter.clearItems();
            topicAdapter.addItems(list);
        }
        gallery.setSelection(0);
        topicAdapter.notifyDataSetChanged();
        topicAdapter.refresh();
        KTLog.d("YpHotPage", "setTopicGallery" + " size=" + list.size());
    }

    /**
     * Works like setTopicGallery for the image strip, except that each ImageItem also receives the
     * gallery view and there is no page indicator.
     */
    private void setImageGallery(final ArrayList<TopicDetail> imageList)
    {
        HorizontalListView imageGallery = (HorizontalListView) getView().findViewById(ResourceIds.imageGallery);
        final Context mContext = getContext();
        if (!imageGalleryLoaded)
        {
            imageGalleryLoaded = true;
        }
        ArrayList<ListItem> list = new ArrayList<>();
        list.clear();
        int datalistSize = imageList == null ? 0 : imageList.size();
        for (int i = 0; i < datalistSize; i++)
        {
            ImageItem topicItem = new ImageItem(imageList.get(i), this, imageGallery);
            list.add(topicItem);
        }
        if (imageAdapter == null)
        {
            imageAdapter = new ItemAdapter(mContext, imageGallery, list);
            imageGallery.setAdapter(imageAdapter);
        }
        else
        {
            imageAdapter.clearItems();
            imageAdapter.addItems(list);
        }
        imageGallery.setSelection(0);
        imageAdapter.notifyDataSetChanged();
        imageAdapter.refresh();
        KTLog.d("YpHotPage", "setImageGallery" + " size=" + list.size());
    }

    /**
     * Binds the lazily created game listener to the bottom gallery. At click time the listener
     * looks up the tapped position in gameAdapter, so it follows the adapter that each
     * setGamesGallery call replaces.
     */
    private void setGameClickListener(View v)
    {
        if (gameClickListener == null)
            gameClickListener = new OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
                {
                    GameListItem gameItem = (GameListItem) YpHotPage.this.gameAdapter.getItem(arg2);
                    if (gameItem != null)
                    {
                        GameItem gItem = (GameItem) gameItem.getData();
                        if (gItem != null)
                        {
                            String openUrl = gItem.getOpenUrl();
                            // A game without an open URL ignores the tap, and the analytics event
                            // is logged only for taps that open a URL.
                            if (openUrl != null)
                            {
                                Analytics.logEvent(getContext(), "elmetia_cross_promotion_main", null);
                                ToastUtil.openUrl(openUrl);
                            }
                        }
                    }
                }
            };
        HorizontalListView gameGallery = (HorizontalListView) v.findViewById(ResourceIds.bottomGallery);

        gameGallery.setOnItemClickListener(gameClickListener);
    }

    /**
     * Gives the bottom gallery a new game adapter and title. titleView is assigned in
     * initViews, so this must not run before onViewCreated.
     */
    private void setGamesGallery(final ArrayList<GameItem> gameList)
    {
        final Context mContext = getContext();

        if (!gamesLoaded)
        {
            gamesLoaded = true;
        }
        ArrayList<ListItem> list = new ArrayList<>();

        int datalistSize = gameList == null ? 0 : gameList.size();
        for (int i = 0; i < datalistSize; i++)
        {
            GameItem item = gameList.get(i);
            GameListItem topicItem = new GameListItem(item);
            list.add(topicItem);
        }
        HorizontalListView galleryView = (HorizontalListView) getView().findViewById(ResourceIds.bottomGallery);
        // Unlike the topic and image galleries, this builds a new adapter on every call.
        gameAdapter = new ItemAdapter(mContext, galleryView, list);
        galleryView.setAdapter(gameAdapter);
        galleryView.setSelection(0);
        titleView.setText(StringIds.gamesTitle);

        // The user strip shares this view and may have replaced the click listener, so the game
        // listener is bound again here.
        setGameClickListener(rootView);
        gameAdapter.notifyDataSetChanged();
        gameAdapter.refresh();
        KTLog.d("YpHotPage", "setGamesGallery" + " size=" + gameList.size());
    }

    /**
     * Binds to the same bottom gallery as setGameClickListener, so whichever of the two ran last
     * owns the click listener. A tap opens the user's profile controller, passing the model under
     * the key model.
     */
    private void setUserClickListener(View v)
    {
        if (userClickListener == null)
            userClickListener = new OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
                {
                    UserItem userItem = (UserItem) YpHotPage.this.userAdapter.getItem(arg2);
                    if (userItem != null)
                    {
                        UserModel model = (UserModel) userItem.getData();
                        if (model != null)
                        {
                            HashMap<String, Object> extras = new HashMap<String, Object>();
                            Analytics.logEvent(getContext(), "elmetia_cross_active_users_main", null);
                            extras.put("model", model);

                            UserProfileController controller = new UserProfileController(getContext(), null, extras);
                            pushControllerInHorizontal(getContext(), controller);
                        }
                    }
                }
            };
        HorizontalListView userGallery = (HorizontalListView) v.findViewById(ResourceIds.bottomGallery);

        userGallery.setOnItemClickListener(userClickListener);
    }

    /**
     * Replaces the bottom strip with active users, casting every entry to UserModel, and switches
     * the title. setGalleries calls this after setGamesGallery, so when both lists hold data the
     * users win; that is why the games callback clears userList.
     */
    private void setUserGallery(final ArrayList<BaseEntry> userList)
    {
        final Context mContext = getContext();

        if (!usersLoaded)
        {
            usersLoaded = true;
        }
        ArrayList<ListItem> list = new ArrayList<>();

        int datalistSize = userList == null ? 0 : userList.size();
        for (int i = 0; i < datalistSize; i++)
        {
            UserModel item = (UserModel) userList.get(i);
            UserItem topicItem = new UserItem(item);
            list.add(topicItem);
        }
        HorizontalListView galleryView = (HorizontalListView) getView().findViewById(ResourceIds.bottomGallery);
        userAdapter = new ItemAdapter(mContext, galleryView, list);
        galleryView.setAdapter(userAdapter);
        galleryView.setSelection(0);
        titleView.setText(StringIds.activeUsersTitle);

        setUserClickListener(rootView);
        userAdapter.notifyDataSetChanged();
        userAdapter.refresh();
        KTLog.d("YpHotPage", "setUserGallery" + " size=" + userList.size());
    }


    /**
     * Tapping a topic pushes a TopicDetailPage with the item's data as model. Selecting a topic
     * moves the page indicator.
     */
    private void setTopicClickListener(View v)
    {
        YoGallery topicGallery = (YoGallery) v.findViewById(ResourceIds.topicGallery);
        if (topicClickListener == null)
            topicClickListener = new OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
                {
                    HashMap<String, Object> extras = new HashMap<>();
                    ListItem item = (ListItem) YpHotPage.this.topicAdapter.getItem(arg2);
                    extras.put("model", item.getData());

                    TopicDetailPage topicDetailPage = new TopicDetailPage(getContext(), null, extras);
                    pushControllerInHorizontal(getContext(), topicDetailPage);
                }
            };

        topicGallery.setOnItemClickListener(topicClickListener);

        // The anonymous listener below can only capture effectively final locals, so the selected
        // position is kept in a mutable holder.
        class SelectionHolder
        {
            public int index = 0;
        }
        final SelectionHolder selection = new SelectionHolder();
        topicGallery.setOnItemSelectedListener(new OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
            {
                selection.index = arg2;
                // the indicator only covers the first five topics
                if (arg2 >= 0 && arg2 < 5)
                {
                    PageIndicator indicator = (PageIndicator) getView().findViewById(ResourceIds.pageIndicator);
                    indicator.setCurrentPage(arg2);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });
    }

    /**
     * Caches titleView, shows the message box button and the content panel, and sets the new
     * message hint from the stored status before any notification arrives. On tablets it enlarges
     * the top container, if the layout has one, and the image strip to tablet dimensions.
     */
    private void initViews()
    {
        final View view = getView();
        PageIndicator indicator = (PageIndicator) view.findViewById(ResourceIds.pageIndicator);
        indicator.setSelectedIndicator(DrawableIds.indicatorSelected);
        indicator.setNormalIndicator(DrawableIds.indicatorNormal);

        HorizontalListView gameGallery = (HorizontalListView) view.findViewById(ResourceIds.bottomGallery);

        titleView = (TextView) view.findViewById(ResourceIds.bottomTitle);
        View msgBoxButton = view.findViewById(ResourceIds.msgBoxButton);
        msgBoxButton.setVisibility(View.VISIBLE);
        view.findViewById(ResourceIds.contentPanel).setVisibility(View.VISIBLE);
        getView().findViewById(ResourceIds.newMessageHint).setVisibility(
                ExperimentUtil.hasNewStatus(1) ? View.VISIBLE : View.GONE);

        Context context = AppContext.getContext();
        if (ToastUtil.isTablet(context))
        {
            Resources res = context.getResources();
            View topContainer = view.findViewById(ResourceIds.topContainer);
            // The top container is looked up with a null check, while the image gallery below is
            // used without one.
            if (topContainer != null)
            {
                ViewGroup.LayoutParams lp = topContainer.getLayoutParams();
                lp.height = res.getDimensionPixelSize(DimenIds.topContainerHeight);
                topContainer.setLayoutParams(lp);
            }

            HorizontalListView imageGallery = (HorizontalListView) view.findViewById(ResourceIds.imageGallery);
            ViewGroup.LayoutParams lp_gallery = imageGallery.getLayoutParams();
            lp_gallery.height = res.getDimensionPixelSize(DimenIds.imageGalleryHeight);
            imageGallery.setLayoutParams(lp_gallery);
        }
    }

    /**
     * Rebuilds all galleries from the field lists; the null checks cover lists that onDestroy has
     * cleared. The games strip is rebuilt even when empty, while the users strip is rebuilt only
     * when it has entries and only after the games, so users take over an empty games strip.
     */
    private void setGalleries()
    {
        if (topTopics != null)
        {
            setTopicGallery(topTopics);
        }
        if (imageList != null)
        {
            setImageGallery(imageList);
        }
        if (gameList != null)
        {
            setGamesGallery(gameList);
        }
        if (userList != null && userList.size() > 0)
        {
            setUserGallery(userList);
        }
    }

    @Override
    protected int getLayoutId()
    {
        return LayoutIds.hotPage;
    }

    /**
     * The order matters here. initViews caches titleView and the listeners are
     * bound first, and only then does startFirstLoad start the load that depends on them.
     */
    @Override
    protected void onViewCreated(final Context context, View view)
    {
        super.onViewCreated(context, view);
        // setGamesGallery and setUserGallery pass rootView when they bind their click listeners
        // again.
        rootView = view;

        initViews();
        setTopicClickListener(view);

        setImageClickListener();
        startFirstLoad(view);
    }

    private final int pageSize;

    /**
     * Follows the topic click path but reads the tapped item from imageAdapter by position.
     */
    private void setImageClickListener()
    {
        if (imageClickListener == null)
            imageClickListener = new OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
                {
                    HashMap<String, Object> extras = new HashMap<>();

                    ListItem item = (ListItem) YpHotPage.this.imageAdapter.getItem(arg2);
                    extras.put("model", item.getData());

                    TopicDetailPage topicDetailPage = new TopicDetailPage(getContext(), null, extras);
                    pushControllerInHorizontal(getContext(), topicDetailPage);
                }
            };
        HorizontalListView imageGallery = (HorizontalListView) getView().findViewById(ResourceIds.imageGallery);

        imageGallery.setOnItemClickListener(imageClickListener);
    }

    /**
     * Reports the three gallery ids to the base controller.
     */
    @Override
    public int[] adapterViewIds()
    {
        return new int[]{ResourceIds.topicGallery, ResourceIds.imageGallery, ResourceIds.bottomGallery};
    }

    /**
     * Returns null unless CoreConfig.enabled is set and Config.isFeatureEnabled(0) is true; in
     * that case it returns a table that tags analytics as mainpage.
     */
    @Override
    protected Hashtable<String, Object> getMoreGameInfo()
    {
        if (!CoreConfig.enabled)
        {
            return null;
        }
        if (Config.isFeatureEnabled(0))
        {
            Hashtable<String, Object> hashInfo = new Hashtable<String, Object>();
            hashInfo.put("analytics", "mainpage");
            return hashInfo;
        }
        return null;
    }

    /**
     * Requests the hot page; the listener fills the galleries with the server data.
     */
    private void loadHotPage(Context c)
    {
        // Each call builds a fresh listener, which replaces topicsListener, and the request's
        // return value is stored in loadId.
        loadId = GameApi.getMainPageContent(createTopicsListener());
    }

    /**
     * On failure the callback shows the KTError description as a toast and leaves every list and
     * gallery as it was.
     */
    private KTNetRequestListener createTopicsListener()
    {
        topicsListener = new KTNetRequestListener()
        {

            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object error)
            {
                // Stops once the page is destroyed, because onDestroy sets to null the lists this
                // callback fills.
                if (isDestroyed())
                {
                    return;
                }
                hideLoading();
                if (success)
                {
                    TopicAndGameList response = (TopicAndGameList) data;
                    if (response != null)
                    {
                        if (topTopics != null)
                            topTopics.clear();
                        // keep at most five top topics
                        int size = 0;
                        // With seven topics in the response, topics 0 to 4 are added and the loop
                        // breaks when size reaches 5.
                        for (TopicDetail tp : response.getTopics())
                        {
                            if (size > 4)
                                break;
                            topTopics.add(tp);
                            size++;

                        }
                        if (imageList != null)
                            imageList.clear();
                        List<TopicDetail> images = response.getTopicImages();
                        // Unlike the topics, every image in the response is kept.
                        imageList.addAll(images);
                        if (gameList != null)
                            gameList.clear();
                        if (response.getGames().size() > 0)
                        {
                            gameList.addAll(response.getGames());
                            // The games take the bottom strip, so users listed by an earlier load
                            // are dropped.
                            userList.clear();
                            // The gallery rebuild goes through the handler, so setGalleries runs
                            // in handleMessage and not inside this callback.
                            Handler handler = getHandler();
                            Message msg = handler.obtainMessage();
                            handler.sendMessage(msg);
                        }
                        else
                        {
                            // no games to show, load users for the bottom gallery instead
                            loadActiveUsers();
                        }
                    }
                }
                else
                {
                    KTError err = (KTError) error;
                    ToastUtil.showToast(err.description);
                }
            }
        };
        return topicsListener;
    }

    /**
     * Requests up to 10 active users. It posts a refresh message even when
     * the request fails, and in that case the user list is left unchanged.
     */
    protected void loadActiveUsers()
    {
        addRequestTag(FriendApi.fetchLivelyUsers(10, new KTNetRequestListener()
        {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object error)
            {
                if (isDestroyed())
                {
                    return;
                }

                if (success)
                {
                    ContactsResponse response = (ContactsResponse) data;
                    if (response != null)
                    {
                        if (userList != null)
                            userList.clear();
                        // A null response leaves userList unchanged, but the refresh below is
                        // still posted.
                        userList.addAll(response.getItems());
                    }
                }
                Handler handler = getHandler();
                Message msg = handler.obtainMessage();
                handler.sendMessage(msg);
            }
        }));
    }

    protected boolean hasPendingUpdate;

    /**
     * Every message rebuilds all galleries, whatever its content, and returning true marks it as
     * handled.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        if (hasPendingUpdate)
        {

        }
        setGalleries();
        return true;
    }

    /**
     * Any topic or reply creation or deletion reloads the page content without showing the loading
     * state again. A type 1 message status shows the hint only when its count is positive, which
     * matches the type that initViews reads from ExperimentUtil.
     */
    @Override
    protected void handleNotification(KTNotification notification)
    {

        if (notification.matches("elmetia.notification.community.deletedtopic") || notification.matches("elmetia.notification.community.createdtopic")
                || notification.matches("elmetia.notification.community.deletedreply") || notification.matches("elmetia.notification.community.createdreply"))
        {
            loadHotPage(getContext());
        }
        else if (notification.matches("com.elmetia.newmsgstatus.changed") && notification.type == 1)
        {
            getView().findViewById(ResourceIds.newMessageHint).setVisibility(notification.count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Tags 1001 and 2001 both push the page for the item's value; any other tag is ignored.
     */
    @Override
    public void onAction(ListItem item, int tag, Object value)
    {
        switch (tag)
        {
            case 2001:
            case 1001:
            {
                PageUtils.pushModelPage(this, value);
                break;
            }
        }
    }

    /**
     * Opens the message box with a vertical push, whereas topic and profile pages are pushed
     * horizontally.
     */
    @Override
    public void onClick(View v)
    {
        if (v.getId() == ResourceIds.msgBoxButton)
        {
            MsgBoxListPage page = new MsgBoxListPage(getContext(), null);
            Context context = getContext();
            pushControllerInVertical(context, page);
        }
    }

    /**
     * Returns the message box button id only when feature 8192L is present; otherwise it returns
     * null and not an empty array.
     */
    @Override
    public int[] viewsHasClickEvent()
    {
        ArrayList<Integer> ids = new ArrayList<>();
        if (KryptaniumFeatureManager.hasFeature(8192L))
        {
            ids.add(ResourceIds.msgBoxButton);
        }
        int[] result = null;
        if (!ids.isEmpty())
        {
            int size = ids.size();
            result = new int[size];
            for (int i = 0; i < size; i++)
            {
                result[i] = ids.get(i);
            }
        }
        return result;
    }

    @Override
    public void onResume(Context context)
    {
        super.onResume(context);
        // Calling equals on the literal keeps a missing action extra from throwing. The message
        // box is pushed unless PanelManager reports that action as already handled.
        if ("action-open-msgbox".equals(PanelManager.getIntent().getStringExtra("action")))
        {
            if (!PanelManager.isActionHandled("action-open-msgbox"))
            {
                pushController(new MsgBoxListPage(context, null));
            }
        }
    }

    /**
     * Drops the lists, adapters and listeners before the base teardown. The request callbacks
     * check isDestroyed first, so they do not touch the nulled lists.
     */
    @Override
    public void onDestroy(Context context)
    {
        gameList = null;
        imageAdapter = null;
        imageClickListener = null;
        imageList = null;
        sourceId = null;
        gameAdapter = null;
        gameClickListener = null;
        topicAdapter = null;
        topicClickListener = null;
        topTopics = null;
        userAdapter = null;
        userClickListener = null;
        userList = null;
        super.onDestroy(context);
    }
}
