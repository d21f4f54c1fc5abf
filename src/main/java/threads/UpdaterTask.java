/*
 * Every hour, at minimum thread priority, pulls committee meetings and then all local bills from
 * the AdvoKit server into the ontology. It runs until end() is called. The end flag is static and
 * is not reset in run(), so once end() has been called, every instance exits at its next loop
 * check.
 */
package threads;

import java.util.Date;

import main.Driver;

import ont.NHOntologyClientInterface;

public class UpdaterTask extends Thread {
	
	Driver driver;
	
	NHOntologyClientInterface ont;
	
	/**
	 * Shared across instances so that two updaters do not run the server pulls at the same time.
	 */
	static boolean running=false;
	
	static boolean end=false;
	
	public UpdaterTask(
			Driver initDriver,
			NHOntologyClientInterface initOnt){
		
		driver=initDriver;
		ont=initOnt;
		
		setPriority(MIN_PRIORITY);
		
	}
	
	public void end(){
		end=true;
	}

	public void run(){
	
		while(!end){
			
			System.out.println("Update Thread Client:  updating @ "+new Date());
			
			// An exception from either update is printed, and the loop continues to the hourly
			// sleep.
			try {
				
				if(!running){
					
					running=true;
					
					ont.updateCommitteeMeetingsFromAdvoKitServer();
					ont.updateAllLocalBillsFromAdvoKitServer();
					
					running=false;
								
				}
					
			} catch (Exception e) {
				
				e.printStackTrace();
				
			}
			
			try {
				
				//1000*60*60 = 60 minutes in an hour
				sleep(1000*60*60);
			
			} catch (InterruptedException e) {
				
				e.printStackTrace();
				
			}
			
		}
		
	}


}
