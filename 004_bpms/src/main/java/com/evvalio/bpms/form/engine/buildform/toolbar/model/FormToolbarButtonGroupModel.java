/*
 * Models a toolbar button group: a list of buttons that all share the group's position, rendered
 * as a single HTML fragment. Each addButton builds a button at the group's position, drops any
 * earlier button with the same id and appends the new one. toString renders nothing for an empty
 * list, a lone button on its own, or several buttons inside one aligned wrapper span.
 */
package com.evvalio.bpms.form.engine.buildform.toolbar.model;

import java.util.ArrayList;
import java.util.List;

public class FormToolbarButtonGroupModel extends FormToolbarButtonModel {

	public FormToolbarButtonGroupModel() {
		super("", "", "", FormToolbarButtonModel.FORM_TOOLBAR_BUTTON_POSITION_GRIDBAR);
	}

	/**
	 * The disabled flag is stored on the group itself; buttons added later are built from their
	 * own arguments and the group's position only.
	 */
	public FormToolbarButtonGroupModel(String position, boolean defaultDisabled) {
		super("", "", "", position);
		super.setDefaultDisabled(defaultDisabled);
	}

	/**
	 * Holds the group's buttons in display order; setButtons swaps in the caller's list.
	 */
	private List<FormToolbarButtonModel> buttons = new ArrayList<FormToolbarButtonModel>();

	public List<FormToolbarButtonModel> getButtons() {
		return buttons;
	}

	public void setButtons(List<FormToolbarButtonModel> buttons) {
		this.buttons = buttons;
	}
	
	public void addButton(String id,String label){
		FormToolbarButtonModel b = new FormToolbarButtonModel(id,label,"",super.getPosition());
		// Button equality compares ids, so a re-added id moves to the end: with [A, B], adding A
		// again gives [B, A'].
		buttons.remove(b);
		buttons.add(b);
	}
	
	public void addButton(String id,String label,String style){
		FormToolbarButtonModel b = new FormToolbarButtonModel(id,label,style,super.getPosition());
		buttons.remove(b);
		buttons.add(b);
	}
	
	/**
	 * 
	 * @param id
	 * @param label
	 * @param style
	 * @param event
	 *            示例： onclick="" 或 onmousedown="" 或 ondblclick=""
	 */
	public void addButton(String id, String label, String style, String event) {
		FormToolbarButtonModel b = new FormToolbarButtonModel(id, label, style, event,super.getPosition());
		// Items with id "-" skip the removal, so several of them can sit in one group.
		if(!id.equals("-")){
			buttons.remove(b);
		}
		buttons.add(b);
	}

	public void clear() {
		buttons.clear();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (buttons.size() > 0) {
			if (buttons.size() == 1) {
				FormToolbarButtonModel btn = buttons.get(0);
				// A lone button takes the group's alignment and renders with its own align class,
				// since no wrapper span is written.
				btn.setAlign(getAlign());
				sb.append(btn.toString());
			} else {
				sb.append("<span class=\"button-group");
				if (getAlign().equals(FormToolbarButtonModel.FORM_TOOLBAR_BUTTON_ALIGN_RIGHT)) {
					sb.append(" align-right");
				} else {
					sb.append(" align-left");
				}
				sb.append("\">\n");
				for (FormToolbarButtonModel btn : getButtons()) {
					// Passing true leaves out each button's align class, because the wrapper span
					// already carries it.
					sb.append(btn.toString(true));
				}
				sb.append("</span>\n");
			}
		}
		return sb.toString();
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (o instanceof FormToolbarButtonGroupModel) {
			FormToolbarButtonGroupModel gb = (FormToolbarButtonGroupModel) o;
			// Two groups are equal when their button lists are equal; a group compared with a
			// plain button falls back to comparing ids.
			return getButtons().equals(gb.getButtons());
		} else if (o instanceof FormToolbarButtonModel) {
			return super.equals(o);
		} else {
			return false;
		}
	}

}
