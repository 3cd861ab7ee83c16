package cn.net.welvatro.dlnationtax;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
