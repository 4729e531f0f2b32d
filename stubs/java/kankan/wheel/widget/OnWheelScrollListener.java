// Replacement for the kankan wheel widget, written for this app from its callers.
package kankan.wheel.widget;

/** Avisado al empezar y al terminar un arrastre de la rueda. */
public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);
	void onScrollingFinished(WheelView wheel);
}
