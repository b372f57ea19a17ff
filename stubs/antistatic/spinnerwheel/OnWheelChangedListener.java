/*
 * Stand-in for antistatic.spinnerwheel (android-spinnerwheel), which no registry serves: listener of the
 * current-item changes of a wheel.
 */
package antistatic.spinnerwheel;

/** Avvisato quando cambia la voce corrente della rotella (trascinamento o setCurrentItem). */
public interface OnWheelChangedListener {

	void onChanged(AbstractWheel wheel, int oldValue, int newValue);
}
