/*
 * Per-channel arithmetic on packed ARGB ints: linear blending of two colors, and clamped
 * subtraction or addition of an amount whose RGB bytes act as per-channel offsets while alpha is
 * kept.
 */
package com.briravex.utilities;

import android.content.Context;

public class ColorUtilities {
    public static int blend(int color1, int color2, float weight) {
    	// 0 means weight == color1, 1 means weight == color2
    	weight = Math.max(0, Math.min(weight, 1));
    	float inverseWeight = 1.0f - weight;
    	int alpha = (int) (inverseWeight * ((color1 >> 24) & 0xFF) + weight * ((color2 >> 24) & 0xFF)); 
        int red = (int) (inverseWeight * ((color1 >> 16) & 0xFF) + weight * ((color2 >> 16) & 0xFF));
        int green = (int) (inverseWeight * ((color1 >> 8) & 0xFF) + weight * ((color2 >> 8) & 0xFF));
    	int blue = (int) (inverseWeight * (color1 & 0xFF) + weight * (color2 & 0xFF));
    	return((alpha << 24) | (red << 16) | (green << 8) | blue);  
    }
    
    public static int decrease(int color, int amount) {
    	int alpha = ((color >> 24) & 0xFF);
        // Each channel bottoms out at 0 instead of borrowing from its neighbour, e.g. red 0x10
        // minus 0x20 stays 0. The alpha byte of amount is ignored.
        int red = Math.max(0, ((color & 0x00FF0000) >> 16) - ((amount & 0x00FF0000) >> 16));
        int green = Math.max(0, ((color & 0x0000FF00) >> 8) - ((amount & 0x0000FF00) >> 8));
    	int blue = Math.max(0, (color & 0x000000FF) - (amount & 0x000000FF));
    	return((alpha << 24) | (red << 16) | (green << 8) | blue);  
    }
    
    public static int increase(int color, int amount) {
    	int alpha = ((color >> 24) & 0xFF);
        // Each channel caps at 0xFF so a carry cannot spill into the next channel.
        int red = Math.min(0xFF, ((color & 0x00FF0000) >> 16) + ((amount & 0x00FF0000) >> 16));
        int green = Math.min(0xFF, ((color & 0x0000FF00) >> 8) + ((amount & 0x0000FF00) >> 8));
    	int blue = Math.min(0xFF, (color & 0x000000FF) + (amount & 0x000000FF));
    	return((alpha << 24) | (red << 16) | (green << 8) | blue);  
    }
    
	public static int getColorFromResource(Context context, int resource) {
    	// Uses the two-argument getColor with a null theme, which requires API level 23 or later.
    	return(context.getResources().getColor(resource, null));
    }
}
