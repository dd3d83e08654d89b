package com.elmetia.redeem.ui;

import com.elmetia.open.KTAccountManager;

/**
 * How DialogManager shows the redeem dialog, and the dialog it made.
 */
public class DialogOptions {

	/**
	 * Whether the dialog has its close button.
	 */
	public boolean closable;

	public boolean cancelable;

	public int requestType;

	/**
	 * The dialog DialogManager made from these options. It is null until then.
	 */
	public ModalDialog dialog;

	/**
	 * Told that the login was cancelled when the dialog is closed by hand.
	 */
	public KTAccountManager.KTLoginListener loginListener;
}
