/*
 * Makes a Vaadin ComboBox act as a multi-select. Picking an option toggles it in selectedItems,
 * then the item list is rebuilt so chosen options show with a "* " prefix, optionally headed by a
 * prompt item reading "<count> <suffix>". The constructor, the value-change listener and refresh()
 * each rebuild the items from options and selectedItems in the same way. When showCaption is on,
 * each of them also sets the component caption to the joined selections, shortened to initials
 * when abbrevCaption is on. refresh() is the path for changes made from outside, such as
 * setSelectedItems, and it detaches value-change listeners while it rebuilds.
 */
package ui;

import com.vaadin.data.Property;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Collection;

import main.Driver;

import ont.NHOntologyClientInterface;

public class MultiSelectComboBox extends ComboBox implements Comparable
{
	/**
	 * Options currently toggled on. When the caller passes a list, this field holds that same
	 * list, so each toggle changes the caller's list too.
	 */
	ArrayList<String> selectedItems = new ArrayList<String>();
	ArrayList<String> options = new ArrayList<String>();
	/**
	 * Text of the prompt item: the selection count, a space, then captionSuffix. For example, 2
	 * selections with suffix "Clients" give "2 Clients". The listener ignores a pick of this exact
	 * text.
	 */
	String captionPrompt = "";
	String captionSuffix = "";//e.g. the first part would be a number, the second part describes the prompt items
	/**
	 * Starts as this box itself; the listener and refresh() reach the items, value and listeners
	 * through it.
	 */
	ComboBox multiCB = this;
	
	/**
	 * Turned on in the constructor only from Driver settings. showCaption writes the selections
	 * into the caption, abbrevCaption shortens them to initials, and keepBlank leaves out the
	 * prompt item and its initial value.
	 */
	boolean showCaption = false;
	boolean abbrevCaption = false;
	boolean keepBlank = false;
	
	/**
	 * Last caption written by the caption code, returned by getCaptionText.
	 */
	String captionText = "";
	
	public MultiSelectComboBox(ArrayList<String> initOptions, String initSuffix, ArrayList<String> initSelectedItems)
	{
		
		
		// The caption flags are set only when Driver.groupName is one of two specific names and
		// test mode is off. keepBlank additionally needs a suffix containing "Client:" or
		// "Categories", or an empty suffix.
		if((Driver.groupName.equals("Dupont") || Driver.groupName.equals("CB")) && !Driver.testMode)
		{
			showCaption = true;
			abbrevCaption = true;
			if(initSuffix.contains("Client:") || initSuffix.contains("Categories") || initSuffix.equals(""))
			{
				keepBlank = true;
			}
		}
		
		
		
		System.out.println("Init Options:"+initOptions);
		System.out.println("Init Selections:"+initSelectedItems);
		
		// Typed text filters items by substring, so a search also matches selected entries that
		// carry the "* " prefix.
		this.setFilteringMode(Filtering.FILTERINGMODE_CONTAINS);
		
		
		// A null list becomes an empty one, so the size and contains calls below never see null.
		if(initSelectedItems != null)
		{
			selectedItems = initSelectedItems;
		}
		else
		{
			selectedItems = new ArrayList<String>();
		}
		captionSuffix = initSuffix;
		captionPrompt = selectedItems.size() + " " + captionSuffix;
		
		// The prompt is added before the options so it sits at the top of the list and can serve
		// as the shown value.
		if(!keepBlank)
		{
			this.addItem(captionPrompt);
		}
		
		//write in initial selected items as already made selections
		options = initOptions;//gets a list of options for the field
		// Selected options get a "* " prefix; the listener strips those two characters to recover
		// the option text.
		for(String option:options)
		{
			if(selectedItems.contains(option))
			{
				this.addItem("* "+option);
			}
			else
			{
				this.addItem(option);
			}
		}
		
		multiCB.setImmediate(true);
		// With null selection disabled, the box keeps showing an item rather than an empty value.
		multiCB.setNullSelectionAllowed(false);
		
		if(!keepBlank)
		{
			multiCB.setValue(captionPrompt);
		}
		
		// The dropdown shows at most 15 rows, otherwise one more row than there are options. For
		// example, 4 options give 5 rows and 20 options give 15.
		if(options.size() >= 15)
		{
			pageLength = 15;
		}
		else
		{
			pageLength = options.size() + 1;
		}
		
		// Each pick toggles that option and rebuilds the list; picking the prompt item returns at
		// once without touching selections or caption.
		addListener(new Property.ValueChangeListener()
		{			
			public void valueChange(Property.ValueChangeEvent event)
			{
				Object value = multiCB.getValue();
				if(value != null)
				{
					String selection = value.toString();
					
					if(selection.equals(captionPrompt))
					{
						return;//in case someone picks what is on the screen
						
					}
					else
					{
						//check selection to see if it is in selecteditems.
						if(selection.charAt(0)=='*')
						{
							// Drops the two-character marker, e.g. "* Tax" becomes "Tax", so it
							// matches the entry stored in selectedItems.
							selection = selection.substring(2);
						}
						// An option already present is turned off by removal; an absent one is
						// turned on by adding it.
						if(selectedItems.contains(selection))
						{
							selectedItems.remove(selection);
						}
						else
						{
							selectedItems.add(selection);
						}
						
						//do the refresh
						
						multiCB.removeAllItems();
						
						// All items are cleared and re-added from options so each entry's "* "
						// marker matches the new toggle state.
						if(!keepBlank)
						{
							addItem(captionPrompt);
						}
						
						
						//write in initial selected items as already made selections
						for(String option:options)
						{
							
							if(selectedItems.contains(option))
							{
								addItem("* "+option);
							}
							else
							{
								addItem(option);
							}
						}
						
					}
				
				}
				
				
				// The caption is rebuilt from selectedItems even when the box value is null.
				if(showCaption)
				{
					ArrayList<String> captionItems = new ArrayList<String>();
					String caption = "";
					
					if(abbrevCaption)
					{
						// Each selection becomes the uppercased first letter of every
						// space-separated word, e.g. "Client Name" gives "CN". A single word of
						// two or more characters instead keeps its first two letters as written,
						// e.g. "tax" gives "ta".
						for(String item:selectedItems)
						{
							String[] parts = item.split(" ");//space delimited
							String abbrev = "";
							System.out.println("parts:\t"+item+"\t"+parts.length);
							for(String part:parts)
							{
								part = part.trim();
								System.out.println("part:"+part);
								// Empty parts produced by repeated spaces add no letter.
								if(part.length()>0)
								{
									abbrev += new String(part.charAt(0)+"").toUpperCase();
								}
								System.out.println("abbrev:"+abbrev);
							}
							if(parts.length==1 && parts[0].length()>=2)
							{
								abbrev = parts[0].substring(0,2);//get first two letters
							}
							
							abbrev = abbrev.trim();
							// Repeated abbreviations are kept once, so "Client Name" and "Case
							// Note" both show as a single "CN".
							if(!captionItems.contains(abbrev))
							{
								captionItems.add(abbrev);
							}
						}						
						caption = NHOntologyClientInterface.makeListIntoString(captionItems);
					}
					else
					{
						caption = NHOntologyClientInterface.makeListIntoString(selectedItems);
					}
					
					setCaption(caption);
					captionText = caption;
					
					System.out.println("set caption 2 to:"+caption);	
				}
				
				
				//update the number as well.
				captionPrompt = selectedItems.size() + " " + captionSuffix;
				
			}
		});
		
		// Sets the caption for the starting selections, in the same way the listener does after
		// each pick.
		if(showCaption)
		{
			ArrayList<String> captionItems = new ArrayList<String>();
			String caption = "";
			
			if(abbrevCaption)
			{
				for(String item:selectedItems)
				{
					String[] parts = item.split(" ");//space delimited
					String abbrev = "";
					System.out.println("parts:\t"+item+"\t"+parts.length);
					for(String part:parts)
					{
						part = part.trim();
						System.out.println("part:"+part);
						if(part.length()>0)
						{
							abbrev += new String(part.charAt(0)+"").toUpperCase();
						}
						System.out.println("abbrev:"+abbrev);
					}
					if(parts.length==1 && parts[0].length()>=2)
					{
						abbrev = parts[0].substring(0,2);//get first two letters
					}
					
					abbrev = abbrev.trim();
					if(!captionItems.contains(abbrev))
					{
						captionItems.add(abbrev);
					}
				}
				caption = NHOntologyClientInterface.makeListIntoString(captionItems);
			}
			else
			{
				caption = NHOntologyClientInterface.makeListIntoString(selectedItems);
			}
			
			setCaption(caption);
			captionText = caption;
			System.out.println("set caption 1 to:"+caption);	
		}
	}

	/**
	 * Returns the live list rather than a copy, so callers see each toggle as it happens.
	 */
	public ArrayList<String> getSelectedItems()
	{
		return selectedItems;
	}

	public ArrayList<String> getOptions()
	{
		return options;
	}

	/**
	 * Only swaps the option list; the shown items change at the next refresh() or pick.
	 */
	public void setOptions(ArrayList<String> options)
	{
		this.options = options;		
	}

	public String getCaptionPrompt()
	{
		return captionPrompt;
	}

	public void setCaptionPrompt(String captionPrompt)
	{
		this.captionPrompt = captionPrompt;
	}

	public ComboBox getMultiCB()
	{
		return multiCB;
	}

	public void setMultiCB(ComboBox multiCB)
	{
		this.multiCB = multiCB;
	}

	/**
	 * Replaces the selections and immediately rebuilds items and caption through refresh().
	 */
	public void setSelectedItems(ArrayList<String> selectedItems)
	{
		this.selectedItems = selectedItems;
		
		refresh();
	}
	
	/**
	 * Rebuilds the prompt, the items and the caption from selectedItems and options in the same
	 * way as the listener. It also sets the value to the prompt and recomputes the page length.
	 */
	public void refresh()
	{
		
		//detach the value change listeners while the items are rebuilt
		
		Collection<Component.Listener> listeners = (Collection<Component.Listener>) multiCB.getListeners(Property.ValueChangeListener.class);
		
		// Value-change listeners are detached before the items are cleared and the value is set,
		// so the rebuild does not run the toggle logic. They are re-added afterwards.
		for(Component.Listener listener:listeners)
		{
			System.out.println("removed listener:"+listener);
			multiCB.removeListener(listener);
		}
		
		// The count is recomputed first so the prompt item and the value set below show the
		// current number.
		captionPrompt = selectedItems.size() + " " + captionSuffix;
		multiCB.removeAllItems();
		if(!keepBlank)
		{
			this.addItem(captionPrompt);
		}
		
		
		//write in initial selected items as already made selections
		for(String option:options)
		{
			
			if(selectedItems.contains(option))
			{
				addItem("* "+option);
			}
			else
			{
				addItem(option);
			}
		}
		
		multiCB.setValue(captionPrompt);
		
		if(showCaption)
		{
			ArrayList<String> captionItems = new ArrayList<String>();
			String caption = "";
			
			if(abbrevCaption)
			{
				for(String item:selectedItems)
				{
					String[] parts = item.split(" ");//space delimited
					String abbrev = "";
					System.out.println("parts:\t"+item+"\t"+parts.length);
					for(String part:parts)
					{
						part = part.trim();
						System.out.println("part:"+part);
						if(part.length()>0)
						{
							abbrev += new String(part.charAt(0)+"").toUpperCase();
						}
						System.out.println("abbrev:"+abbrev);
					}
					if(parts.length==1 && parts[0].length()>=2)
					{
						abbrev = parts[0].substring(0,2);//get first two letters
					}
					
					abbrev = abbrev.trim();
					if(!captionItems.contains(abbrev))
					{
						captionItems.add(abbrev);
					}
				}
				caption = NHOntologyClientInterface.makeListIntoString(captionItems);
			}
			else
			{
				caption = NHOntologyClientInterface.makeListIntoString(selectedItems);
			}	
			
			
			setCaption(caption);
			captionText = caption;
			
			System.out.println("set caption 3 to:"+caption);	
		}
		
		
		//now reinstate the removed listeners
		for(Component.Listener listener:listeners)
		{
			System.out.println("added listener:"+listener);
			multiCB.addListener(listener);
		}
		
		if(options.size() >= 15)
		{
			pageLength = 15;
		}
		else
		{
			pageLength = options.size() + 1;
		}
	}

	/**
	 * The result is positive when this box has more selections, e.g. 3 against 1 gives 2, so
	 * sorting puts boxes with fewer selections first.
	 */
	@Override
	public int compareTo(Object obj)
	{
		int comparator = 0;
		//other boxes compare by number of selections, anything else by hash code difference
		if(obj instanceof MultiSelectComboBox)
		{
			MultiSelectComboBox asc2 = (MultiSelectComboBox)obj;
			comparator = this.getSelectedItems().size()-asc2.getSelectedItems().size();
		}
		else
		{
			comparator = this.hashCode() - obj.hashCode();
		}
		
		return comparator;
	}

	public String getCaptionSuffix()
	{
		return captionSuffix;
	}

	public void setCaptionSuffix(String captionSuffix)
	{
		this.captionSuffix = captionSuffix;
	}

	public boolean isShowCaption()
	{
		return showCaption;
	}

	public void setShowCaption(boolean showCaption)
	{
		this.showCaption = showCaption;
	}

	public boolean isAbbrevCaption()
	{
		return abbrevCaption;
	}

	public void setAbbrevCaption(boolean abbrevCaption)
	{
		this.abbrevCaption = abbrevCaption;
	}

	public boolean isKeepBlank()
	{
		return keepBlank;
	}

	/**
	 * Only read by the rebuild code, so a change shows at the next refresh() or pick.
	 */
	public void setKeepBlank(boolean keepBlank)
	{
		this.keepBlank = keepBlank;
	}

	public String getCaptionText()
	{
		return captionText;
	}

	public void setCaptionText(String captionText)
	{
		this.captionText = captionText;
	}
}
