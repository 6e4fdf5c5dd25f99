/*
 * Maps the three payment button ids to their methods, returning null for a null or unknown id;
 * toString gives each constant's uppercase label.
 */
package com.fenvevo.merchant.Models;

public enum PaymentMethod {
	CASH("CASH"),
	MOBILE("MOBILE"),
	CARD("CARD");

	private String mPaymentMethod;

	public static PaymentMethod create(String id) {
		if (id == null) return null;
		switch (id) {
			case "cash_payment_button":
				return CASH;
			case "mobile_payment_button":
				return MOBILE;
			case "card_payment_button":
				return CARD;
			default:
				return null;
		}
	}

	PaymentMethod(String paymentMethod) {
		mPaymentMethod = paymentMethod;
	}

	@Override
	public final String toString() {
		return mPaymentMethod;
	}
}
