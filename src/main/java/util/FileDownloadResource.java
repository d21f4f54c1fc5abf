/*
 * Serves a file from disk through Vaadin and adds a Content-Disposition header, so the browser
 * downloads the file rather than displaying it.
 */
package util;

import java.io.File;

import com.vaadin.Application;
import com.vaadin.terminal.DownloadStream;
import com.vaadin.terminal.FileResource;

/**
 * A file resource the browser saves as a download under the file's own name, instead of showing
 * it in the window.
 */
public class FileDownloadResource extends FileResource {

	public FileDownloadResource(File sourceFile, Application application) {
		super(sourceFile, application);
	}

	@Override
	public DownloadStream getStream() {
		// The parent returns null when the file cannot be opened.
		DownloadStream stream = super.getStream();
		if(stream != null){
			// Escapes double quotes so that a file name containing one cannot end the quoted
			// filename parameter early.
			String filename = getFilename().replace("\"", "\\\"");
			stream.setParameter("Content-Disposition", "attachment; filename=\"" + filename + "\"");
		}
		return stream;
	}
}
