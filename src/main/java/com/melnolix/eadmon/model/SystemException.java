package com.melnolix.eadmon.model;

/**
 *
 * Clase para representar una excepcion del sistema.
 *
 *
 *
 */
public class SystemException extends Exception {

  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = -4842317411137457573L;
  //excepcion padre.
  private Exception parent;
  //mensaje.
  private String msg;

  /**
   *
   * Constructor con la excepcion y el mensaje.
   *
   * @param obj
   * @param message
   *
   */
  public SystemException(final Exception obj, final String message) {
    // Nothing is passed to Exception, so getMessage() and getCause() return null; the message and
    // cause are read through getMsg() and getParent().
    this.parent = obj;
    this.msg = message;
  }

  /**
   *
   * Constructor con la excepcion.
   *
   * @param obj
   *
   */
  public SystemException(final Exception obj) {
    this.parent = obj;
    // An empty string, not null, so getMsg() on an exception built here never returns null.
    this.msg = "";
  }

  /**
   *
   * Devuelve la excepcion padre.
   *
   * @return parent.
   *
   */
  public Exception getParent() {
    return parent;
  }

  /**
   *
   * Devuelve el mensaje de la excepcion.
   *
   * @return msg.
   *
   */
  public String getMsg() {
    return msg;
  }
}
