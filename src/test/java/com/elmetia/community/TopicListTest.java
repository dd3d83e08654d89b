package com.elmetia.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.core.panel.PanelManager;
import com.elmetia.open.KryptaniumAdapter;
import com.elmetia.res.ids.ResourceIds;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

import standin.server.TopicEndpoints;

/**
 * The community tab's topic list: categories, paging, pull to refresh, search and publishing, by
 * the user and from the host.
 */
public class TopicListTest extends CommunityTestCase {

	/** Pulls the view down by a finger's drag and lets the SDK answer. */
	private static void pull(View view) throws Exception {
		// All four events share one time stamp, so the drag is a press, moves from y 10 to 300 to
		// 500, and a release, all at x 10.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 300, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 500, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 500, 0));
		// settle lets the refresh that the gesture starts finish before rows are read.
		settle();
	}

	@Test
	public void listsByCategoryPagedAndRefreshed() throws Exception {
		JSONObject ann = addUser("1", "Ann");
		JSONObject bob = addUser("2", "Bob");
		String[] news = new String[16];
		for (int i = 0; i < news.length; i++) {
			news[i] = "News " + i;
		}
		// Sixteen topics in category 1 from Bob and one in category 2 from Ann make seventeen,
		// more than the 15 on a first page.
		post(bob, 1, null, news);
		post(ann, 2, null, "Tip one");
		loginAs(bob);
		ListView list = openCommunity();
		// The first page shows 15 rows, newest first: "Tip one", posted last, then "News 15".
		assertEquals(15, posts(list).size());
		assertEquals(Arrays.asList("Tip one", "News 15"), posts(list).subList(0, 2));

		post(ann, 2, null, "Tip two");
		loginAs(bob);
		// A topic posted after the list loaded stays hidden until a refresh.
		assertEquals("Tip one", posts(list).get(0));
		pull(top().findViewById(ResourceIds.pullRefreshView));
		assertEquals(Arrays.asList("Tip two", "Tip one", "News 15"), posts(list).subList(0, 3));

		list.setSelection(list.getCount() - 1);
		later(100);
		// Scrolling to the end loads the rest: 16 news plus two tips is 18, with the oldest, "News
		// 0", last at index 17.
		assertEquals(18, posts(list).size());
		assertEquals("News 0", posts(list).get(17));

		TextView tabTitle = (TextView) top().findViewById(ResourceIds.tabTitle);
		// The category menu opens on a tap on the title's grandparent; in that menu, item position
		// 1 is the Tips category, as the title check shows.
		tap((View) tabTitle.getParent().getParent());
		ListView categories = (ListView) findText(popup(), "Tips").getParent();
		categories.performItemClick(null, 1, categories.getItemIdAtPosition(1));
		settle();
		assertEquals("Tips", tabTitle.getText().toString());
		// Only the two category 2 topics remain.
		assertEquals(Arrays.asList("Tip two", "Tip one"), posts((ListView) top().findViewById(ResourceIds.topicList)));
	}

	@Test
	public void searchesAndReturnsToTheList() throws Exception {
		JSONObject ann = addUser("1", "Ann");
		String[] older = new String[15];
		for (int i = 0; i < older.length; i++) {
			older[i] = "Run " + i;
		}
		post(ann, 1, null, older);
		// This makes eighteen topics: fifteen fillers, then three, two of them with "ninja"; the
		// reply goes to "More ninja stars", as the opened topic shows below.
		post(ann, 1, null, "Ninja tricks", "Daily run", "More ninja stars");
		reply(ann, "A ninja's answer");
		loginAs(addUser("2", "Bob"));
		ListView list = openCommunity();
		list.setSelection(list.getCount() - 1);
		later(100);
		EditText search = (EditText) top().findViewById(ResourceIds.searchInput);
		// The query is upper case, yet it matches "Ninja" and "ninja", and it finds a reply as
		// well as topics.
		search.setText("NINJA");
		tap(top().findViewById(ResourceIds.searchButton));
		ArrayList<String> found = posts(list);
		// Sorted because only which results appear is checked, not their order.
		Collections.sort(found);
		assertEquals(Arrays.asList("A ninja's answer", "More ninja stars", "Ninja tricks"), found);
		tap(rows(list).get(posts(list).indexOf("A ninja's answer")));
		// A reply's result opens its topic, whose first row is the topic post.
		assertEquals("More ninja stars", posts((ListView) top().findViewById(ResourceIds.reply_list)).get(0));
		PanelManager.getTabHost().back(activity);

		// Clearing the text brings back the full 18-row list, newest first.
		search.setText("");
		settle();
		assertEquals(18, posts(list).size());
		assertEquals(Arrays.asList("More ninja stars", "Daily run", "Ninja tricks"), posts(list).subList(0, 3));
	}

	@Test
	public void publishesATopicWithAnImage() throws Exception {
		loginAs(addUser("1", "Ann"));
		ListView list = openCommunity();
		// The list's publish button asks for a category before the composer opens; the composer's
		// own publish button shares the id, so it is looked up again on the new page.
		tap(top().findViewById(ResourceIds.publishButton));
		pickInMenu("Tips");
		View publish = top().findViewById(ResourceIds.publishButton);
		assertFalse(publish.isEnabled());
		tap(top().findViewById(ResourceIds.topicAddImage));
		later(300);
		pickInMenu("Gallery");
		givePhoto(picture());
		// The chosen photo's preview loads asynchronously; publishing is checked as enabled only
		// once both photo and text are in.
		waitFor(() -> ((ImageView) top().findViewById(ResourceIds.imagePreview)).getDrawable() != null);
		((EditText) top().findViewById(ResourceIds.topicContent)).setText("My first ninja run");
		assertTrue(publish.isEnabled());
		tap(publish);

		assertEquals("My first ninja run", posts(list).get(0));
		ImageView image = (ImageView) rows(list).get(0).findViewById(ResourceIds.postImage);
		waitFor(() -> image.getDrawable() != null);
		// Choosing "Tips" stored category 2 on the server.
		assertEquals(2, TopicEndpoints.of(server).topics().get(0).getInt("category"));
	}

	@Test
	public void hostSharesAnImageIntoTheComposer() throws Exception {
		loginAs(addUser("1", "Ann"));
		File file = new File(activity.getCacheDir(), "run.png");
		Files.write(file.toPath(), picture());
		// The host's call opens the composer with the text filled in; after 300 ms a category is
		// picked from the menu.
		KryptaniumAdapter.shareImageToKT(file.getPath(), "My best run");
		settle();
		later(300);
		pickInMenu("News");
		assertEquals("My best run", ((EditText) top().findViewById(ResourceIds.topicContent)).getText().toString());
		waitFor(() -> ((ImageView) top().findViewById(ResourceIds.imagePreview)).getDrawable() != null);
		tap(top().findViewById(ResourceIds.publishButton));
		JSONObject topic = TopicEndpoints.of(server).topics().get(0);
		assertEquals("My best run", topic.getString("content"));
		// The published topic carries the shared text and exactly one uploaded image.
		assertEquals(1, topic.getJSONArray("images").length());
	}
}
