package cn.quarovo.Fish;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
