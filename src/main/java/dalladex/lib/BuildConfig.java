package dalladex.lib;

public final class BuildConfig {
}
