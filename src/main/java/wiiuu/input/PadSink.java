/*
 * Receives pad events; LocalPads calls it from a separate reader thread per device, so calls can
 * arrive concurrently.
 */
package wiiuu.input;

/** Where game pads report to; controllers count from 1. */
public interface PadSink {
    void button(int controller, PadButton button, boolean press);

    void stick(int controller, int stick, float x, float y);

    void releaseAll(int controller);
}
