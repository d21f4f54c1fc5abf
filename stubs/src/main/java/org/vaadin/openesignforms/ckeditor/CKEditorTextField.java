/*
 * Stand-in for the CKEditor Vaadin 6 add-on's CKEditorTextField, which no Maven registry serves.
 * Written from this project's callers only and built on Vaadin's core RichTextArea, so it renders
 * with the default widgetset: its value is the edited HTML text, and value change listeners,
 * setImmediate, setData, setCaption, setDescription, setReadOnly, commit and sizing all come
 * from RichTextArea.
 */
package org.vaadin.openesignforms.ckeditor;

import com.vaadin.ui.RichTextArea;

/**
 * A rich-text field for notes. The config's width, when set, is the starting width; the other
 * config settings are kept by the config and do not change the rendering.
 */
public class CKEditorTextField extends RichTextArea {

	public CKEditorTextField(CKEditorConfig config) {
		super();
		if (config != null && config.getWidth() != null) {
			setWidth(config.getWidth());
		}
	}

	/** As the add-on does, a null value is kept as empty text. */
	@Override
	public void setValue(Object newValue) throws ReadOnlyException, ConversionException {
		super.setValue(newValue == null ? "" : newValue);
	}
}
