package com.elmetia.open;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The game's C++ side opens and closes the SDK's panel through KryptaniumAdapter and hears of it.
 */
public class PanelHostTest extends HostCase {

	@Test
	public void panelOpensAndClosesAndTheHostHearsIt() throws Exception {
		KryptaniumAdapter.setOnAppearListener(null, null);
		KryptaniumAdapter.setOnDisappearListener(null, null);
		assertTrue(KryptaniumAdapter.isEnabled());
		assertFalse(KryptaniumAdapter.isShowing());

		KryptaniumAdapter.showKryptaniumView();
		heard("dispatchEvent2C4ElmeTia what=0 ");
		assertTrue(KryptaniumAdapter.isShowing());
		assertTrue(screen().isShown());

		KryptaniumAdapter.dismiss();
		heard("dispatchEvent2C4ElmeTia what=1 ");
		assertFalse(KryptaniumAdapter.isShowing());
	}
}
