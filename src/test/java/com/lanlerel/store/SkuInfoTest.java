package com.lanlerel.store;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkuInfoTest {
	private static String parsed(SkuInfo info) {
		return info.numericPrice + " " + info.priceLocale + " " + info.priceFormat;
	}

	@Test
	public void priceSplitsIntoAmountSymbolAndFormat() {
		// en-US, as the sandbox runs
		assertEquals("1299.99 $ $%n", parsed(new SkuInfo("a", "$1,299.99", 0, "USD")));
		SkuInfo info = new SkuInfo("b", "1.99\u00A0\u20AC", 0, "EUR");
		assertEquals("1.99 \u20AC %n\u00A0\u20AC", parsed(info));
		// No digits: no amount, the format stays as it was.
		info.setPrice("free", 0, "EUR");
		assertEquals("0.0 UNKNOWN %n\u00A0\u20AC", parsed(info));
	}
}
