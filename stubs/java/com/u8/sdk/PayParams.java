package com.u8.sdk;

/**
 * Stand-in for the U8 plug-in framework's payment parameters (outside code that no registry
 * serves). The project only hands it on, so it holds nothing.
 */
public class PayParams {
}
