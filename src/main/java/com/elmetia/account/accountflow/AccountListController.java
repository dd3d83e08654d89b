/*
 * Shows the locally saved accounts and leads the user into login. The constructor takes the login
 * settings and account list from the shared arguments map, or loads the accounts from storage.
 * onViewCreated then calls refreshAccounts, which builds one item per account and chooses a path:
 * SNS login when there are no accounts, the single-account panel when there is one, or the filled
 * list otherwise. Item callbacks reach onAction and set or clear selectedUser, which the login
 * button passes to AccountPickerController through the same map. Notifications either close this
 * page or reload and redraw the accounts.
 */
package com.elmetia.account.accountflow;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.ObserverRegistry;
import com.kryptanium.util.SysUtils;
import com.kryptanium.util.bitmap.BitmapUtil;
import com.kryptanium.util.bitmap.processor.BitmapProcessor;
import com.elmetia.chatview.AccountItem;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.panel.ActionListener;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.login.LoginRequest;
import com.elmetia.login.UserModelLoader;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.kryptanium.util.bitmap.BitmapCache;
import com.elmetia.tools.ToastUtil;
import com.elmetia.tools.ImageUtils;
import com.elmetia.user.LoginUserModel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 本地账号列表页面
 */
public class AccountListController extends BaseController implements ActionListener
{
	/**
	 * Static, so every instance shares it; showSelectedUser fetches it, and onPause and onDestroy
	 * detach its processor and null it.
	 */
	private static BitmapCache bitmapCache;

	/**
	 * Static loader that showSelectedUser builds fresh on each call; it is nulled on pause and
	 * destroy.
	 */
	private static ImageUtils avatarLoader;
	
	/**
	 * Shared with every controller pushed from here, so keys put into it ("login_settings",
	 * "login_usermodel") travel onward.
	 */
	HashMap<String, Object> arguments;
	private ArrayList<LoginUserModel> userModels;
	private ListView accountList;
	private ItemAdapter accountAdapter;
	/**
	 * Set to the first account by buildAccountItems, replaced by showSelectedUser or onAction, and
	 * read by the login button.
	 */
	private LoginUserModel selectedUser;
	
	
	private LoginRequest loginSettings;
	
	public AccountListController(Context context, Intent intent, HashMap<String, Object> arguments) 
	{
		super(context, intent, arguments);
		
		this.arguments = arguments;
		
		// When no map is given, an empty one is made so the later puts and containsKey calls
		// always have a map.
		if (this.arguments != null)
		{
			loginSettings = (LoginRequest) arguments.get("login_settings");
		}
		else
		{
			this.arguments = new HashMap<String, Object>();
		}
		
		// Covers both a missing map and a map without the key, so loginSettings is never null
		// after the constructor.
		if (loginSettings == null)
		{
			loginSettings = new LoginRequest();
		}
		
		// A caller-supplied list takes precedence; otherwise the accounts are read from storage.
		if(this.arguments.containsKey("userModels"))
		{
			userModels = (ArrayList<LoginUserModel>) this.arguments.get("userModels");	
		}
		else
		{
			userModels = UserModelLoader.load(AppContext.getContext(),true	);
		}
		
		// Written back so that pushed controllers see this same settings object, including a
		// default created just above.
		this.arguments.put("login_settings", loginSettings);
		
		// These three names are the ones handleNotification checks.
		NotificationCenter.addObserver(this, "com.elmetia.notification.account.loginorregister.finish");
        NotificationCenter.addObserver(this, "com.elmetia.notification.sso.account.disabled");
        NotificationCenter.addObserver(this, "com.elmetia.notification.sso.account.deleted");
	}
	
	
	
	/**
	 * Switches to the single-account panel and fills in its avatar and nickname from the given
	 * account.
	 */
	private void showSelectedUser(LoginUserModel user)
	{

		selectedUser = user;
		getView().findViewById(ResourceIds.accountListPanel).setVisibility(View.GONE);
		getView().findViewById(ResourceIds.singleAccountPanel).setVisibility(View.VISIBLE);
		
		//头像
		ImageView profileImageView = (ImageView)getView().findViewById(ResourceIds.singleAccountAvatar);
		
		ImageCacheManager.getInstance();
		// The shared thumbnail cache keeps the plain avatar; the loader below puts the border on
		// what it shows.
		bitmapCache = ImageCacheManager.getThumbnailCache();
		
		avatarLoader = new ImageUtils(profileImageView, bitmapCache)
		{
			@Override
			protected void showBitmap(View view, Bitmap bitmap)
			{
				// Any loaded bitmap is drawn as a circle with a 2 dp border in 0xFF16AE2B; a null
				// bitmap passes through unchanged.
				super.showBitmap(view, bitmap != null ? BitmapUtil.createCircleBitmapWithBorder(bitmap, ObserverRegistry.dpToPx(AccountListController.this.getContext(), 2.0F), 0xFF16AE2B) : bitmap);
			}
		};
		avatarLoader.setPlaceholderResId(DrawableIds.avatarPlaceholder);
		
		if(!TextUtils.isEmpty( user.user.avatarUrl))
		{
			// Asks for a 120 by 120 version of the avatar instead of the full image.
			String url = ImageUtils.getResizedUrl(user.user.avatarUrl, 120, 120);
			avatarLoader.load(url,profileImageView);
		}
		else
		{
			// Without a URL, the default drawable is decoded and bordered directly, bypassing the
			// loader and its cache.
			Bitmap bitmap = BitmapFactory.decodeResource(AppContext.getContext().getResources(), DrawableIds.defaultAvatar);
			profileImageView.setImageBitmap(BitmapUtil.createCircleBitmapWithBorder(bitmap, ObserverRegistry.dpToPx(getContext(), 2.0F), 0xFF16AE2B));
		}
		
		//昵称
		TextView userNickName = (TextView)getView().findViewById(ResourceIds.singleAccountName);
		userNickName.setText(user.user.nickname);
		
	}


	/**
	 * The three cases follow buildAccountItems' result: null means there are no accounts, one item
	 * shows the single panel, and two or more fill the list.
	 */
	private void showAccountList(ArrayList<ListItem> items)
	{
		//如果没有账号,跳到sns登录界面
		if (items == null)
		{
			// Pushes SNS login with the same arguments map, then calls backInVertical on this
			// page.
			SnsLoginController controller = new SnsLoginController(AppContext.getContext(), null, arguments);
			pushControllerInHorizontal(getContext(), controller);
			backInVertical(getContext());
		}
		else if (items.size() == 1)
		{
			//如果只有一个账号
			showSelectedUser(userModels.get(0));
		}
		else
		{
			accountAdapter = new ItemAdapter(getContext(), accountList, items);
			//如果有多个账号
			accountList.setAdapter(accountAdapter);
			
		}
		
	}


	/**
	 * Looks up the ListView first so the multi-account branch of showAccountList has it; building
	 * the items also resets selectedUser to the first account.
	 */
	private void refreshAccounts()
	{
		findAccountList();
		ArrayList<ListItem> listItems = buildAccountItems();
		showAccountList(listItems);
	}
	
	private void findAccountList()
	{
		accountList = (ListView)getView().findViewById(ResourceIds.accountListView);
	}
	@Override
	protected int getLayoutId() 
	{
		return LayoutIds.accountList;
	}
	
	@Override
	protected View createHeaderView(Context context) 
	{
		TabbarFactory.NavConfig config = new TabbarFactory.NavConfig();
		config.title = context.getString(StringIds.accountListTitle);
		// The close button's vertical-back behavior follows the caller's showCloseButton flag.
		config.backVertical = loginSettings.showCloseButton;
		return TabbarFactory.buildNavBar(context, this, config);
	}
	
	@Override
	protected void onViewCreated(Context context, View contentView) 
	{
		super.onViewCreated(context, contentView);
	
		refreshAccounts();
		
	}

	/**
	 * Returns null (not an empty list) when there are no accounts, which showAccountList treats as
	 * "go to SNS login". Only the first item is created with true, and it is the
	 * starting selection.
	 */
	private ArrayList<ListItem> buildAccountItems()
	{
		ArrayList<ListItem> rt = new ArrayList<ListItem>();
		
		if (userModels == null || userModels.size() == 0) 
		{
			return null;
		}

		for (int i = 0; i < userModels.size(); i++) 
		{
			if (i == 0)
			{
				rt.add(new AccountItem(this, userModels.get(i),true));
				selectedUser = userModels.get(i);
			}
			else
			{
				rt.add(new AccountItem(this, userModels.get(i),false));
			}
		}
		return rt;
	}
	
	@Override
	public void handleNotification(KTNotification notification)
    {
        if (notification.matches("com.elmetia.notification.account.loginorregister.finish"))
        {
            backInVertical(getContext());
        }
        else if((notification.matches("com.elmetia.notification.sso.account.deleted"))|| (notification.matches("com.elmetia.notification.sso.account.disabled")))
        {
        	// Reloads from storage instead of the arguments map so a deleted or disabled account
        	// drops out; with none left, the refresh moves on to SNS login.
        	userModels = UserModelLoader.load(AppContext.getContext(),true	);
            refreshAccounts();
        }
    }
	
	@Override
	public void onAction(ListItem sender, int action, Object data)
	{
		switch (action)
		{
			// Action 0 carries the chosen account in data and enables login; action 1 clears the
			// selection and disables login.
			case 0:
				
				selectedUser = (LoginUserModel) data;
				
				getView().findViewById(ResourceIds.loginButton).setEnabled(true);
				
				break;
			case 1:
				if (selectedUser != null )
				{
					selectedUser = null;
				}
				getView().findViewById(ResourceIds.loginButton).setEnabled(false);
				
				break;
			
			default:
				break;
		}
		
	}
	@Override
	public void onBackPressed(Context context) 
	{
		// Back is honored only for flow type 0; for any other flow type the press is ignored.
		if (loginSettings.flowType == 0)
		{
			backInVertical(context);
		}
	}
	
	@Override
	public void onClick(View view) 
	{
		int vId = view.getId();

		if (vId == ResourceIds.loginButton)
		{
			// With no network, a toast is shown and nothing is pushed.
			if (!SysUtils.isNetworkAvailable(AppContext.getContext()))
			{
				ToastUtil.showToast(StringIds.networkUnavailable);
				return;
			}
			// In the multi-account case selectedUser starts as the preselected first account.
			arguments.put("login_usermodel", selectedUser);
			
			arguments.put("login_settings", loginSettings);
			AccountPickerController controller = new AccountPickerController(getContext(), null, arguments);
			pushControllerInHorizontal(getContext(), controller);
		}
		else if(vId == ResourceIds.otherAccountButton)
			{
			// Pushes SNS login without leaving this page, sharing the same arguments map.
			SnsLoginController controller = new SnsLoginController(AppContext.getContext(), null, arguments);
			pushControllerInHorizontal(getContext(), controller);
			}
	}
	
	@Override
	public void onDestroy(Context context)
	{
		selectedUser = null;
		
		// Detaches the processor from the shared cache before dropping the static reference; a
		// later showSelectedUser fetches the cache again.
		if (bitmapCache != null)
		{
			bitmapCache.setProcessor((BitmapProcessor) null);
			bitmapCache = null;
		}
		
		avatarLoader = null;
		super.onDestroy(context);
	}
	
	@Override
	public void onPause(Context context)
	{
		if (bitmapCache != null)
        {
			bitmapCache.setProcessor((BitmapProcessor) null);
            bitmapCache = null;
        }
		avatarLoader = null;
		super.onPause(context);
	}
	
	@Override
	protected int[] viewsHasClickEvent() 
	{
		return new int[]{
				ResourceIds.loginButton,
				ResourceIds.otherAccountButton
			};
	}
	
}
