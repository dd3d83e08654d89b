/*
 * Route page that hosts the topic main controller. onStart installs a new TopicMainController with
 * null intent and package data, and onPause clears PublishSource before the base pause runs.
 */
package com.elmetia.community.topic;

import com.elmetia.core.AppContext;
import com.elmetia.core.panel.RouteController;
import com.elmetia.widget.ControllerContainer;

public class PublishHostPage extends RouteController {

	public PublishHostPage(ControllerContainer container) {
		super(container);
	}
	
	@Override
    protected void onStart() {
		TopicMainController topicMain = new TopicMainController(AppContext.getContext(), null, null);
		setController(topicMain, null, null);
	}
	
	@Override
	public void onPause() {
		PublishSource.reset();
		super.onPause();
	}

}
