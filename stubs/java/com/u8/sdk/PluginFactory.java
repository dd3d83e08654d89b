package com.u8.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the U8 plug-in framework's factory (outside code that no registry serves). It
 * creates the plug-in configured for a plug-in type; type 7, the carrier payment, is the billing
 * stand-in OperatorPayStandIn.
 */
public class PluginFactory {

	private static PluginFactory instance;

	private final Map<Integer, String> pluginClasses = new HashMap<Integer, String>();

	private PluginFactory() {
		pluginClasses.put(IOperatorPay.PLUGIN_TYPE, OperatorPayStandIn.class.getName());
	}

	public static PluginFactory getInstance() {
		if (instance == null) {
			instance = new PluginFactory();
		}
		return instance;
	}

	/** Creates the plug-in configured for the type, or returns null when none is. */
	public Object initPlugin(int type) {
		String name = pluginClasses.get(type);
		if (name == null) {
			return null;
		}
		try {
			return Class.forName(name).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
