// Replacement for the kankan wheel widget, written for this app from its callers.
package kankan.wheel.widget;

/** Avisado cuando cambia el elemento actual de la rueda. */
public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
