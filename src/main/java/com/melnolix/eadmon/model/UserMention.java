package com.melnolix.eadmon.model;

/**
 * Clase para representar una mención de usuario en un tweet.
 */
public class UserMention {
}
