package com.elmetia.core.panel;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmetia.SdkTestCase;
import com.elmetia.open.KryptaniumAdapter;

import org.junit.Test;

public class PanelTest extends SdkTestCase {

	@Test
	public void explore() throws Exception {
		KryptaniumAdapter.showKryptaniumView();
		settle();
		print(screen(), "");
	}

	static void print(View view, String indent) {
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + " " + (view.getId() > 0x7f000000 ? view.getResources().getResourceEntryName(view.getId()) : view.getId()) + text + (view.getVisibility() != View.VISIBLE ? " HIDDEN" : "") + (view.isSelected() ? " SEL" : ""));
		if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
