/*
 * Hosts the hot page as a route controller, which installs a new YpHotPage built on the
 * application context when it starts.
 */
package com.elmetia.hotpage;

import com.elmetia.core.AppContext;
import com.elmetia.core.panel.RouteController;
import com.elmetia.widget.ControllerContainer;

public class YpHotPageDialog extends RouteController
{
	
    public YpHotPageDialog(ControllerContainer container)
    {
		super(container);
	}
    
	@Override
	protected void onStart()
    {
        setController(new YpHotPage(AppContext.getContext()), null, null);
    }
}
