package com.u8.sdk;

/**
 * Stand-in for the U8 plug-in framework's base plug-in type (outside code that no registry
 * serves): only the member that this project calls.
 */
public interface IPlugin {

	boolean isSupportMethod(String methodName);
}
