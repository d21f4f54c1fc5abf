/*
 * Base class for the application's panels: subclasses supply refresh, and the base adds a
 * recursive read-only switch and a cross-session lock. The lock uses Driver.currentPanelMap, a
 * static map from each Driver instance to the panel it currently shows. updateCurrentPanelMap
 * records this panel for the current driver, refreshes every session's header and drops sessions
 * with no user. shouldLock and getLockSource then compare this panel's class with other drivers'
 * entries, so updateCurrentPanelMap should run first, because shouldLock reads the current
 * driver's entry.
 */
package ui;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.ui.Component;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import main.Driver;

public abstract class SystemPanel extends Panel{

	public abstract void refresh();
	
	/**
	 * Walks the components returned by getComponentIterator and nested Layouts down to three
	 * levels, setting each component's read-only flag and logging it. For any Table at the first
	 * three levels, it also sets every property of every item. Components at the fourth level get
	 * only their own flag. For example, GridLayout, then VerticalLayout, then Table puts the table
	 * at level three, so its cell properties are switched too.
	 */
	public void makeReadOnly(boolean isReadOnly)
	{
		Iterator<Component> iterator = this.getComponentIterator();
		while(iterator.hasNext())
		{
			Component component = iterator.next();
			System.out.println("making read only:"+component.getClass()+"\t"+component.getCaption());
			component.setReadOnly(isReadOnly);	

			if(component instanceof Table)
			{
				Table table = (Table) component;

				// A table's own read-only flag does not reach its cells, so each item property is
				// switched as well.
				Collection ids = table.getItemIds();
				Iterator idIterator = ids.iterator();
				while(idIterator.hasNext())
				{
					Object tableID = idIterator.next();
					Item item = table.getItem(tableID);

					Collection propIDs = item.getItemPropertyIds();
					Iterator propIDIterator = propIDs.iterator();
					while(propIDIterator.hasNext())
					{
						Object propID = propIDIterator.next();
						Property prop = item.getItemProperty(propID);							
						System.out.println("making read only:"+prop.getClass()+"\t"+ prop.getType() +"\t"+ prop.getValue());
						prop.setReadOnly(isReadOnly);	
					}

				}
			}
			if(component instanceof Layout)
			{
				Layout layout = (Layout) component;

				Iterator<Component> layoutIterator = layout.getComponentIterator();
				while(layoutIterator.hasNext())
				{
					Component innerComponent = layoutIterator.next();
					System.out.println("making read only:"+innerComponent.getClass()+"\t"+innerComponent.getCaption());
					innerComponent.setReadOnly(isReadOnly);	

					if(innerComponent instanceof Table)
					{
						Table table = (Table) innerComponent;

						Collection ids = table.getItemIds();
						Iterator idIterator = ids.iterator();
						while(idIterator.hasNext())
						{
							Object tableID = idIterator.next();
							Item item = table.getItem(tableID);

							Collection propIDs = item.getItemPropertyIds();
							Iterator propIDIterator = propIDs.iterator();
							while(propIDIterator.hasNext())
							{
								Object propID = propIDIterator.next();
								Property prop = item.getItemProperty(propID);							
								System.out.println("making read only:"+prop.getClass()+"\t"+ prop.getType() +"\t"+ prop.getValue());
								prop.setReadOnly(isReadOnly);	
							}
						}
					}
					if(innerComponent instanceof Layout)
					{
						Layout nextLayer = (Layout) innerComponent;
						Iterator<Component> nextLayerIterator = nextLayer.getComponentIterator();
						while(nextLayerIterator.hasNext())
						{
							Component nestedComponent = nextLayerIterator.next();
							System.out.println("making read only:"+nestedComponent.getClass()+"\t"+nestedComponent.getCaption());
							nestedComponent.setReadOnly(isReadOnly);	

							if(nestedComponent instanceof Table)
							{
								Table table = (Table) nestedComponent;

								Collection ids = table.getItemIds();
								Iterator idIterator = ids.iterator();
								while(idIterator.hasNext())
								{
									Object tableID = idIterator.next();
									Item item = table.getItem(tableID);

									Collection propIDs = item.getItemPropertyIds();
									Iterator propIDIterator = propIDs.iterator();
									while(propIDIterator.hasNext())
									{
										Object propID = propIDIterator.next();
										Property prop = item.getItemProperty(propID);							
										System.out.println("making read only:"+prop.getClass()+"\t"+ prop.getType() +"\t"+ prop.getValue());
										prop.setReadOnly(isReadOnly);	
									}
								}
							}
							if(nestedComponent instanceof Layout)
							{
								Layout nextLayer2 = (Layout) nestedComponent;
								Iterator<Component> nextLayerIterator2 = nextLayer2.getComponentIterator();
								while(nextLayerIterator2.hasNext())
								{
									Component deepComponent = nextLayerIterator2.next();
									System.out.println("making read only:"+deepComponent.getClass()+"\t"+deepComponent.getCaption());
									deepComponent.setReadOnly(isReadOnly);	
								}
							}
						}
					}
				}		
			}
		}
	}


	/**
	 * Returns without changes when no Driver instance exists yet; otherwise maps the current
	 * driver to this panel before notifying sessions.
	 */
	public void updateCurrentPanelMap()
	{		
		if(Driver.getInstance() == null)
		{
			System.out.println("no driver instance yet");
			return;
		}

		Driver.currentPanelMap.put(Driver.getInstance(), this);

		Set<Driver> keys = Driver.currentPanelMap.keySet();
		// The keys are copied so that removing entries in the loop below does not disturb
		// iteration over the map.
		ArrayList<Driver> drivers = new ArrayList<Driver>(keys);
		

		for(Driver driver: drivers)
		{
			// Only sessions whose main window is an AppWindow and that have a logged-in user get
			// their header refreshed.
			if( (driver.getMainWindow() instanceof AppWindow) && (driver!=null) && (driver.getCurrentUser()!=null)) 
			{
				System.out.println("update: "+driver.getCurrentUser().getFullName());
				((AppWindow)driver.getMainWindow()).getHeaderPanel().refresh();
			}

			// remove any sessions that are no longer valid
			if(driver.getCurrentUser()==null)
			{
				// A driver with no current user is dropped from the map, including the current
				// one.
				Driver.currentPanelMap.remove(driver);
			}
		}

	}
	/**
	 * Returns false when locking is disabled or the current driver's recorded panel is not a
	 * BillsView. Otherwise it returns true if any other driver's recorded panel has exactly this
	 * panel's class; a subclass does not match. Two sessions both showing BillsView therefore lock
	 * each other.
	 */
	public boolean shouldLock()
	{
		//check to see if any other instances have the same panel
		//if so, return true
		if(!Driver.enablePanelLocking)
		{
			return false;
		}
		else
		{
			if(!Driver.currentPanelMap.get(Driver.getInstance()).getClass().equals(BillsView.class))
			{
				return false;
			}
			else
			{
				boolean shouldLock = false;
				System.out.println("panel map:"+Driver.currentPanelMap);
				Iterator<Driver> driverIterator = Driver.currentPanelMap.keySet().iterator();
				while(driverIterator.hasNext())
				{
					Driver driver = driverIterator.next();
					Panel panel = Driver.currentPanelMap.get(driver);/*find other instance*/
					System.out.println("compare panels:"+driver+"/"+panel.getClass()+"\t"+Driver.getInstance()+"/"+this.getClass());
					if(!driver.equals(Driver.getInstance()))
					{
						if(!panel.getClass().equals(this.getClass()))
						{
							//do nothing
						}
						else
						{
							shouldLock = true;
							break;
						}
					}
				}
				System.out.println("should lock = "+shouldLock);
				return shouldLock;
			}
		}
	}
	
	/**
	 * Runs the same scan as shouldLock but ignores the locking flag and the BillsView check. It
	 * returns the first other driver, in map iteration order, whose panel class equals this one,
	 * or null if none does.
	 */
	public Driver getLockSource()
	{
		Driver blockingInstance = null;
		//check to see if any other instances have the same panel
		//if so, return that instance
			System.out.println("panel map:"+Driver.currentPanelMap);
			Iterator<Driver> driverIterator = Driver.currentPanelMap.keySet().iterator();
			while(driverIterator.hasNext())
			{
				Driver driver = driverIterator.next();
				Panel panel = Driver.currentPanelMap.get(driver);/*find other instance*/
				System.out.println("compare panels:"+driver+"/"+panel.getClass()+"\t"+Driver.getInstance()+"/"+this.getClass());
				if(!driver.equals(Driver.getInstance()))
				{
					if(!panel.getClass().equals(this.getClass()))
					{
						//do nothing
					}
					else
					{
						blockingInstance = driver;
						break;
					}
				}
			}
			return blockingInstance;
		}
}
