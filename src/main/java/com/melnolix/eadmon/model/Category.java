package com.melnolix.eadmon.model;

/**
 * Categoria (tematica) de apps o de perfiles sociales.
 */
public class Category {
	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** El adaptador de la rueda muestra String.valueOf(item): el nombre. */
	@Override
	public String toString() {
		return name;
	}
}
