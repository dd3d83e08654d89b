package org.cocos2dx.cpp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import com.elmetia.SdkTestCase;
import com.elmetia.open.KryptaniumAdapter;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start (README): does the Android host's part under Robolectric. It starts the SDK's
 * server stand-in with the game registered, launches the game's activity (which starts the SDK) and
 * opens the SDK's panel through KryptaniumAdapter as the game's C++ side does. It writes pictures of
 * the game and of the panel under target/ and prints what is shown. It asserts nothing and is not
 * part of the test command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner extends SdkTestCase {

	@Test
	public void start() throws Exception {
		show("game", activity.getWindow().getDecorView(), "start.png");
		// settle lets the panel show before it is drawn.
		KryptaniumAdapter.showKryptaniumView();
		settle();
		show("panel", screen(), "panel.png");
	}

	private static void show(String what, View root, String picture) throws Exception {
		// A view that was never laid out is 0 wide. Bitmap.createBitmap throws on a size of 0, so
		// the picture is at least 1x1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1),
				Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// target/ must already exist, since FileOutputStream creates no directories.
		File file = new File("target", picture);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Shown, the " + what + ": " + root.getWidth() + "x" + root.getHeight()
				+ ", picture " + file);
		print(root, "  ");
	}

	private static void print(View view, String indent) {
		// Invisible and gone views are skipped along with their children, so only what is visible
		// gets printed.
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
