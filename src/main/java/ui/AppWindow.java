/*
 * The top-level application window, with a header panel stacked above a main panel that fills the
 * remaining space. init() creates the main panel first because the header panel takes it as a
 * constructor argument. setMainPanel swaps the lower component in place. A resize listener
 * refreshes both panels whenever the window is resized.
 */
package ui;

import com.vaadin.ui.Panel;
import com.vaadin.ui.Window;

import main.Driver;

import ont.NHOntologyClientInterface;

@SuppressWarnings("serial")
public class AppWindow extends Window{
	
	private NHOntologyClientInterface ont;
	
	private HeaderPanel headerPanel;
	
	private Panel mainPanel;
	
	private Driver driver;
	
	
	public AppWindow(
			NHOntologyClientInterface initOnt, 
			Driver initDriver)
	{
		super("NH AdvoKit");
		
		ont=initOnt;
		
		driver=initDriver;
		
		init();
	}
	
	public void init(){
			
		mainPanel=new MainPanel(ont,driver);
		
		// The header receives the main panel so that it can act on the panel it sits above.
		headerPanel=new HeaderPanel(ont,(MainPanel)mainPanel,driver);
		
		addComponent(headerPanel);
		
		setBorder(Window.BORDER_NONE);
		
		addComponent(mainPanel);
		
		mainPanel.setSizeFull();
		
		setImmediate(true);
		
		addListener(new Window.ResizeListener(){

			
			public void windowResized(ResizeEvent e) {

				AppWindow window=(AppWindow)e.getWindow();
				
				float width=window.getWidth();
				
				System.out.println("Main window width:"+width);
				
				window.refresh();
				
				System.out.println("refreshing "+window.getName()+"\t"+window.getClass());
				
			}
			
		});
		
	}
	
	public void setMainPanel(Panel newPanel){
		
		// replaceComponent puts the new panel at the old one's position, below the header, and the
		// field is then updated to match.
		replaceComponent(mainPanel, newPanel);
		
		mainPanel=newPanel;
		
	}
	
	public HeaderPanel getHeaderPanel(){
		return headerPanel;
	}
	
	/**
	 * Requires mainPanel to still be a MainPanel; after setMainPanel installs any other Panel
	 * type, this cast throws ClassCastException.
	 */
	public void refresh(){
		
		headerPanel.refresh();
		
		((MainPanel)mainPanel).refresh();
		
	}
	
	public void refreshHeader(){
	
		headerPanel.refresh();
			
	}
	
}
