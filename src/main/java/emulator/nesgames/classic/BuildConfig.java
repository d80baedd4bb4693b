package emulator.nesgames.classic;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
