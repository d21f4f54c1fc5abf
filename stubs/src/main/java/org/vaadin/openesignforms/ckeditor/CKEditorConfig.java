/*
 * Stand-in for the CKEditor Vaadin 6 add-on's CKEditorConfig, which no Maven registry serves.
 * Written from this project's callers only: it keeps the settings they make in plain fields.
 * CKEditorTextField, the matching stand-in built on Vaadin's core RichTextArea, uses only the
 * width; the other settings do not change how the editor is rendered.
 */
package org.vaadin.openesignforms.ckeditor;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Settings for a CKEditorTextField. One config is often shared by several editors, and it is
 * kept in panel fields, so it is Serializable like the components that hold it.
 */
public class CKEditorConfig implements Serializable {

	/**
	 * Only width has a getter; the other fields are set and never read here, whereas the add-on
	 * passes such settings on to the editor in the browser.
	 */
	private boolean compactTags = false;
	private String width = null;
	private boolean vaadinSavePlugin = false;
	private boolean elementsPath = true;
	private boolean resizeEnabled = true;
	private boolean toolbarCanCollapse = true;
	private ArrayList<String> removePlugins = new ArrayList<String>();
	private ArrayList<String> customToolbarLines = new ArrayList<String>();

	public CKEditorConfig() {
	}

	/**
	 * Asks for compact HTML tags in the edited text.
	 */
	public void useCompactTags() {
		compactTags = true;
	}

	/**
	 * The editor width, as a CSS size such as "100%". A CKEditorTextField built from this config
	 * starts with this width.
	 */
	public void setWidth(String width) {
		this.width = width;
	}

	public String getWidth() {
		return width;
	}

	/**
	 * Turns on the save button of the toolbar ("VaadinSave" in the toolbar lines).
	 */
	public void enableVaadinSavePlugin() {
		vaadinSavePlugin = true;
	}

	/**
	 * Hides the element path bar under the editor.
	 */
	public void disableElementsPath() {
		elementsPath = false;
	}

	public void setResizeEnabled(boolean resizeEnabled) {
		this.resizeEnabled = resizeEnabled;
	}

	public void setToolbarCanCollapse(boolean toolbarCanCollapse) {
		this.toolbarCanCollapse = toolbarCanCollapse;
	}

	/**
	 * Adds one plugin name, such as "elementspath", to the plugins left out of the editor.
	 */
	public void addToRemovePlugins(String plugin) {
		if (plugin != null && !removePlugins.contains(plugin)) {
			removePlugins.add(plugin);
		}
	}

	/**
	 * Adds one toolbar definition, kept as the caller's text (for example
	 * "{ name: 'styles', items : ['Bold','Italic'] }"). Lines are kept in the order added.
	 */
	public void addCustomToolbarLine(String toolbarLine) {
		if (toolbarLine != null) {
			customToolbarLines.add(toolbarLine);
		}
	}
}
