/*
 * Checks the panel dialog as the game opens it through KryptaniumAdapter. It covers which tabs are
 * built and selected, how the tab host pushes, pops and replaces pages, and how back and close
 * dismiss the panel. It also covers how a page's loading overlay turns into the failed view, and
 * how PageUtils popup menus and the plug-in error entry behave. openPanel asserts a showing
 * WindowDialog, and the top page is read from PanelManager's tab host, which is null once the
 * panel closes. Tests that change static state restore it afterwards.
 */
package com.elmetia.core.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.elmetia.SdkTestCase;
import com.elmetia.controller.BaseController;
import com.elmetia.core.CoreConfig;
import com.elmetia.hotpage.YpHotPage;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KryptaniumAdapter;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.user.Config;
import com.elmetia.widget.ControllerContainer;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.plugin.KTPluginError;
import com.kryptanium.plugin.KTPluginExecutor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The panel as the game opens it: its tabs, the pages inside a tab, the loading overlay, popup
 * menus and the plug-in error entry.
 */
public class PanelTest extends SdkTestCase {

	/**
	 * settle lets the show request finish before the newest dialog is taken as the panel.
	 */
	private static Dialog openPanel() throws Exception {
		KryptaniumAdapter.showKryptaniumView();
		settle();
		Dialog panel = ShadowDialog.getLatestDialog();
		assertTrue(panel instanceof WindowDialog);
		assertTrue(panel.isShowing());
		return panel;
	}

	private static BaseController top() {
		return (BaseController) PanelManager.getTabHost().getTopController();
	}

	/**
	 * Tabs are searched only inside the tab container, so matching ids elsewhere in the panel are
	 * not picked up.
	 */
	private static View tab(Dialog panel, int id) {
		return panel.findViewById(ResourceIds.tabs_container).findViewById(id);
	}

	/**
	 * Gives the tab ids in child order, such as "[1000, 1001, 1005, 1002, 1003]", so order and
	 * membership are checked in one compare.
	 */
	private static String tabIds(Dialog panel) {
		ViewGroup tabs = (ViewGroup) panel.findViewById(ResourceIds.tabs_container);
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < tabs.getChildCount(); i++) {
			ids.add(tabs.getChildAt(i).getId());
		}
		return ids.toString();
	}

	@Test
	public void opensWithTabsSwitchesAndCloses() throws Exception {
		final ArrayList<String> dismissed = new ArrayList<String>();
		// Each dismiss notification adds one entry, so the list's size counts how often the panel
		// has closed.
		NotificationCenter.addObserver(new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				dismissed.add(String.valueOf(data));
			}
		}, "com.elmetia.notification.core.dismiss");
		Dialog panel = openPanel();
		// By default five tabs are built, and the first, 1000, is selected with the hot page on
		// top.
		assertEquals("[1000, 1001, 1005, 1002, 1003]", tabIds(panel));
		assertTrue(tab(panel, 1000).isSelected());
		assertTrue(top() instanceof YpHotPage);
		assertNotNull(findText(panel.findViewById(ResourceIds.tabhost_wrapper), "More games"));

		// Switching tabs moves the selection and replaces the top page; switching back brings the
		// hot page back.
		tap(tab(panel, 1003));
		assertTrue(tab(panel, 1003).isSelected());
		assertFalse(tab(panel, 1000).isSelected());
		assertFalse(top() instanceof YpHotPage);
		tap(tab(panel, 1000));
		assertTrue(top() instanceof YpHotPage);

		tap(panel.findViewById(ResourceIds.panel_close));
		assertFalse(panel.isShowing());
		// Closing clears the tab host and posts exactly one dismiss notification.
		assertNull(PanelManager.getTabHost());
		assertEquals(1, dismissed.size());

		panel = openPanel();
		// The first back only warns with a toast; a second back closes the panel and posts the
		// second notification.
		panel.onBackPressed();
		settle();
		assertTrue(panel.isShowing());
		assertEquals("Press back again to close.", ShadowToast.getTextOfLatestToast());
		panel.onBackPressed();
		settle();
		assertFalse(panel.isShowing());
		assertEquals(2, dismissed.size());
	}

	@Test
	public void showsOnlyTheTabsCoreConfigEnables() throws Exception {
		// With both flags off, 1000 and 1005 are gone, 1004 leads the row, and 1002 is the
		// selected tab.
		CoreConfig.homeTabEnabled = false;
		CoreConfig.chatTabEnabled = false;
		try {
			Dialog panel = openPanel();
			assertEquals("[1004, 1001, 1002, 1003]", tabIds(panel));
			assertTrue(tab(panel, 1002).isSelected());
		} finally {
			CoreConfig.homeTabEnabled = true;
			CoreConfig.chatTabEnabled = true;
		}
	}

	@Test
	public void opensForALoggedInPlayerOnlyWhenTheGameNeedsALogin() throws Exception {
		// With show_without_login at 0, the call shows nothing for a logged-out player; after
		// login, the same call opens the panel.
		Config.load(baseInfo().put("show_without_login", 0));
		KryptaniumAdapter.showKryptaniumView();
		settle();
		assertNull(ShadowDialog.getLatestDialog());
		loginAs(addUser("5", "Ren"));
		openPanel();
	}

	@Test
	public void pushesGoesBackAndReplacesTheRootPage() throws Exception {
		Dialog panel = openPanel();
		ControllerContainer host = PanelManager.getTabHost();
		BaseController root = top();
		// Pushing pauses and hides the root and puts the new page on top, two controllers in all.
		root.pushControllerInHorizontal(activity, new MessageView(activity, "Hello", "Greeting"));
		settle();
		assertEquals(2, host.getControllerCount());
		assertNotNull(findText(screen(), "Greeting"));
		assertNotNull(findText(screen(), "Hello"));
		assertTrue(root.isPaused());
		assertEquals(View.GONE, root.getView().getVisibility());

		BaseController page = top();
		// The first nav slot pops the page: it is destroyed, and the root is resumed and shown
		// again.
		tap(page.getView().findViewById(ResourceIds.navFirstSlot));
		assertTrue(page.isDestroyed());
		assertSame(root, top());
		assertFalse(root.isPaused());
		assertEquals(View.VISIBLE, root.getView().getVisibility());

		final boolean[] edited = { false };
		// The subclass builds its own nav bar: a title, a back control and a text button whose
		// listener sets the flag.
		root.pushControllerInHorizontal(activity, new MessageView(activity, "Text", null) {
			@Override
			protected View createHeaderView(Context context) {
				TabbarFactory.NavConfig config = new TabbarFactory.NavConfig();
				config.title = "Edit page";
				config.backHorizontal = true;
				config.text = "Edit";
				config.clickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						edited[0] = true;
					}
				};
				return TabbarFactory.buildNavBar(context, this, config);
			}
		});
		settle();
		assertNotNull(findText(screen(), "Edit page"));
		tap(findText(screen(), "Edit"));
		assertTrue(edited[0]);
		// Back on the panel pops the pushed page instead of closing the panel.
		panel.onBackPressed();
		settle();
		assertSame(root, top());
		assertTrue(panel.isShowing());

		// setController replaces the whole stack: one controller remains, and the old root is
		// destroyed.
		host.setController(activity, new MessageView(activity, "New root", null), null, null);
		settle();
		assertEquals(1, host.getControllerCount());
		assertTrue(root.isDestroyed());
		assertNotNull(findText(screen(), "New root"));
	}

	@Test
	public void showsLoadingAndAfterItsTimeoutTheFailedViewWithRetry() throws Exception {
		// a second panel, so that a timer left over from the first one would show
		openPanel();
		// A cancellable loading on the first panel, which is then closed while it is still
		// showing.
		top().showCancelLoading();
		ElmeTia.dismiss();
		settle();
		Dialog panel = openPanel();
		View loading = panel.findViewById(ResourceIds.loadingContainer);
		BaseController page = top();
		// Plain showLoading and hideLoading toggle the overlay without ever showing the failed
		// view.
		page.showLoading();
		assertEquals(View.VISIBLE, loading.getVisibility());
		page.hideLoading();
		assertEquals(View.GONE, loading.getVisibility());

		page.showCancelLoading();
		assertEquals(View.VISIBLE, loading.getVisibility());
		assertEquals(View.GONE, panel.findViewById(ResourceIds.failedView).getVisibility());
		// After five idle seconds, the failed view shows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(View.VISIBLE, panel.findViewById(ResourceIds.failedView).getVisibility());
		// Retry hides the whole loading overlay.
		tap(panel.findViewById(ResourceIds.retryButton));
		assertEquals(View.GONE, loading.getVisibility());
	}

	@Test
	public void popupMenuCallsBackTheChosenItem() throws Exception {
		openPanel();
		final ArrayList<String> calls = new ArrayList<String>();
		PageUtils.MenuCallback callback = new PageUtils.MenuCallback() {
			@Override
			public String getItemTitle(Object item) {
				// The title callback returns null, yet the menu still offers "Hottest", the text
				// tapped below.
				return null;
			}

			@Override
			public void onItemSelected(int index, Object item) {
				// Records the index with the item, so "1 Hottest" means the second item was passed
				// back.
				calls.add(index + " " + item);
			}

			@Override
			public void onDismissed() {
				calls.add("dismissed");
			}
		};
		ArrayList<String> items = new ArrayList<String>(Arrays.asList("Newest", "Hottest"));
		// Item 0 is passed as the initial choice, and the popup shows the "Sort" title.
		PageUtils.showPopupMenu(activity, "Sort", items, 0, top().getView(), callback);
		settle();
		PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertNotNull(findText(popup.getContentView(), "Sort"));
		tap(findText(popup.getContentView(), "Hottest"));
		// Choosing an item closes the popup and calls onItemSelected only.
		assertFalse(popup.isShowing());
		assertEquals("[1 Hottest]", calls.toString());

		PageUtils.showPopupMenu(activity, "Sort", items, 0, top().getView(), callback);
		settle();
		// Cancel calls onDismissed and no item callback.
		pickInMenu("Cancel");
		assertEquals("[1 Hottest, dismissed]", calls.toString());
	}

	@Test
	public void pluginErrorEntryOpensTheErrors() throws Exception {
		ArrayList<KTPluginError> errors = new ArrayList<KTPluginError>();
		errors.add(new KTPluginError(11002, "class not found"));
		// An error registered before the panel opens makes it show the "Plug-in error" entry.
		KTPluginExecutor.getErrors().put("standin.Missing", errors);
		Dialog panel = openPanel();
		tap(findText(panel.getWindow().getDecorView(), "Plug-in error"));
		assertTrue(top() instanceof MessageView);
		// Each error is listed as its class key, a colon, the message and a newline.
		assertNotNull(findText(screen(), "standin.Missing: class not found\n"));
		// The executor's error map is shared across tests, so it is emptied here.
		KTPluginExecutor.getErrors().clear();
	}
}
