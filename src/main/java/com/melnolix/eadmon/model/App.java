/*
 * Holds an app's text fields, filled by AppHelper.toApp from both listing and detail responses.
 * Every field has a plain getter and setter with no checks; a field is null until set, but toApp
 * sets all of them through str, so an app from the server holds "" for any key the response lacks.
 */
package com.melnolix.eadmon.model;

/**
 * App de la administracion. El listado solo trae id, nameApp, name, image y themeId;
 * el detalle trae el resto.
 */
public class App {
	/**
	 * coments and linkMarket keep the spelling of the JSON keys that AppHelper.toApp reads into
	 * them.
	 */
	private String id, nameApp, name, image, themeId, theme;
	private String organism, element, type, coments, linkMarket;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }

	public String getNameApp() { return nameApp; }
	public void setNameApp(String nameApp) { this.nameApp = nameApp; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getImage() { return image; }
	public void setImage(String image) { this.image = image; }

	public String getThemeId() { return themeId; }
	public void setThemeId(String themeId) { this.themeId = themeId; }

	public String getTheme() { return theme; }
	public void setTheme(String theme) { this.theme = theme; }

	public String getOrganism() { return organism; }
	public void setOrganism(String organism) { this.organism = organism; }

	public String getElement() { return element; }
	public void setElement(String element) { this.element = element; }

	public String getType() { return type; }
	public void setType(String type) { this.type = type; }

	public String getComents() { return coments; }
	public void setComents(String coments) { this.coments = coments; }

	public String getLinkMarket() { return linkMarket; }
	public void setLinkMarket(String linkMarket) { this.linkMarket = linkMarket; }
}
