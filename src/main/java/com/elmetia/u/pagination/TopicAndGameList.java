/*
 * Parses three separate lists from one JSON object: topics, topic images and games, under
 * "topics", "topic_images" and "games". Each list is cleared before it is filled, so parsing again
 * replaces the old contents, and a missing array leaves that list empty. The getters return the
 * live lists, so callers see later parses and can change them. Each element goes through
 * TopicDetail.parse or GameItem.parse, and whatever that returns is added.
 */
package com.elmetia.u.pagination;

import com.elmetia.user.GameItem;
import com.elmetia.user.TopicDetail;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicAndGameList implements JsonParsable {

	private ArrayList<TopicDetail> topics = new ArrayList<TopicDetail>();

	private ArrayList<TopicDetail> topicImages = new ArrayList<TopicDetail>();

	private ArrayList<GameItem> games = new ArrayList<GameItem>();

	public ArrayList<TopicDetail> getTopics() {
		return topics;
	}

	public ArrayList<TopicDetail> getTopicImages() {
		return topicImages;
	}

	public ArrayList<GameItem> getGames() {
		return games;
	}

	@Override
	public void fromJSON(JSONObject json, String s) {
		topics.clear();
		JSONArray nuTopics = json.optJSONArray("topics");
		int c = nuTopics == null ? 0 : nuTopics.length();

		for (int i = 0; i < c; i++) {
			// Topics and topic images share the TopicDetail parser and differ only in the array
			// they come from.
			TopicDetail topic = TopicDetail.parse(nuTopics.optJSONObject(i));
			topics.add(topic);
		}

		topicImages.clear();
		JSONArray nuTopicImages = json.optJSONArray("topic_images");
		c = nuTopicImages == null ? 0 : nuTopicImages.length();
		for (int i = 0; i < c; i++) {
			TopicDetail topic = TopicDetail.parse(nuTopicImages.optJSONObject(i));
			topicImages.add(topic);
		}

		games.clear();
		JSONArray nuGames = json.optJSONArray("games");
		c = nuGames == null ? 0 : nuGames.length();
		for (int i = 0; i < c; i++) {
			GameItem game = GameItem.parse(nuGames.optJSONObject(i));
			games.add(game);
		}
	}

}
