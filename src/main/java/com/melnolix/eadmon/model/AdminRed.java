package com.melnolix.eadmon.model;

/**
 * Perfil de un organismo en una red social. element es el nombre del proveedor
 * y theme el de la categoria.
 */
public class AdminRed {
	private String name, nameNet, organism, element, theme, linkuser, icon;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getNameNet() { return nameNet; }
	public void setNameNet(String nameNet) { this.nameNet = nameNet; }

	public String getOrganism() { return organism; }
	public void setOrganism(String organism) { this.organism = organism; }

	public String getElement() { return element; }
	public void setElement(String element) { this.element = element; }

	public String getTheme() { return theme; }
	public void setTheme(String theme) { this.theme = theme; }

	public String getLinkuser() { return linkuser; }
	public void setLinkuser(String linkuser) { this.linkuser = linkuser; }

	public String getIcon() { return icon; }
	public void setIcon(String icon) { this.icon = icon; }
}
