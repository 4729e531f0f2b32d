package com.melnolix.eadmon.model;

/**
 * Clase para representar una url de un tweet.
 */
public class UrlInTweet {
}
