/*
 * Reports dark theme by masking the configuration's UI mode to its night bits and comparing with
 * yes.
 */
package com.briravex.utilities;

import android.content.Context;
import android.content.res.Configuration;

public class ThemeUtilities {
	public static boolean isDarkThemeActive(Context context) {
		return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
	}
}
