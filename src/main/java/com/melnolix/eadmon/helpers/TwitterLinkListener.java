package com.melnolix.eadmon.helpers;

/**
 * Recibe las pulsaciones de LinkifyWithTwitter: la url de un enlace o el tag del TextView.
 */
public interface TwitterLinkListener {
	void manageLink(Object content);
}
