package com.elmetia.community.topic;

/**
 * Where the next topic composer takes its image from when the host shares into the community:
 * the image picker or the file named by the panel intent's "ui-path" extra. Set by the host
 * share calls; cleared once a composer has used it or the community tab pauses.
 */
public class PublishSource {

	public static final int NONE = 0;
	public static final int PICKER = 1;
	public static final int PATH = 2;

	/**
	 * One value for the whole process; any value other than PICKER or PATH reads as neither.
	 */
	private static int source = NONE;

	public static void set(int newSource) {
		source = newSource;
	}

	public static boolean isPickerSource() {
		return source == PICKER;
	}

	public static boolean isPathSource() {
		return source == PATH;
	}

	public static void reset() {
		source = NONE;
	}
}
