/*
 * Holds a store item's id and price, and splits a display price string into a currency symbol, a
 * format template and a float amount. The fields are public and start at placeholder values that
 * setPrice replaces.
 */
package com.lanlerel.store;

import android.annotation.SuppressLint;

import com.lanlerel.px.Log;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SkuInfo {

	public SkuInfo(String sku) {
		this.sku = sku;
		this.price = "0";
		this.numericPrice = 0;
		this.priceLocale = "UNKNOWN";
		this.priceFormat = "???";
		this.isoPrice = 0.0f;
		this.isoCurrency = "UNKNOWN";
	}
	public SkuInfo(String sku, String price, float isoPrice, String isoCurrency) {
		this.sku = sku;
		this.price = price;
		this.numericPrice = 0;
		this.priceLocale = "UNKNOWN";
		this.priceFormat = "???";
		this.isoPrice = 0.0f;
		this.isoCurrency = "UNKNOWN";
		setPrice(price, isoPrice, isoCurrency);
	}

	public String getSKU() {return this.sku;}
	
	public void setPrice(String price, float isoPrice, String isoCurrency) {
		this.price = price;
		this.priceLocale = "UNKNOWN";
		this.isoPrice = isoPrice;
		this.isoCurrency = isoCurrency;

		// The groups are optional leading non-digits, digit runs joined by dots, commas or single
		// spaces, and optional trailing non-digits. For "$1,299.99", group 1 is "$", group 2 is
		// "1,299.99" and group 3 is null, so priceLocale becomes "$" and priceFormat becomes
		// "$%n"; with a US default locale the amount parses to 1299.99.
		Matcher matcher = Pattern.compile("(\\D+)?((?:\\s?\\d+[.,]?)+)(\\D+)?").matcher(this.price);
		if (matcher.find()) {
			try {
				NumberFormat nformat = NumberFormat.getInstance(Locale.getDefault());

				String preSymbol = matcher.group(1);
				String amount = matcher.group(2).replaceAll("[\\s]", "");
				String suffix = matcher.group(3);

				priceLocale =   preSymbol != null ? preSymbol : 
						suffix != null ? suffix : "?";
				// Java's \s does not match the non-breaking space, so one left between the amount
				// and the symbol would otherwise stay in the symbol.
				priceLocale = priceLocale.replaceAll("\u00A0", "");
				this.priceFormat = (preSymbol!=null?preSymbol:"") + "%n" + (suffix!=null?suffix:"");
				this.numericPrice = (nformat.parse(amount)).floatValue();
			} catch (Exception e) {
				Log.d("SkuInfo", e.toString());
				this.numericPrice = 0f;
			}
		} else {
			// With no digits there is no match: numericPrice becomes 0, priceLocale stays
			// "UNKNOWN" and the earlier priceFormat is kept.
			Log.d("SkuInfo", "Regex didnt match: "+price);
			this.numericPrice = 0f;
		}
	}
	@Override
	@SuppressLint("DefaultLocale")
	public String toString(){ 
		return String.format("SkuInfo [sku: %s, price: %s, priceLocale: %s]", sku, price, priceLocale); 
	}

	public String sku;
	public String price;
	public float numericPrice;
	public String priceLocale;
	public String priceFormat;
	public float isoPrice;
	public String isoCurrency;
}
