/*
 * Declares a form designer component: its identity and labels, plus capability flags fixed at
 * construction. The is... methods derive designer behaviour from those flags, such as settings
 * panels, column widths and mobile support. Supported form rules are added after construction
 * through chained setSupportRuleControl calls. The icon path is built from a caller-supplied app
 * id and the component id.
 */
package com.evvalio.apps.resource.plugin.profile;

import com.evvalio.bpms.form.design.constant.FormRuleControlEnum;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A form UI component: its group in the designer, its id (e.g. "AWSUI.Text"), the component
 * class, title, description, where it may be used and which form rules it supports.
 */
public class FormUIPluginProfile extends AWSPluginProfile {

	private String groupName;
	private String id;
	private String title;
	private String desc;
	private boolean inForm;
	private boolean outForm;
	private boolean dataField;
	private boolean container;
	private boolean eventSource;
	private boolean gridColumn;
	private boolean condition;
	private boolean validate;
	/**
	 * Insertion-ordered and free of duplicates, so rules are listed in the order they were first
	 * added.
	 */
	private Set<FormRuleControlEnum> supportRuleControl = new LinkedHashSet<FormRuleControlEnum>();

	/**
	 * @param inForm usable inside forms
	 * @param outForm usable outside forms
	 * @param dataField usable as a data field of a form definition
	 * @param container usable as a container component
	 * @param eventSource can trigger the change event of a single field
	 * @param gridColumn usable as a column of a sub table
	 * @param condition usable in conditions of branches
	 * @param validate allows validation rules
	 * @param initValue gives the field an initial value at process start when no default is set (read
	 *            by the form engine from the component itself)
	 */
	public FormUIPluginProfile(String groupName, String id, String clazzName, String title, String desc, boolean inForm, boolean outForm, boolean dataField, boolean container, boolean eventSource, boolean gridColumn, boolean condition, boolean validate, boolean initValue) {
		super(clazzName);
		this.groupName = groupName;
		this.id = id;
		this.title = title;
		this.desc = desc;
		this.inForm = inForm;
		this.outForm = outForm;
		this.dataField = dataField;
		this.container = container;
		this.eventSource = eventSource;
		this.gridColumn = gridColumn;
		this.condition = condition;
		this.validate = validate;
	}

	/**
	 * Adds a form rule the component supports; returns this profile for chaining.
	 */
	public FormUIPluginProfile setSupportRuleControl(FormRuleControlEnum rule) {
		// Adding the same rule twice has no effect.
		supportRuleControl.add(rule);
		return this;
	}

	public Set<FormRuleControlEnum> getSupportRuleControl() {
		// Returns the live set, so changes made by callers change this profile.
		return supportRuleControl;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDesc() {
		return desc;
	}

	/**
	 * The designer icon, from the declaring app's img/ui folder, named by the component id.
	 */
	public String getIcon(String appId) {
		// Built from the appId argument, not from the profile's own app. For example, appId "demo"
		// and id "AWSUI.Text" give "../apps/demo/img/ui/AWSUI.Text.png".
		return "../apps/" + appId + "/img/ui/" + id + ".png";
	}

	/**
	 * A data field component has a settings panel.
	 */
	public boolean isSetting() {
		// True for containers as well as for data fields.
		return dataField || container;
	}

	/**
	 * Sub table columns have a width.
	 */
	public boolean isSetColumnWidth() {
		// Reads the same flag as isSupportGrid.
		return gridColumn;
	}

	/**
	 * A component that fires change events accepts extension code.
	 */
	public boolean isSetExtendCode() {
		// Driven only by the eventSource flag.
		return eventSource;
	}

	/**
	 * A component with validation rules shows a hint text.
	 */
	public boolean isSetAltText() {
		// Driven only by the validate flag.
		return validate;
	}

	public boolean isSupportGrid() {
		return gridColumn;
	}

	/**
	 * Components usable both inside and outside forms are rendered on mobile devices too.
	 */
	public boolean isSupportMobile() {
		// Needs both flags; a component usable only inside forms gives false.
		return inForm && outForm;
	}

	/**
	 * Components usable in conditions can drive show/hide display rules.
	 */
	public boolean isSetDisplayRule() {
		// Driven only by the condition flag.
		return condition;
	}

}
