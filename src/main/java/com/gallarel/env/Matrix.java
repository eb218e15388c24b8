package com.gallarel.env;

import com.gallarel.common.XMatrix;

/**
 * Reloads the server's settings (the settings file of XMatrix) into XMatrix.
 */
public class Matrix {

	public Matrix(XMatrix matrix, String contextPath) {
		// Every construction reloads the settings file.
		XMatrix.Load();
	}
}
