package com.elmetia.community;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmetia.SdkTestCase;
import com.elmetia.open.KryptaniumAdapter;

import org.json.JSONObject;
import org.junit.Test;

public class CommunityScratchTest extends SdkTestCase {

	@Test
	public void explore() throws Exception {
		JSONObject ann = addUser("1", "Ann");
		loginAs(ann);
		KryptaniumAdapter.showKryptaniumView();
		settle();
		print(screen(), "");
		tap(screen().findViewById(1001));
		settle();
		System.out.println("---- community");
		print(screen(), "");
	}

	static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		String id = view.getId() > 0 ? " #" + (view.getId() > 0x7f000000 ? view.getResources().getResourceEntryName(view.getId()) : "" + view.getId()) : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
