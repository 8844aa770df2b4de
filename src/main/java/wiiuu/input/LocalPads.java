package wiiuu.input;

/** Reads the Linux joystick devices and reports to a PadSink. */
public final class LocalPads {
    private final PadSink sink;
    private final boolean verbose;

    public LocalPads(PadSink sink, boolean verbose) {
        this.sink = sink;
        this.verbose = verbose;
    }

    public void start() {}
}
