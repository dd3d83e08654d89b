/*
 * Static helpers that panel controllers call to navigate between pages, show dialogs and popup
 * menus, and gate actions behind login. The login path runs requireLogin, then
 * requireLoginForAction, then handleTokenExpired, which either asks the controller's manager to
 * show login or pushes a page built by createLoginController onto the current controller. Both
 * image preview helpers post their work to the main looper, so they can be called from any thread;
 * each builds a fullscreen Dialog that hosts a preview controller inside a ControllerContainer.
 * Most helpers use the shared application context from AppContext rather than a caller's context,
 * and showPopupMenu casts that context to Activity.
 */
package com.elmetia.core.panel;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.util.KTLog;
import com.kryptanium.util.ObserverRegistry;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account.accountflow.AccountListController;
import com.elmetia.account.accountflow.SnsLoginController;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreConfig;
import com.elmetia.validation.InputValidator;
import com.elmetia.validation.LengthRule;
import com.elmetia.validation.ValidatorFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginRequest;
import com.elmetia.login.UserModelLoader;
import com.elmetia.open.KTError;
import com.elmetia.profile.UserProfileController;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.ToastUtil;
import com.elmetia.tools.Tools;
import com.elmetia.user.LoginUserModel;
import com.elmetia.user.LoginResult;
import com.elmetia.user.UserModel;
import com.elmetia.widget.ControllerContainer;
import com.elmetia.widget.popup.ListPopup;
import com.elmetia.widget.popup.PopupMenuAdapter;
import com.elmetia.widget.popup.PopupMenuConfig;
import com.elmetia.widget.popup.PopupMenuItem;

import java.util.ArrayList;
import java.util.HashMap;

public class PageUtils {

	/**
	 * Shows the loading indicator before the request and hides it only when the request completes,
	 * unless the controller is destroyed by then. Returns whatever id AccountApi.fetchAgreement
	 * returns for the request.
	 */
	public static int openAgreement(final Context context, final BaseController controller) {
		controller.showLoading();
		return AccountApi.fetchAgreement(new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				// The listener can run after the controller has been torn down, so this check
				// comes before any call that touches its views.
				if (controller.isDestroyed()) {
					return;
				}
				controller.hideLoading();
				// On failure, only a KTError produces a toast. Any other error fails with no
				// message shown.
				if ((!success)) {
					showErrorToast(error);
					return;
				}
				// A successful result must be a LoginResult; any other type throws
				// ClassCastException here.
				LoginResult agreement = (LoginResult) result;
				// The page is built with the application context, but it is pushed with the
				// context the caller passed in.
				MessageView messageView = new MessageView(AppContext.getContext(), agreement.getText(), null);
				controller.pushControllerInHorizontal(context, messageView);
			}
		});
	}

	/**
	 * Returns null when the context is null or is not an Activity. The layout is inflated with no
	 * parent, so the caller attaches the view itself, and its root element must be a TextView for
	 * the cast to succeed.
	 */
	public static View createEmptyView(Context context, String tips, ViewGroup root) {
		if ((context != null) && context instanceof Activity) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			TextView tipTxv = (TextView) inflater.inflate(LayoutIds.emptyTips, null);
			tipTxv.setText(tips);
			return tipTxv;
		}
		return null;
	}

	/**
	 * Scans only the visible positions and matches by identity (==), not equals. A match at
	 * adapter position 12 with first visible 10 returns getChildAt(2). Returns null if the item is
	 * not on screen.
	 */
	public static final View findChildForItem(AdapterView adapterView, Object item) {
		if (adapterView == null) {
			return null;
		}
		int first = adapterView.getFirstVisiblePosition();
		int start = first;
		int end = adapterView.getLastVisiblePosition();
		while (start <= end) {
			Object val = adapterView.getItemAtPosition(start);
			if (val == item) {
				return adapterView.getChildAt(start - first);
			}
			++start;
		}
		return null;
	}

	/**
	 * A null request is replaced with a default one, and the returned controller is also stored in
	 * setting.controller, which links the request to its page.
	 */
	public static final BaseController createLoginController(LoginRequest setting) {
		if (setting == null) {
			setting = new LoginRequest();
		}
		ArrayList<LoginUserModel> users = UserModelLoader.load(AppContext.getContext(), true);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("login_settings", setting);
		BaseController controller = null;
		// The account list is chosen only when saved users were loaded, no token is stored and
		// there is no local account; any other combination opens the SNS login page.
		if (users != null && TextUtils.isEmpty(Tools.getToken()) && !LoginManager.hasLocalAccount()) {
			params.put("userModels", users);
			controller = new AccountListController(AppContext.getContext(), null, params);
		} else {
			// pop up sns login page
			controller = new SnsLoginController(AppContext.getContext(), null, params);
		}
		if (setting != null) {
			setting.controller = controller;
		}
		return controller;
	}

	/**
	 * With the panel enabled, an intent carrying the action is posted for the panel to handle;
	 * otherwise the panel is simply shown.
	 */
	public static final void showMessageBox() {
		if (CoreConfig.panelEnabled) {
			Intent data = new Intent();
			data.putExtra("action", "action-open-msgbox");
			// The target module extra is added only outside legacy mode and when the message box
			// has its tab; otherwise the hot page gets only the action and opens the box itself.
			if (!CoreConfig.legacyMode && !CoreConfig.homeTabEnabled) {
				data.putExtra("target-module", 1004);
			}
			PanelManager.postShow(data);
		} else {
			PanelManager.show();
		}
	}

	/**
	 * A null value returns at once. A String path adds image_path only when it is non-empty, a Uri
	 * is stored as a Parcelable extra, and any other type opens the preview with no image extra.
	 */
	public static void showImageDialog(final ContentResolver resolver, final Object data) {
		if ((data == null)) {
			return;
		}
		// The Handler is bound to the main looper, so the dialog is created and shown on the UI
		// thread whichever thread called this method.
		Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				final Context context = AppContext.getContext();
				Intent intent = new Intent();
				if (data instanceof String) {
					String path = (String) data;
					if (!TextUtils.isEmpty(path)) {
						intent.putExtra("image_path", path);
					}
				} else if (data instanceof Uri) {
					intent.putExtra("image_path", (Uri) data);
				}
				final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
				ScreenshotPreviewController previewController = new ScreenshotPreviewController(context, resolver, intent, null);
				ControllerContainer content = new ControllerContainer(context) {
					@Override
					public void onDismiss(Context context) {
						// When the container is dismissed, ObserverRegistry closes the dialog.
						ObserverRegistry.dismiss(dialog);
					};
				};
				// The container's view is set as the dialog content before the controller is
				// attached, and the dialog is shown only after both steps.
				dialog.setContentView(content.getView());
				content.setController(context, previewController, null, null);
				dialog.show();
				return false;
			}
		});
		handler.sendEmptyMessage(0);
	}

	/**
	 * Offers two fixed entries; topicType 2 pre-selects index 1, and any other value pre-selects
	 * index 0.
	 */
	public static final void showDefaultPopupMenu(Context context, int topicType, View titleBar, final MenuCallback callback) {
		String title = context.getString(StringIds.topicMenuTitle);
		ArrayList<String> items = new ArrayList<String>();
		items.add(context.getString(StringIds.topicMenuDefault));
		items.add(context.getString(StringIds.topicMenuAlternate));
		PageUtils.showPopupMenu(context, title, items, topicType == 2 ? 1 : 0, titleBar, callback);
	}

	/**
	 * Shows nothing when the callback is null. Each menu item gets its list position as its index,
	 * and a selected id other than -1 or -2 is used to index back into items, so the two must
	 * match. An id of -1 does nothing, and -2 dismisses the popup.
	 */
	public static void showPopupMenu(Context context, String title, final ArrayList items, int checkedIndex, View titleBar, final MenuCallback callback) {
		if (callback == null) {
			return;
		}
		Resources res = context.getResources();
		// Read at call time, so a title bar that has not been laid out yet gives a height of 0.
		int titleHeight = titleBar.getHeight();
		PopupMenuConfig config = new PopupMenuConfig();
		PopupMenuAdapter adapter = new PopupMenuAdapter(context);
		int i = 0;
		for (Object item : items) {
			PopupMenuItem menuItem = new PopupMenuItem(context);
			String itemTitle = callback.getItemTitle(item);
			if (itemTitle == null) {
				// When the callback returns no title, toString is used, so a null item throws
				// here.
				itemTitle = item.toString();
			}
			menuItem.setTitle(itemTitle);
			menuItem.setIndex(i);
			adapter.add(menuItem);
			++i;
		}
		config.layoutId = LayoutIds.popupMenuBackground;
		config.itemStyle.layoutRes = LayoutIds.popupMenuItem;
		config.cancelText = context.getString(StringIds.cancel);
		config.title = title;
		config.selection = checkedIndex;
		config.checkable = false;
		config.itemStyle.iconDrawable = res.getDrawable(DrawableIds.popupMenuItemIcon);
		config.items = adapter;

		final int navTop = 0;
		// The popup is as wide as the title bar and receives the title bar's height.
		final ListPopup popup = ListPopup.create(context, config, titleBar.getWidth() - 0, titleHeight, new ListPopup.ItemClickListener() {
			@Override
			public void onItemSelected(ListPopup listPopup, MenuItem item) {
				int key = item.getItemId();
				if (key == -1) {
					// nothing to do
				} else if (key == -2) {
					listPopup.dismiss();
				} else {
					if (callback != null) {
						callback.onItemSelected(item.getItemId(), items.get(item.getItemId()));
					}
				}
			}

			@Override
			public void onDismissed(ListPopup listPopup) {
				if (callback != null) {
					callback.onDismissed();
				}
			}
		});
		// The application context must be an Activity, or this cast throws.
		Configuration cfg = ((Activity) AppContext.getContext()).getResources().getConfiguration();
		boolean portrait = cfg.orientation == Configuration.ORIENTATION_PORTRAIT;
		if (portrait) {
			// A drop-down normally sits below its anchor; shifting it up by the anchor's height
			// puts its top level with the top of the title bar.
			popup.showAsDropDown(titleBar, 0, -titleHeight);
		} else {
			popup.showAsDropDown(titleBar, 0, -titleHeight - navTop);
		}
	}

	/**
	 * Clears focus only on direct children, not on deeper descendants.
	 */
	public static void clearChildFocus(ViewGroup listView) {
		if (listView != null) {
			int childCount = listView.getChildCount();
			for (int i = 0; i < childCount; ++i) {
				View child = listView.getChildAt(i);
				child.clearFocus();
			}
		}
	}

	/**
	 * setOnScrollListener holds a single listener, so this replaces any listener already set.
	 * Focus is cleared only when a touch drag begins, not during a fling.
	 */
	public static void clearFocusOnScroll(AbsListView listView) {
		if (listView != null) {
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
						clearChildFocus((ViewGroup) view);
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// nothing
				}
			});
		}
	}

	public static final void configureSettings(InputValidator validator) {
		validator.setFormat(ValidatorFactory.defaultFormat());
		// Accepts inputs of 6 to 18 characters, as enforced by LengthRule.
		validator.addRule(new LengthRule(6, 18));
	}

	/**
	 * Uses action 3, which pushes the default login page when the user is not logged in.
	 */
	public static boolean requireLogin(BaseController controller) {
		return requireLoginForAction(controller, 3);
	}

	/**
	 * A null controller is ignored, and an unknown action does nothing. Actions 1 and 2 show the
	 * expired-token toast first; action 3 does not.
	 */
	public static void handleTokenExpired(BaseController controller, int action) {
		if (controller == null) {
			return;
		}
		Context context = AppContext.getContext();
		KTLog.v("YpPageUtils", "processUserTokenExpired " + controller.getClass().getName());
		// action: 1 re-login through the manager, 2 forced login page, 3 login page
		switch (action) {
		case 1:
			ToastUtil.showToast(StringIds.tokenExpired);
			// Both optional arguments are passed as null, so the manager chooses how login is
			// shown.
			controller.getManager().showLogin(context, null, null);
			break;

		case 2:
			ToastUtil.showToast(StringIds.tokenExpired);
			LoginRequest request = new LoginRequest();
			request.flowType = 1;
			// The forced flow type is set before the login page is created, so the page receives it.
			pushLoginController(controller, request);
			break;

		case 3:
			showLoginPage(controller);
			break;

		default:
			break;
		}
	}

	/**
	 * Returns the login state read before handling, so it is still false after a login page has
	 * been pushed, and the caller should stop its action.
	 */
	public static boolean requireLoginForAction(BaseController controller, int action) {
		boolean isLoggedIn = LoginManager.isLoggedIn();
		if (!isLoggedIn) {
			handleTokenExpired(controller, action);
		}
		return isLoggedIn;
	}

	/**
	 * The login page slides in vertically and is created with the application context.
	 */
	public static final void pushLoginController(BaseController currentController, LoginRequest request) {
		BaseController loginCtr = PageUtils.createLoginController(request);
		currentController.pushControllerInVertical(AppContext.getContext(), loginCtr);
	}

	/**
	 * Silently does nothing for null data, for data that is not a UserModel, or for a null
	 * controller. The model is handed to the profile page under the key "model".
	 */
	public static final void pushModelPage(BaseController currentController, Object data) {
		if (data == null) {
			return;
		}
		if (!(data instanceof UserModel)) {
			return;
		}
		if (currentController == null) {
			return;
		}
		final Context ct = AppContext.getContext();
		final UserModel um = (UserModel) data;
		HashMap<String, Object> extra = new HashMap<String, Object>();
		extra.put("model", um);
		UserProfileController controller = new UserProfileController(ct, null, extra);
		currentController.pushControllerInHorizontal(ct, controller);
	}

	/**
	 * Returns a pixel size from the tablet or the phone dimension; the initial 0 is always
	 * overwritten.
	 */
	public static int getPopupHeight() {
		int h = 0;

		Context ct = AppContext.getContext();
		Resources r = ct.getResources();
		boolean tablet = ToastUtil.isTablet(AppContext.getContext());
		if (tablet) {
			h = r.getDimensionPixelSize(DimenIds.popupHeightTablet);
		} else {
			h = r.getDimensionPixelSize(DimenIds.popupHeightPhone);
		}

		return h;
	}

	/**
	 * Chooses between the tablet and phone widths in the same way as getPopupHeight.
	 */
	public static int getPopupWidth() {
		int w = 0;

		Context ct = AppContext.getContext();
		Resources r = ct.getResources();
		boolean tablet = ToastUtil.isTablet(AppContext.getContext());
		if (tablet) {
			w = r.getDimensionPixelSize(DimenIds.popupWidthTablet);
		} else {
			w = r.getDimensionPixelSize(DimenIds.popupWidthPhone);
		}

		return w;
	}

	public static final void showLoginPage(BaseController controller) {
		pushLoginController(controller, new LoginRequest());
	}

	/**
	 * instanceof is false for null, so a null error, like any non-KTError, shows nothing.
	 */
	public static final void showErrorToast(Object error) {
		if (error instanceof KTError) {
			KTError ypError = (KTError) error;
			ToastUtil.showToast(ypError.description);
		}
	}

	/**
	 * 显示图片，支持传入byte[]或者本地path或者url，以上的参数只需要任选其一传入
	 */
	public static void showImageDataDialog(final byte[] data, final String path, final String url) {
		// Returns only when all three are null. An empty path or url passes this check but adds no
		// extra below, and any combination of non-empty values is passed on together.
		if ((data == null) && (path == null) && (url == null)) {
			return;
		}
		Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				final Context context = AppContext.getContext();
				Intent intent = new Intent();
				HashMap<String, Object> inject = null;
				// Raw bytes go to the controller through the injected map, while path and url
				// travel as intent extras.
				if (data != null) {
					inject = new HashMap<String, Object>();
					inject.put("image_data", data);
				}
				if (!TextUtils.isEmpty(path)) {
					intent.putExtra("image_path", path);
				}
				if (!TextUtils.isEmpty(url)) {
					intent.putExtra("image_url", url);
				}
				final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
				ImagePreviewController previewController = new ImagePreviewController(context, intent, inject);
				ControllerContainer content = new ControllerContainer(context) {
					@Override
					public void onDismiss(Context context) {
						// Calls the base dismiss handling before closing the dialog.
						super.onDismiss(context);
						ObserverRegistry.dismiss(dialog);
					};
				};
				dialog.setContentView(content.getView());
				content.setController(context, previewController, null, null);
				dialog.show();
				return false;
			}
		});
		handler.sendEmptyMessage(0);
	}

	/**
	 * getItemTitle may return null to fall back to toString; onItemSelected receives the item's
	 * position in the list passed to showPopupMenu; onDismissed runs each time the popup closes.
	 */
	public interface MenuCallback {
		public String getItemTitle(Object item);

		public void onItemSelected(int index, Object item);

		public void onDismissed();
	}
}
