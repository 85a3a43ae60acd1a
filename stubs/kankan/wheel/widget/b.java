/*
 * Stand-in for the obfuscated android-wheel library (kankan.wheel.widget), written from this
 * project's calls: hears each change of a wheel's current item.
 */
package kankan.wheel.widget;

public interface b {

    void a(WheelView wheel, int oldValue, int newValue);
}
