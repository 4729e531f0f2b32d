package com.melnolix.eadmon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * Spinner de categorías de la pantalla de aplicaciones (layout app_fragment). Solo avisa de las
 * categorías elegidas: la selección que el Spinner hace por sí mismo al mostrarse no llega al
 * listener, así la lista empieza sin filtrar.
 */
public class CustomSpinner extends Spinner {
	public CustomSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
		super.setOnItemSelectedListener(new OnItemSelectedListener() {
			private boolean first = true;

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (first)
					first = false;
				else
					listener.onItemSelected(parent, view, position, id);
			}

			public void onNothingSelected(AdapterView<?> parent) {
				listener.onNothingSelected(parent);
			}
		});
	}
}
