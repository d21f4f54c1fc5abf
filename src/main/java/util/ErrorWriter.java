/*
 * Appends time-stamped lines to errors.txt under Driver.dbDirectory through one shared static
 * writer.
 */
package util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import main.Driver;

public class ErrorWriter {
	private static FileWriter writer = null;

	public static void write(String text) {
		// Opened on the first call in append mode, so earlier lines stay; each line is flushed,
		// and failures are only printed.
		if (writer == null) {
			File output = new File(Driver.dbDirectory + "/errors.txt");
			try {
				output.createNewFile();
				output.setWritable(true);
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (writer == null) {
					writer = new FileWriter(output, true);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			writer.write(text + " @ " + new Date() + "\n");
			writer.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
