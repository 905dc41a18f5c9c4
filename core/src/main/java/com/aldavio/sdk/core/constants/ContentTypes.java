/*
 * String constants naming the content kinds: URL content, card content and custom.
 */
package com.aldavio.sdk.core.constants;

public interface ContentTypes {

	public final static String URL_CONTENT = "URL_CONTENT";
	public final static String CARD_CONTENT = "CARD_CONTENT";
	public final static String CUSTOM = "CUSTOM";

}
