/*
 * Converts between dp and pixels and reports the display density, reading the display metrics from
 * DorraTiaApp on every call.
 */
package com.dorratia.utils;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.dorratia.app.DorraTiaApp;

public class ScreenDensity 
{
	/**
	 * Converts density independent pixels to pixels for the current display.
	 */
	public static int DIPtoPixels(float dip) 
	{
		DisplayMetrics metrics = DorraTiaApp.getDisplayMetrics();
		
		// applyDimension multiplies dip by metrics.density and the cast truncates, so at density
		// 1.5, 10 dp gives 15 px but 1 dp gives 1 px.
		int px =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics);
		return px;
	}
	
	/**
	 * Retrieves how many dp units are represented by the provided pixel number
	 * on the current display.
	 */
	public static float PixelstoDIP(int px)
	{
		DisplayMetrics metrics = DorraTiaApp.getDisplayMetrics();
		
		final float scale = metrics.density;
		// Inverse of DIPtoPixels without truncation: 15 px at density 1.5 gives 10.0.
		float dip = px/scale;
		return dip;
	}
	
	public static int getDeviceDensity() 
	{
		DisplayMetrics metrics = DorraTiaApp.getDisplayMetrics();
		
		return metrics.densityDpi;
	}
}
