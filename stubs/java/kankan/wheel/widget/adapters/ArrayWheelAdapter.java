// Replacement for the kankan wheel widget, written for this app from its callers.
package kankan.wheel.widget.adapters;

import android.content.Context;

import java.util.List;

/** Adaptador sobre una lista; el texto de cada elemento es String.valueOf(elemento). */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {
	private final List<?> items;

	public ArrayWheelAdapter(Context context, List<?> items) {
		super(context);
		this.items = items;
	}

	@Override
	protected CharSequence getItemText(int index) {
		return index >= 0 && index < items.size() ? String.valueOf(items.get(index)) : null;
	}

	@Override
	public int getItemsCount() {
		return items.size();
	}
}
