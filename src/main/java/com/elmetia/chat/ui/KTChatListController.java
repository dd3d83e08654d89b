/*
 * Lists chat sessions, each with its last message and unread count. Every onResume requests the
 * session list, and the reply arrives as a notification. The list is bound at once and bound again
 * after a profile refresh. Incoming messages and content changes update a single row in place when
 * that row exists. Otherwise they set needsReload, which onAllNotificationHandled turns into one
 * new request. Row actions open a delete menu or push the conversation screen. A failed list
 * request swaps in the splash screen, and logout pushes the login screen.
 */
package com.elmetia.chat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatHelper;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.chatview.ConversationItem;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.panel.ActionListener;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.core.panel.TabbarFactory.NavConfig;
import com.elmetia.open.KTError;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.MenuIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.PopupMenuUtils;
import com.elmetia.tools.ToastUtil;
import com.elmetia.widget.popup.ListPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class KTChatListController extends BaseController implements ActionListener
{
  private ListView listView;
  /**
   * Set by notifications that need a fresh session list and cleared in onAllNotificationHandled.
   * This way a burst of events, for example three new messages from unknown senders, yields a
   * single requestSessions call.
   */
  private boolean needsReload;
  
  public KTChatListController(final Context context, final Intent intent)
  {
    super(context, intent);
    NotificationCenter.addObserver(this, "elmetia.notification.chat.sessionlist.get.success");
    NotificationCenter.addObserver(this, "elmetia.notification.chat.sessionlist.get.failed");
    NotificationCenter.addObserver(this, "elmetia.notification.chat.message.receive_success");
    NotificationCenter.addObserver(this, "com.elmetia.notification.friend.delete");
    NotificationCenter.addObserver(this, "elmetia.notification.chat.session.content.changed");
    NotificationCenter.addObserver(this, "elmetia.notification.chat.messages.get.success");
    NotificationCenter.addObserver(this, "elmetia.notification.chat.user.logout.success");
  }
  
  @Override
  public void onPause(final Context context)
  {
    super.onPause(context);
  }
  
  @Override
  protected int getLayoutId()
  {
    return LayoutIds.chatList;
  }
  
  @Override
  protected View createHeaderView(final Context context)
  {
    final NavConfig c = new NavConfig();
    c.title = context.getString(StringIds.chatTitle);
    c.iconRes = DrawableIds.newChatIcon;
    c.iconStyle = 1;
    c.clickListener = new View.OnClickListener()
    {
      @Override
      public void onClick(final View v)
      {
        KTChatSelectFriendController controller = new KTChatSelectFriendController(AppContext.getContext(),new Intent());
        pushControllerInHorizontal(AppContext.getContext(), controller); 
      }
    };
    return TabbarFactory.buildNavBar(context, this, c);
  }
  
  @Override
  protected void onViewCreated(final Context context, final View view)
  {
    super.onViewCreated(context, view);
    initViews();
  }
  
  @Override
  public void onClick(final View v)
  {
  }
  
  @Override
  public int[] viewsHasClickEvent()
  {
    return new int[]
    { ResourceIds.newChatButton };
  }
  
  /**
   * Refreshes on every resume, so unread counts and last messages are current when the user
   * returns from a conversation.
   */
  @Override
  public void onResume(final Context context)
  {
    super.onResume(context);
    requestSessions();
  }
  
  private void requestSessions()
  {
    KTChat.requestSessionList(this.getContext());
  }
  
  /**
   * Keeps the order of the targets it is given. For each target it reads the last message and
   * unread count through KTChat at build time, so the rows show the values as they were when the
   * list was built.
   */
  private ArrayList<ListItem> buildItems(final List<KTChatTarget> targets)
  {
    final ArrayList<ListItem> items = new ArrayList<ListItem>();
    for (final KTChatTarget target : targets)
    {
      final KTChatMessage message = KTChat.lastMessage(AppContext.getContext(), target);
      final int unreadMessageCount = KTChat.unreadMessageCount(AppContext.getContext(), target);
      items.add(new ConversationItem(this, target, message, Integer.valueOf(unreadMessageCount)));
    }
    
    return items;
  }
  
  /**
   * A session with an empty id is ignored, and so is any call before the list view is found. A
   * session already on screen is redrawn in place through its item. A session not on screen, such
   * as the first message from a new sender, schedules a full reload.
   */
  private void refreshSession(final KTChatTarget target)
  {
    final String sessionId = target.getId();
    if (TextUtils.isEmpty(sessionId) || listView == null)
    {
      return;
    }
    // Before the first session list arrives no adapter is bound, and the reload lists the session.
    final ItemAdapter adapter = (ItemAdapter) listView.getAdapter();
    final ListItem item = adapter == null ? null : adapter.findItemById(sessionId);
    if (item != null)
    {
      final View view = PageUtils.findChildForItem(listView, item);
      // The row's current child view is handed to the item, so only that row is refreshed rather
      // than the whole adapter.
      item.update(2, 0, view);
    }
    else
    {
      needsReload = true;
    }
  }
  
  /**
   * The menu is shown from the controller's root view, and AppContext's context must be an
   * Activity for the cast to hold. Deleting a session also updates the new-message status and
   * re-requests the list, so the badge and the rows stay in step.
   */
  private void showSessionMenu(final Object data)
  {
    final int menuRes = MenuIds.chatSessionMenu;
    PopupMenuUtils.showMenuRes((Activity) AppContext.getContext(), this.getView(), menuRes, new ListPopup.ItemClickListener()
    {
      @Override
      public void onItemSelected(final ListPopup listPopup, final MenuItem item)
      {
        final int id = item.getItemId();
        if (id == ResourceIds.deleteSessionItem)
        {
          final KTChatTarget target = (KTChatTarget) data;
          KTChat.deleteSession(getContext(), target, true);
          KTChatHelper.updateNewStatus(getContext());
          requestSessions();
        }
      }
      
      @Override
      public void onDismissed(final ListPopup popupMenuView)
      {
      }
    });
  }
  
  private void bindAdapter(final ArrayList<ListItem> items)
  {
    final ItemAdapter adapter = new ItemAdapter(this.getContext(), listView, items);
    listView.setAdapter(adapter);
  }
  
  // /////////////////////////
  // handle event
  // ////////////////////////
  private void initViews()
  {
    findSessionList();
  }
  
  private void findSessionList()
  {
    listView = (ListView) this.getView().findViewById(ResourceIds.sessionList);
    
  }
  
  @Override
  public void handleNotification(final KTNotification noti)
  {
    // Works the same way as the block list. The rows are bound at once and bound again when
    // KTChatHelper.updateUserProfile reports success. A failure only shows the error's description
    // and keeps the first binding.
    if (noti.matches("elmetia.notification.chat.sessionlist.get.success"))
    {
      final List<KTChatTarget> list = (List<KTChatTarget>) noti.data;
      showLoading();
      final Handler msgHandler = new Handler(Looper.getMainLooper(), new Handler.Callback()
      {
        @Override
        public boolean handleMessage(final Message msg)
        {
          hideLoading();
          switch (msg.what)
          {
          case KTChatHelper.MESSAGE_BATCH_UPDATEPROFILE_SUCCESS:
            bindAdapter(buildItems(list));
            break;
          case KTChatHelper.MESSAGE_BATCH_UPDATEPROFILE_FAILED:
            final KTError error = (KTError) msg.obj;
            ToastUtil.showToast(error.description);
            break;
          }
          
          return false;
        }
      });
      
      addRequestTag(KTChatHelper.updateUserProfile(list, msgHandler));
      final ArrayList<ListItem> items = buildItems(list);
      bindAdapter(items);
    }
    else if (noti.matches("elmetia.notification.chat.sessionlist.get.failed"))
    {
      // A failed session-list request replaces this controller in its manager with the splash
      // screen, rather than showing an error here.
      final KTChatSplashscreenController controller = new KTChatSplashscreenController(AppContext.getContext(), null);
      getManager().setController(getContext(), controller, null, null);
    }
    else if (noti.matches("elmetia.notification.chat.message.receive_success"))
    {
      final KTChatMessage message = (KTChatMessage) noti.data;
      // A received message updates the row of the conversation with its sender.
      refreshSession(message.sender);
    }
    else if (noti.matches("com.elmetia.notification.friend.delete"))
    {
      // nothing to refresh for a deleted friend
    }
    else if (noti.matches("elmetia.notification.chat.session.content.changed"))
    {
      refreshSession((KTChatTarget) noti.data);
    }
    else if (noti.matches("elmetia.notification.chat.messages.get.success"))
    {
      // A message fetch does not say which session changed, so a full reload is scheduled instead
      // of a row update.
      needsReload = true;
    }
    else if (noti.matches("elmetia.notification.chat.user.logout.success"))
    {
      KTChatLoginController controller = new KTChatLoginController(getContext());
      pushControllerInHorizontal(getContext(), controller);
    }
  }
  
  /**
   * Runs after a batch of notifications has been delivered. The flag is cleared before the
   * request, so a reload needed during the request is not lost.
   */
  @Override
  public void onAllNotificationHandled()
  {
    if (needsReload)
    {
      needsReload = false;
      requestSessions();
    }
  }
  
  /**
   * Actions 1 and 3 both open the session menu, and action 2 opens the conversation with the row's
   * target under the "target" key. Other codes are ignored.
   */
  @Override
  public void onAction(final ListItem fromItem, final int action, final Object data)
  {
    switch (action)
    {
    case 1:
    case 3:
      showSessionMenu(data);
      break;
    case 2:
      final HashMap<String, Object> params = new HashMap<String, Object>();
      params.put("target", data);
      KTChatController controller = new KTChatController(getContext(), null, params);
      pushController(controller);
      break;
    }
  }
}
