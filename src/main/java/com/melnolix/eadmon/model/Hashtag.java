package com.melnolix.eadmon.model;

/**
 * Clase para representar un hashtag de un tweet.
 */
public class Hashtag {
}
