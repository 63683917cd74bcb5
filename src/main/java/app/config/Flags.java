package app.config;

/**
 * Build flags of the SDK: whether this build carries video and whether it is a debug build.
 */
public final class Flags {
    /**
     * Video support of this build; {@code Constants.SUPPORT_VIDEO} starts from it.
     */
    public static final boolean flagAlias = true;
    /**
     * Only constants: the private constructor below keeps the class from being instantiated.
     */
    public static final boolean DEBUG = false;

    private Flags() {
    }
}
