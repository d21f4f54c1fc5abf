/*
 * Receives a Vaadin upload into files/uploads under Driver.dbDirectory, creating each folder level
 * first and replacing any existing file of the same name. The stored name ignores the uploaded
 * name and is built from the current date text. The returned stream overrides single-byte write to
 * increment total, a counter kept across every upload through this receiver, and to pause when
 * setSlow(true) has been called. If the file cannot be created, null is returned.
 */
package util;

import com.vaadin.ui.Upload;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import main.Driver;

import ont.NHOntologyClientInterface;

public class UploadReceiver implements Upload.Receiver {

	private String fileName;
	private String mtype;
	private boolean sleep;
	private int total = 0;
	private String folderName;

	public UploadReceiver() {

	}

	/**
	 * Records the client's name and MIME type before the local filename variable is replaced.
	 */
	public FileOutputStream receiveUpload(String filename, String mimetype) {
		fileName = filename;
		mtype = mimetype;
		System.out.println(filename);


		// mkdir makes only one level, so each folder is created in turn; setWritable(true, false)
		// grants write access to all users.
		File folder = new File(Driver.dbDirectory + "/files/");
		folder.mkdir();
		folder.setWritable(true, false);

		folder = new File(Driver.dbDirectory + "/files/uploads/");
		folder.mkdir();
		folder.setWritable(true, false);

		// The upload is always stored under a dated template name
		filename = "RYPTemplate_"+ NHOntologyClientInterface.getDateText(new Date()).replace("/", "_")+".docx";
		// Slashes in the date text become underscores so they do not form subfolders. Uploads on
		// the same day get the same name, so a later one replaces an earlier one.
		File file = new File(Driver.dbDirectory + "/files/uploads/" + filename);
		System.out.println(file.getAbsolutePath());
		try {
			if (!file.exists()) {

				System.out.println("abs path = "+file.getAbsolutePath());
				System.out.println("can write = "+file.canWrite());
				file.setWritable(true);
				file.createNewFile();
			} else {
				// Deleting and recreating the file makes the upload start from an empty file.
				file.delete();
				file.createNewFile();
			}

			return new FileOutputStream(file) {
				// Single-byte writes are counted and, in slow mode, paused every 10000 bytes
				@Override
				public void write(int b) throws IOException {
					total++;
					if (sleep) {
						if (total % 10000 == 0) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			};

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after an IOException, which is printed.
		return null;
	}

	public String getFileName() {
		return fileName;
	}

	public String getMimeType() {
		return mtype;
	}

	public void setSlow(boolean value) {
		sleep = value;

	}

}
