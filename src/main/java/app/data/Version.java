package app.data;

/**
 * A watched app: its package or process name, and the lowest app version the entry covers.
 */
public class Version {
    private final String name;
    private final int major;
    private final int minor;
    private final int patch;

    public Version(String name) {
        this(name, 0, 0, 0);
    }

    public Version(String name, int major, int minor, int patch) {
        this.name = name;
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    public String getName() {
        return this.name;
    }
}
