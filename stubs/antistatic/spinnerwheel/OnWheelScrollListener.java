/*
 * Stand-in for antistatic.spinnerwheel (android-spinnerwheel), which no registry serves: listener of the start
 * and end of a drag of a wheel.
 */
package antistatic.spinnerwheel;

/** Avvisato quando l'utente comincia e finisce di trascinare la rotella. */
public interface OnWheelScrollListener {

	void onScrollingStarted(AbstractWheel wheel);

	void onScrollingFinished(AbstractWheel wheel);
}
