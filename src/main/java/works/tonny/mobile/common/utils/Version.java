/*
 * Parses dotted version strings into numeric major, minor and build parts plus a text revision,
 * and compares a version against another version string.
 */
package works.tonny.mobile.common.utils;

import org.apache.commons.lang3.math.NumberUtils;

import works.tonny.mobile.common.Log;

public class Version implements Comparable<String> {
	public static final String DOT = ".";
	private int major;
	/**
	 * -1 marks a missing part, so "1" sorts below "1.0".
	 */
	private int minor = -1;
	private int build = -1;
	private String revision;
	
	public Version(int major, int minor, int build, String revision){
		this.major = major;
		this.minor = minor;
		this.build = build;
		this.revision = revision;
	}
	
	public Version(String version) {
		parse(version);
	}
	
	private void parse(String version) {
		String[] parts = org.apache.commons.lang3.StringUtils.split(version, DOT);
		// A null or empty string leaves major at 0 and the other parts at their defaults.
		if (parts == null || parts.length == 0) {
			return;
		}
		if (parts.length > 0) {
			// A non-numeric part becomes 0.
			major = NumberUtils.toInt(parts[0]);
		}
		if (parts.length > 1) {
			minor = NumberUtils.toInt(parts[1]);
		}
		if (parts.length > 2) {
			build = NumberUtils.toInt(parts[2]);
		}
		if (parts.length > 3) {
			revision = parts[3];
		}
	}
	
	@Override
	public int compareTo(String other) {
		Version that = new Version(other);
		Log.info(this + " " + that);
		if (major < that.major)return -1;
		if (major > that.major)return 1;
		if (minor < that.minor)return -1;
		if (minor > that.minor)return 1;
		if (build < that.build)return -1;
		if (build > that.build)return 1;
		if (revision == null && that.revision == null)return 0;
		// A version without a revision ranks above one that has a revision: "1.2.3" is greater
		// than "1.2.3.beta".
		if (revision == null && that.revision != null) return 1;
		if (that.revision == null) return -1;
		// Revisions compare as text, so "10" sorts below "9".
		return revision.compareTo(that.revision);
	}

	@Override
	public String toString() {
		return "Version{" +
				"major=" + major +
				", minor=" + minor +
				", build=" + build +
				'}';
	}
}
