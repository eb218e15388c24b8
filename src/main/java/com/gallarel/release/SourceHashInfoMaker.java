/*
 * Command-line entry point: it takes a log folder and a root folder, sets up logging, then passes
 * FileHashHelper.ReadServerSource the root, a reports subfolder, and a version file path built by
 * appending to the root path.
 */
package com.gallarel.release;

import com.gallarel.Data.LogManager;

public class SourceHashInfoMaker {

	public static void main(String[] args) {

		if (args.length != 2) {
			throw new IllegalArgumentException("[0] logsPath, [1] rootPath");
		}

		String logsPath = args[0];
		String rootPath = args[1];
		String reportPath = rootPath + java.io.File.separator + "reports";
		String xmlFilePath = rootPath + "_RELEASE_INFO.version";
		
		LogManager.Create(0, logsPath);
		
		FileHashHelper.ReadServerSource(rootPath, reportPath, xmlFilePath);
	}

}
