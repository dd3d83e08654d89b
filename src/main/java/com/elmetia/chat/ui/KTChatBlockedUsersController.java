/*
 * Shows the current user's chat block list and lets them unblock people or open their profiles.
 * Opening the view starts a block-list request, and every result comes back through notifications
 * handled in handleNotification. A successful list is sorted, wrapped in UserItem rows and bound
 * right away. A profile refresh then rebinds the list once it completes. Row taps come back
 * through onAction and lead to an unblock confirmation or a profile page. A successful unblock
 * requests the list again, so the screen always reflects the server's block list.
 */
package com.elmetia.chat.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatHelper;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.chat.KTChatUser;
import com.elmetia.chatview.UserItem;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.panel.ActionListener;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.core.panel.TabbarFactory.NavConfig;
import com.elmetia.dialog.DialogHelper;
import com.elmetia.open.KTError;
import com.elmetia.profile.UserProfileController;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.StringUtils;
import com.elmetia.tools.ToastUtil;
import com.elmetia.user.UserModel;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class KTChatBlockedUsersController extends BaseController implements ActionListener
{
  private ListView listView;
  private LinearLayout emptyLayout;
  private ImageView emptyImageView;
  
  /**
   * The four observers are the only path by which block-list and unblock results reach this
   * controller, so they must be registered before onViewCreated starts the first request.
   */
  public KTChatBlockedUsersController(final Context context, final Intent intent)
  {
    super(context, intent);
    NotificationCenter.addObserver(this, "elmetia.notification.chat.user.unblock.success");
    NotificationCenter.addObserver(this, "elmetia.notification.chat.user.unblock.failed");
    NotificationCenter.addObserver(this, "elmetia.notification.chat.blocklist.get.success");
    NotificationCenter.addObserver(this, "elmetia.notification.chat.blocklist.get.failed");
  }
  
  @Override
  protected int getLayoutId()
  {
    return LayoutIds.chatBlockedUsers;
  }
  
  @Override
  protected View createHeaderView(final Context context)
  {
    final NavConfig c = new NavConfig();
    c.title = context.getString(StringIds.blockedUsersTitle);
    c.backHorizontal=true;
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
    return null;
  }
  
  /**
   * Only listView and emptyImageView are cleared here; emptyLayout keeps its reference.
   */
  @Override
  public void onDestroy(final Context context)
  {
    listView = null;
    emptyImageView=null;
    super.onDestroy(context);
  }
  
  @Override
  public void onResume(final Context context)
  {
    super.onResume(context);
  }
  
  /**
   * Sorts the caller's list in place before wrapping it, so the same list object is left in
   * display order. Each UserItem gets this controller as its listener, which is how row taps reach
   * onAction.
   */
  private ArrayList<ListItem> buildItems(final List<KTChatTarget> targets)
  {
    final ArrayList<ListItem> items = new ArrayList<ListItem>();
    sortUsers(targets);
    for (final KTChatTarget target : targets)
    {
      items.add(new UserItem(this, target));
    }
    
    return items;
  }
  
  private void openUserProfile(final KTChatTarget target)
  {
    final HashMap<String, Object> data = new HashMap<String, Object>();
    final UserModel userModel = new UserModel();
    userModel.userId = target.getId();
    data.put("model", userModel);
    
    final UserProfileController newController = new UserProfileController(AppContext.getContext(), null, data);
    this.pushControllerInHorizontal(AppContext.getContext(), newController);
  }
  
  /**
   * The localized format is passed through ToastUtil.convertFormat before String.format fills in
   * the display name. The object is cast to KTChatTarget for the name and to KTChatUser for the
   * unblock call, so it must be both. Confirming only sends the request; the outcome arrives later
   * as an unblock notification.
   */
  private void showUnblockDialog(final Object object)
  {
    final String fmt = ToastUtil.convertFormat(AppContext.getContext().getString(StringIds.unblockUserConfirmFormat));
    String content = String.format(fmt, ((KTChatTarget) object).displayName());
    DialogHelper.showConfirmDialog(this.getContext(), AppContext.getContext().getString(StringIds.unblockUserTitle), content, StringIds.confirmButton,StringIds.cancelButton, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(final DialogInterface dialog, final int which)
      {
        KTChat.unblockUser(getContext(), (KTChatUser) object);
      }
    } , true);
  }
  
  private void bindAdapter(final ArrayList<ListItem> items)
  {
    final ItemAdapter adapter = new ItemAdapter(this.getContext(), listView, items);
    listView.setAdapter(adapter);
  }
  
  @Override
  public int[] adapterViewIds()
  {
    return new int[]
    {
        ResourceIds.blockedUsersList
    };
  }
  
  /**
   * Action 1 asks to unblock and action 2 opens the profile. Any other action code is ignored.
   */
  @Override
  public void onAction(final ListItem fromItem, final int action, final Object dataObject)
  {
    switch (action)
    {
    case 1:
      showUnblockDialog(dataObject);
      break;
    case 2:
      openUserProfile((KTChatTarget) dataObject);
      break;
    }
  }
  
  /**
   * Orders users by a display name using the default-locale Collator, so accented and mixed-case
   * names sort the way the user's language expects. When nullIfEmpty returns null for the
   * KTChatUser nickname, the UserModel nickname is used instead.
   */
  private void sortUsers(final List<KTChatTarget> targets)
  {
    final Collator collator = Collator.getInstance();
    Collections.sort(targets, new Comparator<Object>()
    {
      @Override
      public int compare(final Object lhs, final Object rhs)
      {
        final String lnickname = StringUtils.nullIfEmpty(((KTChatUser) lhs).nickname);
        final String rnickname = StringUtils.nullIfEmpty(((KTChatUser) rhs).nickname);
        final String lhsName = lnickname == null ? (((UserModel) lhs).nickname) : lnickname;
        final String rhsName = rnickname == null ? (((UserModel) rhs).nickname) : rnickname;
        return collator.compare(lhsName, rhsName);
      }
    });
  }
  
  /**
   * Only sends the request; the list arrives as a blocklist success or failure notification. It is
   * also called after a successful unblock to refresh the screen.
   */
  protected void loadBlockedUsers()
  {
    KTChat.requestBlockedList(this.getContext());
  }
  
  // /////////////////////////
  // handle event
  // ////////////////////////
  private void initViews()
  {
    findSubView();
    setValue();
    setEvent();
  }
  
  /**
   * Relies on getView(), so it must run after the view exists, which is why initViews is called
   * from onViewCreated.
   */
  public void findSubView()
  {
    listView = (ListView) this.getView().findViewById(ResourceIds.blockedUsersList);
    PageUtils.clearFocusOnScroll(listView);
    emptyLayout = (LinearLayout) this.getView().findViewById(ResourceIds.emptyLayout);

    emptyImageView = (ImageView) this.getView().findViewById(ResourceIds.blockedUsersImage);
  }
  
  public void setValue()
  {
    loadBlockedUsers();
  }
  
  public void setEvent()
  {
  }
  
  @Override
  protected void handleNotification(final KTNotification noti)
  {
    super.handleNotification(noti);
    
    // The list is bound twice. It is bound right away with the data the notification carries, and
    // again from the handler once KTChatHelper.updateUserProfile reports back. The loading
    // indicator covers only the profile refresh.
    if (noti.matches("elmetia.notification.chat.blocklist.get.success"))
    {
      
      final List<KTChatTarget> list = (List<KTChatTarget>) noti.data;
      if (list == null || list.isEmpty())
      {

        listView.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
        emptyImageView.setVisibility(View.GONE);
      }
      else
      {
        listView.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
        emptyImageView.setVisibility(View.VISIBLE);
      }
      showLoading();
      // The handler runs on the main looper, so its callback can touch views safely. hideLoading
      // runs first, for both the success and the failure message. Returning false lets the message
      // go on to normal dispatch.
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
      
      // The profile request starts before the first bind, and its tag is handed to addRequestTag
      // on this controller.
      addRequestTag(KTChatHelper.updateUserProfile(list, msgHandler));
      final ArrayList<ListItem> items = buildItems(list);
      bindAdapter(items);
    } 
    else if (noti.matches("elmetia.notification.chat.blocklist.get.failed"))
    {
      listView.setVisibility(View.GONE);
      emptyLayout.setVisibility(View.VISIBLE);
      emptyImageView.setVisibility(View.GONE);
    }
    else if (noti.matches("elmetia.notification.chat.user.unblock.success"))
    {
      // A successful unblock reloads the whole list instead of removing one row, so the unblocked
      // user drops out once the server answers.
      loadBlockedUsers();
    }
    else if (noti.matches("elmetia.notification.chat.user.unblock.failed"))
    {
      ToastUtil.showToast(StringIds.operationFailed);
    }
  }
  
}
