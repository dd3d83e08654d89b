/*
 * Builds and runs the floating community panel: a full-screen FrameLayout holding the inflated
 * panel layout, a ControllerContainer that hosts each tab's page, and a TabBar whose item ids pick
 * those pages. Its size and tab set follow CoreConfig flags and screen orientation; with community
 * off there is no tab bar, and the host shows the message box list. It watches NotificationCenter
 * topics to reload the profile avatar, react to token expiry and refresh badges, and a main-looper
 * Handler brings avatar bitmaps back from a worker thread. dismiss informs the listener and then
 * release unregisters, closes the host and drops the views.
 */
package com.elmetia.core.panel;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.plugin.KTPluginError;
import com.kryptanium.util.bitmap.BitmapUtil;
import com.elmetia.analytics.Analytics;
import com.elmetia.chat.ui.KTChatRouter;
import com.elmetia.community.topic.PublishHostPage;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.AppState;
import com.elmetia.core.ChannelConfig;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.ExperimentUtil;
import com.elmetia.friend.FriendSettings;
import com.elmetia.addfriends.FriendsPanelPage;
import com.elmetia.hotpage.YpHotPageDialog;
import com.elmetia.login.LoginManager;
import com.elmetia.msgbox.MsgBoxListPage;
import com.elmetia.msgbox.MsgBoxPageController;
import com.elmetia.open.KryptaniumFeatureManager;
import com.elmetia.profile.ProfileEntryPage;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.ToastUtil;
import com.elmetia.user.Config;
import com.elmetia.user.UserModel;
import com.elmetia.widget.ControllerContainer;
import com.elmetia.widget.TouchListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

// Tab ids: 1000 hot, 1001 topic, 1002 friends, 1003 profile, 1004 home, 1005 chat
public class TabPanel implements Handler.Callback, Observer
{

	private FrameLayout				rootView;

	private ControllerContainer		tabHost;

	private TabBar					tabs;

	/**
	 * Bound to the main looper with this panel as callback, so worker threads can post avatar
	 * results that are applied on the UI thread.
	 */
	private Handler					handler	= new Handler(Looper.getMainLooper(), this);

	/**
	 * Set by release; handleMessage checks it because tabs and views are null from then on.
	 */
	private boolean					destroyed;

	/**
	 * Time of the last back press on the root page; it starts at 0, so the first press always
	 * shows the exit hint.
	 */
	private long					lastBackTime;
	
	private PanelListener listener;
	
	TabPanel(Context context)
	{
		tabHost = new ControllerContainer(context);
		tabs=new TabBar();
		// These registrations last until release removes this observer from every topic.
		NotificationCenter.addObserver(this, "elmetia.notification.account.useravatarchanged");
		NotificationCenter.addObserver(this, "com.elmetia.notification.usertoken.expired");
		NotificationCenter.addObserver(this, "com.elmetia.notification.newmsgtip.switch.changed");
		if (CoreConfig.communityEnabled)
		{
			NotificationCenter.addObserver(this, "com.elmetia.newmsgstatus.changed");
		}
		// Runs last because it fills the tabHost and tabs created above.
		buildLayout(context);
	}
	

	private void updateAvatar(final Bitmap avatar)
	{
		if (!CoreConfig.communityEnabled)
		{
			return;
		}

		// A null avatar changes nothing. The circle crop, with a white border of width 2, runs on
		// a new thread, and the result comes back as MESSAGE_ID_AVATAR_LOADED with arg1 0, so
		// showAvatar uses the bitmap.
		if (avatar != null)
		{
			Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					Bitmap bmp = BitmapUtil.createCircleBitmapWithBorder(avatar, 2, Color.WHITE);
					handler.obtainMessage(MESSAGE_ID_AVATAR_LOADED, bmp).sendToTarget();
				}
			};
			thread.start();
		}
	}

	private static final int	MESSAGE_ID_AVATAR_LOADED	= 2;

	/**
	 * A non-zero avatarId is a drawable resource shown instead of the bitmap. The view is made
	 * square at 80% of the smaller tab icon side; for example, a 50 by 40 icon gives 32 by 32.
	 */
	private void showAvatar(ImageView avatarView, Bitmap avatar, int avatarId)
	{
		if (!CoreConfig.communityEnabled)
		{
			return;
		}

		Resources resources = AppContext.getContext().getResources();
		int width = resources.getDimensionPixelSize(DimenIds.tab_icon_width);
		int height = resources.getDimensionPixelSize(DimenIds.tab_icon_height);

		int min = (int) (Math.min(width, height) * 0.8f);

		// Existing layout params are edited in place and keep their other settings; only a view
		// without params gets new ones.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) avatarView.getLayoutParams();
		if (params == null)
		{
			params = new FrameLayout.LayoutParams(min, min);
		}
		else
		{
			params.width = min;
			params.height = min;
		}

		avatarView.setLayoutParams(params);
		avatarView.setScaleType(ImageView.ScaleType.FIT_XY);
		if (avatarId != 0)
		{
			avatarView.setImageResource(avatarId);
		}
		else
		{
			avatarView.setImageBitmap(avatar);
		}
	}

	private void buildLayout(final Context context)
	{
		Resources resources = context.getResources();

		rootView = new FrameLayout(context)
		{
			@Override
			public boolean onTouchEvent(MotionEvent event)
			{
				// The return value comes from ChannelConfig.consumeTouch, so that flag decides
				// whether a touch on the background counts as handled.
				super.onTouchEvent(event);
				return ChannelConfig.consumeTouch;
			}
		};
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		int width = resources.getDimensionPixelSize(DimenIds.panel_width);
		int height = resources.getDimensionPixelOffset(DimenIds.panel_height);

		int statusHeight = resources.getDimensionPixelSize(DimenIds.panel_status_size);
		boolean isPortrait = resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// The status strip is added along one axis: for example, height 400 with status 40 gives
		// 440 in portrait, while landscape adds 40 to the width instead. With community off, the
		// tab bar's size is then taken off the same axis, since no tab bar is built.
		if (isPortrait)
		{
			height += statusHeight;
		}
		else
		{
			width += statusHeight;
		}

		if (!CoreConfig.communityEnabled)
		{
			if (isPortrait)
			{
				height -= resources.getDimensionPixelSize(DimenIds.tab_bar_height);
			}
			else
			{
				width -= resources.getDimensionPixelSize(DimenIds.tab_bar_width);
			}
		}

		// The context must be an Activity, whose inflater builds the layout; a plain Context makes
		// this cast throw.
		Activity activity = (Activity) context;

		View container = activity.getLayoutInflater().inflate(LayoutIds.panel_main, null);

		if (!CoreConfig.communityEnabled)
		{
			View shadow = container.findViewById(ResourceIds.tab_bar_shadow);
			shadow.setVisibility(View.GONE);
		}

		container.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
		rootView.addView(container);

		ViewGroup tabhostWrapper = (ViewGroup) rootView.findViewById(ResourceIds.tabhost_wrapper);
		tabhostWrapper.addView(tabHost.getView());

		// On tablets the page area gets the popup dimensions from PageUtils instead of the
		// layout's own.
		if(ToastUtil.isTablet(context)){
			ViewGroup.LayoutParams params = tabhostWrapper.getLayoutParams();
			params.width=PageUtils.getPopupWidth();
			params.height=PageUtils.getPopupHeight();
			tabhostWrapper.setLayoutParams(params);
		}
		// These run after the container is attached, because each one looks up its views through
		// rootView.
		addTabs(context);
		updateErrorEntry(context);
		updateBetaBadge();
		rootView.findViewById(ResourceIds.panel_close).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				PanelManager.dismiss();
			}
		});
	}

	/**
	 * Each highlight follows an ExperimentUtil status flag: 1 for the hot or home item, 2 for the
	 * profile item 1003 when the topic tab is on, 4 for friends and 256 for chat. While logged
	 * out, the last three stay off.
	 */
	private void updateTabBadges()
	{
		if(!CoreConfig.communityEnabled){
			return;
		}
		if(CoreConfig.homeTabEnabled){
			TabItem item=tabs.findItem(1000);
			item.setHighlighted(ExperimentUtil.hasNewStatus(1));
		}else{
			TabItem item=tabs.findItem(1004);
			item.setHighlighted(ExperimentUtil.hasNewStatus(1));
		}
		if (CoreConfig.topicTabEnabled)
		{
			TabItem item = tabs.findItem(1003);
			if (LoginManager.isLoggedIn())
			{
				item.setHighlighted(ExperimentUtil.hasNewStatus(2));
			}
			else
			{
				item.setHighlighted(false);
			}
		}
	
		if (CoreConfig.friendTabEnabled)
		{
			TabItem item = tabs.findItem(1002);
			if (LoginManager.isLoggedIn())
			{
				item.setHighlighted(ExperimentUtil.hasNewStatus(4));
			}
			else
			{
				item.setHighlighted(false);
			}
		}
		
		if(CoreConfig.chatTabEnabled){

			TabItem item = tabs.findItem(1005);

			if (item != null)
			{
				if (LoginManager.isLoggedIn())
				{
					item.setHighlighted(ExperimentUtil.hasNewStatus(256));
				}
				else
				{
					item.setHighlighted(false);
				}

			}
		}

	}

	/**
	 * Items are added in display order: hot or home first, then topic, chat, friends (when the
	 * friends or topic tab is on) and profile last, which is always added. Each onSelected only
	 * logs an analytics event, and the ids set here are what selectTab and findItem look for.
	 */
	private void addTabs(final Context context)
	{
		if (!CoreConfig.communityEnabled)
		{
			return;
		}
		ViewGroup tabsContainer = (ViewGroup) rootView.findViewById(ResourceIds.tabs_container);
		tabs.setContainer(tabsContainer);
		if(CoreConfig.homeTabEnabled){
			final YpHotPageDialog yomaoPage= new YpHotPageDialog(tabHost);
			TabItem item = new TabItem(DrawableIds.tab_hot, yomaoPage){
				@Override
				public void onSelected()
				{
				
					Analytics.logEvent(AppContext.getContext(), "elmetia_community_switchingtab_home",null);

				}
			};
			item.setItemId(1000);
			tabs.addItem(item);
		}else{
			MsgBoxPageController homePage= new MsgBoxPageController(tabHost);
			TabItem item = new TabItem(DrawableIds.tab_home,homePage){
				@Override
				public void onSelected()
				{
				
					Analytics.logEvent(AppContext.getContext(), "elmetia_community_switchingtab_home",null);

				}
			};
			item.setItemId(1004);
			tabs.addItem(item);
		}
		if(CoreConfig.topicTabEnabled){
			PublishHostPage topicPage= new PublishHostPage(tabHost);
			TabItem item = new TabItem(DrawableIds.tab_topic, topicPage) {
				@Override
				public void onSelected()
				{

					Analytics.logEvent(AppContext.getContext(), "elmetia_community_switchingtab_topic",null);

				}
			};
			item.setItemId(1001);
			tabs.addItem(item);
		}
		

		if(CoreConfig.chatTabEnabled){
			KTChatRouter chatPage = new KTChatRouter(tabHost);
			TabItem item = new TabItem(DrawableIds.tab_chat, chatPage) {

				@Override
				public void onSelected()
				{
					Analytics.logEvent(AppContext.getContext(), "elmetia_community_switchingtab_chat",null);
				}
			};
			item.setItemId(1005);
			tabs.addItem(item);
		}
		
		if (CoreConfig.friendTabEnabled||CoreConfig.topicTabEnabled)
		{
			FriendsPanelPage friendPage = new FriendsPanelPage(tabHost);
			TabItem item = new TabItem(DrawableIds.tab_friends, friendPage) {
				@Override
				public void onSelected()
				{
					Analytics.logEvent(AppContext.getContext(), "elmetia_community_switchingtab_friend",null);

				}
			};
			item.setItemId(1002);
			tabs.addItem(item);
		}
		
		ProfileEntryPage profile= new ProfileEntryPage(tabHost);
		TabItem item = new TabItem(DrawableIds.tab_profile, profile) {
			@Override
			public void onSelected()
			{

				Analytics.logEvent(AppContext.getContext(), "elmetia_community_switchingtab_profile",null);

			}
		};
		item.setItemId(1003);
		tabs.addItem(item);
		
		
		
		
		// Both look items up by id, so they run only after every item is added.
		loadUserAvatar();
		updateTabBadges();		
		tabs.layoutItems(context);
	}

	
	/**
	 * When logged in, a cached avatar bitmap is circle-cropped; if there is none and the user has
	 * no head URL, the default avatar is used instead, and with a head URL but no bitmap nothing
	 * changes here. When logged out, the plain profile drawable id is posted in arg1 with a null
	 * bitmap.
	 */
	private void loadUserAvatar()
	{
		if (!CoreConfig.communityEnabled)
		{
			return;
		}

		if (LoginManager.isLoggedIn())
		{
			UserModel user = LoginManager.getCurrentUser();
			Bitmap avatar = user.getAvatar();
			if (avatar != null)
			{
				updateAvatar(avatar);
			}
			else if (TextUtils.isEmpty(user.headUrl))
			{
				// The default avatar resource must be a bitmap image for this cast to succeed.
				BitmapDrawable d = (BitmapDrawable) AppContext.getContext().getResources()
						.getDrawable(DrawableIds.default_avatar);

				updateAvatar(d.getBitmap());
			}
		}
		else
		{
			handler.obtainMessage(MESSAGE_ID_AVATAR_LOADED, DrawableIds.tab_profile, 0).sendToTarget();
		}
	}

	private void updateErrorEntry(final Context context)
	{
		Hashtable<String, ArrayList<KTPluginError>> errors = AppContext
				.getPluginErrors();

		View entry = rootView.findViewById(ResourceIds.plugin_error_entry);
		// The entry shows only when AppContext holds plugin errors and feature 16384 is on. A tap
		// pushes a MessageView with the error text onto the page at the top of the tab host.
		if (!errors.isEmpty() && KryptaniumFeatureManager.hasFeature(16384L))
		{
			entry.setVisibility(View.VISIBLE);
			entry.setOnTouchListener(new TouchListener());
			entry.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					MessageView msgView = new MessageView(context, AppContext.getPluginErrorText(context), null);
					((BaseController) tabHost.getTopController()).pushControllerInHorizontal(context,msgView);
				}
			});
		}
		else
		{
			entry.setVisibility(View.GONE);
		}
	}

	private void release(Context context)
	{
		// destroyed is set before anything is nulled, and observers are removed next, so later
		// messages and notifications cannot reach the cleared fields.
		ChannelConfig.panelShowing=false;
		destroyed = true;
		NotificationCenter.removeObserver(this);
		listener=null;
		if (tabHost != null)
		{
			tabHost.close(context);
		}
		tabHost = null;

		if (tabs != null)
		{
			tabs.clearItems();
		}
		tabs = null;

		rootView = null;
	}

	public void updateBetaBadge()
	{
		// Needs rootView, so it must be called before release.
		View beta = rootView.findViewById(ResourceIds.beta_badge);
		beta.setVisibility(Config.betaStatus == 1 ? View.VISIBLE : View.GONE);
	}

	public void selectTab(int id)
	{
		// With community off there are no tab items, so whatever id is passed, the host gets a new
		// MsgBoxListPage.
		if (!CoreConfig.communityEnabled)
		{
			Context context = AppContext.getContext();
			MsgBoxListPage next = new MsgBoxListPage(context, null);
			tabHost.setController(context, next, null, null);
			return;
		}

		// With community on, a call after release does nothing, because tabs is null by then.
		if(tabs!=null){
			tabs.selectById(id);
		}
	}

	public void dismiss(Context context)
	{
		// The app is marked inactive only when a listener was set; the panel is released in either
		// case.
		if(listener!=null){
			listener.onWindowClosed(context);
			AppState.getInstance().setActive(false);
		}
		if (CoreConfig.friendTabEnabled)
		{
			FriendSettings.setShouldCheckFriends(true);
		}
		
		release(context);
	}

	/**
	 * attachContent receives the root view before the listener is stored.
	 */
	public void setListener(PanelListener listener){
		if(listener!=null){
			listener.attachContent(getView());
		}
		this.listener=listener;
		
	}

	public View getView()
	{
		return rootView;
	}

	public void onBackPressed(Context context)
	{
		// Pages pushed above the tab's root are popped first, and the exit logic applies only at
		// the root.
		if (tabHost.getControllerCount() > 1)
		{
			tabHost.back(context);
		}
		else
		{
			// Example: a press at time t shows the hint and records t; a press at t+2000 ms
			// dismisses, while one at t+4000 shows the hint again.
			if(System.currentTimeMillis()-lastBackTime<3000){
				PanelManager.dismiss();
			}else{
				ToastUtil.showToast(StringIds.press_back_again_to_exit);
			}
			lastBackTime=System.currentTimeMillis();
		}
	}
	
	ControllerContainer getTabHost(){
		return tabHost;
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		// Avatar threads can post after dismiss, and release has nulled tabs by then, so such
		// messages are dropped.
		if(!destroyed)
		switch (msg.what)
		{
			case MESSAGE_ID_AVATAR_LOADED:
				if (CoreConfig.communityEnabled)
				{
					TabItem item = tabs.findItem(1003);
					if(item!=null){
					// arg1 is 0 for a bitmap from updateAvatar and the profile drawable id when
					// logged out.
					showAvatar(item.getIconView(), (Bitmap) (msg.obj), msg.arg1);
					}
				}
				
				break;

			default:
				break;
		}
		return false;
	}

	@Override
	public void update(Observable observable, Object data)
	{
		if(data!=null&&data instanceof KTNotification){
			
			KTNotification notification=(KTNotification)data;
			if(notification.matches("elmetia.notification.account.useravatarchanged")){
				loadUserAvatar();
			}else if(notification.matches("com.elmetia.notification.usertoken.expired")){
				ToastUtil.showToast(StringIds.token_expired);
				PanelManager.hideLoading();
				selectTab(1003);
			}
			// Badge topics refresh highlights only with community on.
			if(CoreConfig.communityEnabled)
				if(notification.matches("com.elmetia.newmsgstatus.changed")||notification.matches("com.elmetia.notification.newmsgtip.switch.changed")){
					updateTabBadges();
				}
		}
		
		
	}

}
