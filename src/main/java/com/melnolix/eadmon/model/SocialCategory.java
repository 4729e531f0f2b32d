package com.melnolix.eadmon.model;

import com.melnolix.eadmon.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Proveedor social (Facebook, Twitter, YouTube) con sus categorias.
 */
public class SocialCategory {
	private String elementId;
	private String name;
	// facebook | twitter | youtube
	private String picker;
	private List<Category> listCategory = new ArrayList<Category>();

	public String getElementId() { return elementId; }
	public void setElementId(String elementId) { this.elementId = elementId; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public void setPicker(String picker) { this.picker = picker; }

	public List<Category> getListCategory() { return listCategory; }
	public void setListCategory(List<Category> listCategory) { this.listCategory = listCategory; }

	/** Numero de categorias. */
	public int getSize() {
		return listCategory.size();
	}

	/** Drawable del selector del proveedor; 0 si el picker es desconocido. */
	public int getImageId() {
		if ("facebook".equals(picker)) return R.drawable.picker_facebook;
		if ("twitter".equals(picker)) return R.drawable.picker_twitter;
		if ("youtube".equals(picker)) return R.drawable.picker_youtube;
		return 0;
	}
}
