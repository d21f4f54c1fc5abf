/*
 * Receives a Vaadin upload for a client into files/<client abbrev> under Driver.dbDirectory. The
 * file is named after the last path component of the uploaded name plus a date text in
 * parentheses. The client can come from the constructor or be replaced by setClient before an
 * upload; without one, receiveUpload returns null before touching the disk. Slow mode is switched
 * on at construction, so the returned stream sleeps 1000 ms every 10000 counted single-byte writes
 * unless setSlow(false) is called.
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

public class UploadReceiverForClientFile implements Upload.Receiver {

	private String fileName;
	private String mtype;
	private boolean sleep;
	private int total = 0;
	private Account user;

	private Client client;

	/**
	 * initClient may be null here, provided setClient supplies a client before the upload arrives.
	 */
	public UploadReceiverForClientFile(Account initUser, Client initClient) {
		user = initUser;
		client = initClient;
		setSlow(true);
		System.out.println("created new uploaded Receiver");

	}

	public FileOutputStream receiveUpload(String filename, String mimetype) {
		fileName = filename;
		mtype = mimetype;
		System.out.println("receiving upload....");
		System.out.println(filename);
		
		System.out.println(client);
		
		// Returning null here leaves no folder or file created.
		if(client == null){
			System.out.println("NO CLIENT SET");
			return null;
		}

		File folder = new File(Driver.dbDirectory + "/files/");
		folder.mkdir();
		folder.setWritable(true, false);

		folder = new File(Driver.dbDirectory + "/files/" + client.getAbbrev());
		folder.mkdir();
		folder.setWritable(true, false);

		// Only the last path component of the uploaded name is used, stamped with the upload date
		filename = new File(String.valueOf(filename)).getName() + " (" + NHOntologyClientInterface.getFileDateText(new Date()) + ")";
		// An upload named a/b/notes.txt becomes notes.txt followed by the date text in
		// parentheses, inside the client's abbreviation folder.
		File file = new File(Driver.dbDirectory + "/files/" + client.getAbbrev() + "/" + filename);
		file.setWritable(true);
		System.out.println("file:"+file.getAbsolutePath());
		try {
			if (!file.exists()) {
				
				System.out.println("abs path = "+file.getAbsolutePath());
				System.out.println("can write = "+file.canWrite());
				System.out.println("exists = "+file.exists());
				file.getParentFile().setWritable(true);
				file.createNewFile();
				file.setWritable(true);
			} else {
				// A file that already has the stamped name is emptied by being deleted and
				// recreated.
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
								// One second per 10000 counted bytes, ten times the pause used by
								// the other receivers.
								Thread.sleep(1000);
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
		System.out.println("returning null in receive upload");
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

	/**
	 * The client is assigned before getName is called, so a null argument is stored and then
	 * throws NullPointerException.
	 */
	public void setClient(Client client) {
		this.client = client;
		System.out.println("RECEIVER CLIENT IS NOW:"+client.getName());
	}

}
