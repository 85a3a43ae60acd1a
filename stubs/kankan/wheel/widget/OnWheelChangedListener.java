/*
 * Stand-in for the android-wheel library (kankan.wheel.widget), written from this
 * project's calls: hears each change of a wheel's current item.
 */
package kankan.wheel.widget;

public interface OnWheelChangedListener {

    void onChanged(WheelView wheel, int oldValue, int newValue);
}
