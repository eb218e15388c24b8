/*
 * Holds a width and a height, both doubles, in public fields.
 */
package com.gallarel.Excel.Drawing;

public class Size {
	public Size(double w, double h) {
		this.Width = w;
		this.Height = h;
	}

	public double Width;

	public double Height;

}
