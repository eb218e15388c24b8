/*
 * Holds one drawing Image so scripts can pass it around unchanged.
 */
package com.gallarel.script.excel;

import com.gallarel.Excel.Drawing.Image;

public class ScriptImage {

	private Image mimage;

	public ScriptImage(Image img) {
		mimage = img;
	}

	public Image getImage() {
		return mimage;
	}

}
