/*
 * Route controller that, on start, shows a new MsgBoxListPage built with the application context
 * and no intent. On pause it marks the open-msgbox action handled, the same mark MsgBoxListPage
 * sets when its view is created.
 */
package com.elmetia.msgbox;

import com.elmetia.core.AppContext;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.core.panel.RouteController;
import com.elmetia.widget.ControllerContainer;

public class MsgBoxPageController extends RouteController {
	public MsgBoxPageController(ControllerContainer container) {
		super(container);

	}

	@Override
	protected void onStart() {		
		setController(new MsgBoxListPage(AppContext.getContext(), null), null, null);
	}

	@Override
	public void onPause(){
		PanelManager.markActionHandled("action-open-msgbox");
		super.onPause();
	}
}
