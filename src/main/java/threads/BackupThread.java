/*
 * Exports the ontology every thirty minutes, at maximum thread priority, until end() is called.
 * The static running flag is released in a finally block, so it is cleared even when export
 * throws.
 */
package threads;

import java.util.Date;

import main.Driver;

import ont.NHOntologyClientInterface;

public class BackupThread extends Thread {

	Driver driver;

	NHOntologyClientInterface ont;

	static boolean running=false;

	static boolean end=false;

	public BackupThread(
			Driver initDriver,
			NHOntologyClientInterface initOnt){

		driver=initDriver;
		ont=initOnt;
		setPriority(MAX_PRIORITY);
	}

	public void end(){
		end=true;
	}

	public void run(){

		end=false;

		System.out.println("Backup Thread Client:  updating @ "+new Date());

		while(!end){

			// Catching Exception keeps one failed export from ending the loop; the thread still
			// sleeps and tries again in thirty minutes.
			try {

				if(!running){

					running=true;

					try {
						ont.export();
					} finally {
						running=false;
					}

				}

			} catch (Exception e) {

				e.printStackTrace();

			}

			try {

				//1000*60*30 = 30 minutes
				sleep(1000*60*30);

			} catch (InterruptedException e) {

				e.printStackTrace();

			}

		}

	}


}
