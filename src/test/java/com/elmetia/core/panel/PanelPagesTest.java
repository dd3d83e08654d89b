package com.elmetia.core.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ListView;

import com.elmetia.SdkTestCase;
import com.elmetia.open.KryptaniumAdapter;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.userlist.ItemListController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.GameEndpoints;

/**
 * The pages the panel opens: the more-games list, the image viewer and the screenshot preview.
 */
public class PanelPagesTest extends SdkTestCase {

	@Test
	public void moreGamesListsTheStoreInPagesOf15AndOpensAGame() throws Exception {
		// Seventeen games: 15 fill the first page and two come on the next one.
		for (int i = 1; i <= 17; i++) {
			GameEndpoints.of(server).addGame(new JSONObject().put("name", "Game " + i)
					.put("open_url", "http://games.example/" + i));
		}
		KryptaniumAdapter.showKryptaniumView();
		settle();
		tap(findText(screen(), "More games"));
		ItemListController games = (ItemListController) PanelManager.getTabHost().getTopController();
		final ListView list = (ListView) games.getView().findViewById(ResourceIds.listView);
		assertEquals(15, list.getCount());
		assertNotNull(findText(list, "Game 1"));

		// Selecting row 14, the last of the first page, loads the next page, and the count reaches
		// 17 asynchronously.
		list.setSelection(14);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getCount() == 17;
			}
		});
		// Position 16 is the seventeenth game, whose open URL must be the next started activity's
		// data.
		list.performItemClick(null, 16, 16);
		assertEquals("http://games.example/17", shadowOf(activity).getNextStartedActivity().getDataString());
		// The second nav slot leaves the list, leaving only the panel's root page.
		tap(games.getView().findViewById(ResourceIds.navSecondSlot));
		assertEquals(1, PanelManager.getTabHost().getControllerCount());
	}

	@Test
	public void imageViewerShowsBytesAPathAndAUrlAndClosesOnATap() throws Exception {
		byte[] png = picture();
		String url = server.storeFile(png);
		String path = file(png).getPath();
		// Each row gives exactly one source: raw bytes, a file path or a server URL.
		Object[][] images = { { png, null, null }, { null, path, null }, { null, null, url } };
		for (Object[] image : images) {
			PageUtils.showImageDataDialog((byte[]) image[0], (String) image[1], (String) image[2]);
			Dialog viewer = waitForImage();
			ImageView view = (ImageView) viewer.findViewById(ResourceIds.preview_image);
			long now = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
			// A press and a release at the same point, 50 ms apart, make a tap on the image.
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
			// Idling a second lets the viewer's closing run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertFalse(viewer.isShowing());
		}
	}

	@Test
	public void screenshotPreviewShowsTheShotThenClosesItself() throws Exception {
		PageUtils.showImageDialog(activity.getContentResolver(), file(picture()).getPath());
		Dialog preview = waitForImage();
		Animation pulse = preview.findViewById(ResourceIds.preview_image).getAnimation();
		// Each round idles 600 ms and then advances the pulse by hand, for at most four rounds or
		// 2.4 s, stopping early once the preview has closed.
		for (int i = 0; i < 4 && preview.isShowing(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			pulse.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
		}
		assertFalse(preview.isShowing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a device does, so bytes that are no picture give none
	public void unreadableImagesCloseTheViewerAndThePreview() throws Exception {
		String gone = new File(activity.getCacheDir(), "gone.png").getPath();
		// Bytes that are not an image, and a path to a file that is never written.
		Object[][] images = { { "no picture".getBytes(), null }, { null, gone } };
		for (Object[] image : images) {
			PageUtils.showImageDataDialog((byte[]) image[0], (String) image[1], null);
			waitForClose();
			// Each failure shows the same toast.
			assertEquals("The image could not be loaded.", ShadowToast.getTextOfLatestToast());
		}
		// The preview closes on a missing file as well.
		PageUtils.showImageDialog(activity.getContentResolver(), gone);
		waitForClose();
	}

	/** Waits until the newest dialog, once shown, has closed. */
	private static void waitForClose() throws Exception {
		// Settling first makes sure the dialog has been shown, so it is the one getLatestDialog
		// returns.
		settle();
		final Dialog dialog = ShadowDialog.getLatestDialog();
		waitFor(() -> !dialog.isShowing());
	}

	private File file(byte[] data) throws Exception {
		// Every call writes the same shot.png, replacing what an earlier call wrote.
		File file = new File(activity.getCacheDir(), "shot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}

	/** Waits until the newest dialog shows the 40x30 picture and returns that dialog. */
	private static Dialog waitForImage() throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Drawable image = ((ImageView) screen().findViewById(ResourceIds.preview_image)).getDrawable();
				// The wait goes on for anything other than a BitmapDrawable of exactly that size,
				// null included.
				return image instanceof BitmapDrawable && ((BitmapDrawable) image).getBitmap().getWidth() == 40
						&& ((BitmapDrawable) image).getBitmap().getHeight() == 30;
			}
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		return dialog;
	}
}
