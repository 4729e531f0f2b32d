package com.melnolix.eadmon.model;

/**
 *
 * Clase para representar un Tweet.
 *
 *
 *
 */
public class Article {
  //identificador del texto.
  private String articleId;
  //contenido del texto
  private String content;

  private String userName;

  private String userScreenName;

  private String userImage;

  /**
   * The date is kept as text exactly as given; nothing here parses or checks its format.
   */
  private String dateString;

  /**
   * This field and the next two each hold one object, not a collection. No constructor sets them,
   * so they stay null until their setters are called.
   */
  private UserMention userMentions;

  private Hashtag hashtags;

  private UrlInTweet urlsInTweet;

  /**
   * Only the seven-argument constructor and setFromUser assign this; objects built by the other
   * constructors return null from getFromUser.
   */
  private String fromUser;

  public String getFromUser() {
    return fromUser;
  }
  public void setFromUser(String user) {
    fromUser = user;
  }


  /**
   * Constructor sin parametros
   */
  public Article(){
    //Do nothing
  }

  /**
   *
   * Constructor con el identificador, contenido y fecha.
   * @param tweetContent
   * @param artId
   * @param dateStr
   *
   */
  public Article(final String tweetContent, final String artId, 
      final String dateStr){
    // Argument order is content, id, date. Every parameter is a String, so swapped arguments still
    // compile and fill the wrong fields.
    articleId = artId;
    content = tweetContent;
    dateString= dateStr;
  }

  /**
   *
   * Constructor con el identificador, contenido, fecha, imagen, nombre de usuario y usuario.
   *
   * @param tweetContent
   * @param artId
   * @param dateStr
   * @param userIm
   * @param userNam
   * @param userScreenNam
   *
   */
  public Article(final String tweetContent, final String artId, final String dateStr, 
      final String userIm, final String userNam, final String userScreenNam){
    // The first three arguments keep the order of the three-argument constructor; fromUser is left
    // null.
    articleId = artId;
    content = tweetContent;
    dateString= dateStr;
    userImage = userIm;
    userName = userNam;
    userScreenName = userScreenNam;
  }

  /**
   *
   * Constructor con el autor, contenido, imagen, identificador, fecha, nombre de usuario y usuario.
   *
   */
  public Article(final String userScreen, final String tweetContent, final String userIm, 
      final String artId, final String dateStr, final String userNam, 
      final String userScreenNam){
    // Unlike the six-argument constructor, the author comes first, content second and the id
    // fourth. A call written for the other order still compiles because all parameters are
    // Strings, but it fills the wrong fields.
    articleId = artId;
    fromUser = userScreen;
    content = tweetContent;
    dateString = dateStr;
    userImage = userIm;
    userName = userNam;
    userScreenName = userScreenNam;
  }

  /** 
   *
   * Devuelve el identificador
   *
   * @return artId
   *
   */
  public String getArticleId() {
    return articleId;
  }

  /** 
   *
   * Establece el identificador
   *
   * @param artId
   *
   */
  public void setArticleId(final String artId) {
    this.articleId = artId;
  }

  /** 
   *
   * Devuelve el contenido del tweet
   *
   * @return content
   *
   */
  public String getContent() {
    return content;
  }

  /** 
   *
   * Establece el contenido
   *
   * @param tweetContent
   *
   */
  public void setContent(final String tweetContent) {
    this.content = tweetContent;
  }

  /** 
   *
   * Obtiene el nombre de usuario
   *
   * @return userName
   *
   */
  public String getUserName() {
    return userName;
  }

  /** 
   *
   * Establece nombre de usuario
   *
   * @param userNam
   *
   */
  public void setUserName(final String userNam) {
    this.userName = userNam;
  }

  /** 
   *
   * Obtiene el usuario
   *
   * @return userScreenName
   *
   */
  public String getUserScreenName() {
    return userScreenName;
  }

  /** 
   *
   * Establece el usuario
   *
   * @param userScreenNam
   *
   */
  public void setUserScreenName(final String userScreenNam) {
    this.userScreenName = userScreenNam;
  }

  /** 
   *
   * Obtiene la imagen del usuario
   *
   * @return userImage
   *
   */
  public String getUserImage() {
    return userImage;
  }

  /** 
   *
   * Establece la imagen del usuario
   *
   * @param userIm
   *
   */
  public void setUserImage(final String userIm) {
    this.userImage = userIm;
  }

  /** 
   *
   * Obtiene la fecha como un String
   *
   * @return dateString
   *
   */
  public String getDateString() {
    return dateString;
  }

  /** 
   *
   * Establece la fecha como un String
   *
   * @param dateStr
   *
   */
  public void setDateString(final String dateStr) {
    this.dateString = dateStr;
  }

  /** 
   *
   * Obtiene el userMentions
   *
   * @return userMentions
   *
   */
  public UserMention getUserMentions() {
    return userMentions;
  }

  /** 
   *
   * Establece el userMentions
   *
   * @param userMentions
   *
   */
  public void setUserMentions(final UserMention userMentions) {
    this.userMentions = userMentions;
  }

  /** 
   *
   * Obtiene el hastag
   *
   * @return hastag
   *
   */
  public Hashtag getHashtags() {
    return hashtags;
  }

  /** 
   *
   * Establece el hastag
   *
   * @param hastag
   *
   */
  public void setHashtags(final Hashtag hastag) {
    this.hashtags = hastag;
  }

  /** 
   *
   * Obtiene las urlInTweet
   *
   * @return urlsInTweet
   *
   */
  public UrlInTweet getUrlsInTweet() {
    return urlsInTweet;
  }

  /** 
   *
   * Establece las urlInTweet
   *
   * @param urlInTweet
   *
   */
  public void setUrlsInTweet(final UrlInTweet urlInTweet) {
    this.urlsInTweet = urlInTweet;
  }
}
