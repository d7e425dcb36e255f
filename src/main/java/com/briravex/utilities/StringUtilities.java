package com.briravex.utilities;

import java.util.List;

public class StringUtilities {
	public static String join(List<String> strings, String separator) {
		return join(strings, separator, separator);
	}

	/**
	 * The last pair is joined by lastSeparator, so ["1 hour", "2 minutes", "3 seconds"] with ", "
	 * and " and " gives "1 hour, 2 minutes and 3 seconds". A null list gives an empty string.
	 */
	public static String join(List<String> strings, String separator, String lastSeparator) {
		StringBuilder result = new StringBuilder();
		int count = (strings == null) ? 0 : strings.size();
		for (int i = 0; i < count; i++) {
			if (i > 0) result.append((i == count - 1) ? lastSeparator : separator);
			result.append(strings.get(i));
		}
		return result.toString();
	}

	public static boolean isNullOrEmpty(String string) {
		return (string == null) || string.isEmpty();
	}

	/**
	 * Gives fallback when index is outside the array.
	 */
	public static String getStringByIndex(String[] strings, int index, String fallback) {
		return ((strings != null) && (index >= 0) && (index < strings.length)) ? strings[index] : fallback;
	}
}
