// Replacement for the kankan wheel widget, written for this app from its callers.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Adaptador de rueda cuyos elementos son un layout (o un TextView) con un texto. */
public abstract class AbstractWheelTextAdapter {
	public static final int NO_RESOURCE = 0;

	protected Context context;
	protected int itemResource, itemTextResource, textSize = 18;

	protected AbstractWheelTextAdapter(Context context) {
		this(context, NO_RESOURCE, NO_RESOURCE);
	}

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		this.itemResource = itemResource;
		this.itemTextResource = itemTextResource;
	}

	public void setItemTextResource(int itemTextResource) {
		this.itemTextResource = itemTextResource;
	}

	/** Tamaño del texto en sp. */
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public View getItem(int index, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			if (itemResource == NO_RESOURCE) {
				TextView tv = new TextView(context);
				tv.setGravity(Gravity.CENTER);
				view = tv;
			} else {
				view = LayoutInflater.from(context).inflate(itemResource, parent, false);
			}
		}
		View t = itemTextResource != NO_RESOURCE ? view.findViewById(itemTextResource) : view;
		CharSequence text = getItemText(index);
		if (t instanceof TextView && text != null) {
			((TextView) t).setText(text);
			((TextView) t).setTextSize(textSize);
		}
		return view;
	}

	protected abstract CharSequence getItemText(int index);

	public abstract int getItemsCount();
}
