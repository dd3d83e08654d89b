package com.elmetia.msgbox;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmetia.SdkTestCase;
import com.elmetia.core.panel.PageUtils;

import org.json.JSONObject;
import org.junit.Test;

import standin.server.MessageEndpoints;

public class MessageBoxTest extends SdkTestCase {

	@Test
	public void explore() throws Exception {
		loginAs(addUser("7", "Kai"));
		MessageEndpoints m = MessageEndpoints.of(server);
		for (int i = 1; i <= 17; i++) {
			m.addMessage(new JSONObject().put("type", "notification").put("title", "Title " + i).put("content", "Text " + i));
		}
		com.elmetia.core.CoreConfig.homeTabEnabled = false;
		com.elmetia.open.KryptaniumAdapter.showKryptaniumView();
		settle();
		View tab = screen().findViewById(1004);
		System.out.println("badge " + tab.findViewById(com.elmetia.res.ids.ResourceIds.tabHighlight).getVisibility());
		tap(tab);
		print(screen(), "");
		System.out.println("badge " + tab.findViewById(com.elmetia.res.ids.ResourceIds.tabHighlight).getVisibility());
	}

	static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + text);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
