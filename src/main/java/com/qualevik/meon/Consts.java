package com.qualevik.meon;

/**
 * Constants of the share list and of the billing answers.
 */
public final class Consts {
	/** Parts of the package names of the apps that the share list keeps: mail, messaging and social apps. */
	public static final String[] shareApps = { "mail", "android.gm", "mms", "messaging", "sms", "facebook", "twitter", "whatsapp" };

	/** The state of a purchase, as the billing service reports it. */
	public enum PurchaseState { PURCHASED, CANCELED }

	/** The billing service's answer to a request. */
	public enum ResponseCode { RESULT_OK, RESULT_USER_CANCELED, RESULT_ERROR }

	private Consts() {
	}
}
