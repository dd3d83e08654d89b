package com.elmetia.chat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.SdkTestCase;
import com.elmetia.core.ExperimentUtil;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KryptaniumAdapter;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.user.ContactsResponse;
import com.elmetia.user.FriendEntry;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

public class ChatScratchTest extends SdkTestCase {

	static void dump(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		String id = "";
		try { id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : ""; } catch (Exception e) { id = "" + view.getId(); }
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + " #" + id + text);
		if (view instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) view;
			for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
		}
	}

	final Object[] result = new Object[1];
	final KTNetRequestListener keep = new KTNetRequestListener() {
		public void onNetRequestComplete(KTNetRequest r, boolean ok, Object res, Object err) { result[0] = res; }
	};

	void befriend(JSONObject a, JSONObject b) throws Exception {
		loginAs(a);
		FriendApi.sendFriendRequest(b.getString("user_id"), keep);
		settle();
		LoginManager.logout();
		loginAs(b);
		FriendApi.fetchFriendRequests(0, 10, 0, keep);
		settle();
		FriendEntry request = (FriendEntry) ((ContactsResponse) result[0]).getItems().get(0);
		FriendApi.acceptRequest(request.id, keep);
		settle();
		LoginManager.logout();
		settle();
	}

	void poll() throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		settle();
	}

	View openChat() throws Exception {
		KryptaniumAdapter.showKryptaniumView();
		settle();
		View panel = screen();
		tap(panel.findViewById(1005));
		return panel;
	}

	@Test
	public void explore() throws Exception {
		JSONObject ann = addUser("101", "Ann"), bob = addUser("102", "Bob");
		befriend(ann, bob);
		loginAs(ann);
		System.out.println("chat status " + KTChat.loginStatus(null));
		View panel = openChat();
		System.out.println("=== splash");
		dump(panel, "");
		tap(findText(panel, "New chat"));
		System.out.println("=== picker");
		dump(panel, "");
		tap(findText(panel, "Bob"));
		System.out.println("=== conversation");
		((EditText) panel.findViewById(ResourceIds.inputText)).setText("Hello Bob");
		tap(panel.findViewById(ResourceIds.sendButton));
		dump(panel, "");
		ElmeTia.dismiss();
		settle();
		LoginManager.logout();
		settle();
		loginAs(bob);
		System.out.println("bob badge " + ExperimentUtil.hasNewMessage(256));
		panel = openChat();
		System.out.println("=== bob list");
		dump(panel, "");
		System.out.println("tab highlight " + panel.findViewById(1005).findViewById(ResourceIds.tabHighlight).getVisibility());
		tap(findText(panel, "Ann"));
		System.out.println("=== bob conversation");
		dump(panel, "");
		System.out.println("bob badge " + ExperimentUtil.hasNewMessage(256));
		((EditText) panel.findViewById(ResourceIds.inputText)).setText("Hi Ann");
		tap(panel.findViewById(ResourceIds.sendButton));
		tap(findText(panel, "Back"));
		System.out.println("=== bob list after");
		dump(panel, "");
		System.out.println("tab highlight " + panel.findViewById(1005).findViewById(ResourceIds.tabHighlight).getVisibility());
	}
}
