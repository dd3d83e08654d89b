package com.elmetia.account;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmetia.SdkTestCase;
import com.elmetia.open.KryptaniumAdapter;

import org.junit.Test;

public class ScratchTest extends SdkTestCase {

	@Test
	public void look() throws Exception {
		KryptaniumAdapter.showKryptaniumView();
		settle();
		tap(screen().findViewById(1003));
		dump(screen(), "");
	}

	static void dump(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		String id = "";
		try { id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : ""; } catch (Exception e) { id = " #" + view.getId(); }
		System.out.println(indent + view.getClass().getSimpleName() + id + text + (view.isEnabled() ? "" : " (off)"));
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				dump(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
