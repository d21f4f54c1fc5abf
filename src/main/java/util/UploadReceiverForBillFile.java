/*
 * Receives a Vaadin upload for a bill into files/<session>/<bill number>/<folderName> under
 * Driver.dbDirectory, creating each level in order because mkdir makes only one level at a time.
 * The bill and folder name are fixed by the constructor, so one receiver always writes to one
 * folder. An existing file of the same name is deleted and recreated. The returned stream counts
 * single-byte writes in total, which is shared across uploads, and pauses when slow mode is set.
 */
package util;

import com.vaadin.ui.Upload;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import main.Driver;

public class UploadReceiverForBillFile implements Upload.Receiver {

	private String fileName;
	private String mtype;
	private boolean sleep;
	private int total = 0;
	private Account user;
	
	private Bill bill;
	private String folderName;

	public UploadReceiverForBillFile(Account initUser, Bill initBill, String initFolderName) {
		user = initUser;
		bill = initBill;
		folderName = initFolderName;

	}

	/**
	 * Requires a non-null bill: bill.getSession() throws NullPointerException otherwise, after the
	 * bill is printed.
	 */
	public FileOutputStream receiveUpload(String filename, String mimetype) {
		fileName = filename;
		mtype = mimetype;
		System.out.println(filename);
		System.out.println(bill);


		File folder = new File(Driver.dbDirectory + "/files/");
		folder.mkdir();
		folder.setWritable(true, false);

		folder = new File(Driver.dbDirectory + "/files/" + bill.getSession());
		folder.mkdir();
		folder.setWritable(true, false);
		
		folder = new File(Driver.dbDirectory + "/files/" + bill.getSession() + "/" + bill.getBillNum());
		folder.mkdir();
		folder.setWritable(true, false);
		// The second call widens owner write access; the earlier call already granted it to all
		// users.
		folder.setWritable(true);
		
		folder = new File(Driver.dbDirectory + "/files/" + bill.getSession() + "/"+ bill.getBillNum() + "/" + folderName);
		folder.mkdir();
		folder.setWritable(true, false);

		// Only the last path component of the uploaded name is used
		File file = new File(Driver.dbDirectory + "/files/" + bill.getSession() + "/" + bill.getBillNum() + "/" + folderName + "/" + new File(String.valueOf(filename)).getName());
		
		System.out.println(file.getAbsolutePath());
		// An upload named dir/report.pdf is stored as report.pdf, and a later upload of report.pdf
		// replaces it.
		try {
			if (!file.exists()) {

				System.out.println("abs path = "+file.getAbsolutePath());
				System.out.println("can write = "+file.canWrite());
				file.setWritable(true);
				file.createNewFile();
			} else {
				file.delete();
				file.createNewFile();
			}

			// With slow mode on, every 10000th counted byte triggers a 100 ms sleep; an interrupt
			// is printed and the write continues.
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
