package com.melnolix.eadmon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner de categorías de la pantalla de aplicaciones (layout app_fragment).
 */
public class CustomSpinner extends Spinner {
	public CustomSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
