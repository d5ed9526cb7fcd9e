package com.evvalio.bpms.ui.helper;

public class UIUtil {

	/**
	 * True only for the listed AWSUI display types, matched exactly and case-sensitively; any
	 * other value returns false. A null displayType throws NullPointerException.
	 */
	public static boolean runOuter(String displayType) {

		if (displayType.equals("AWSUI.Text")) {
			return true;
		} else if (displayType.equals("AWSUI.Number")) {
			return true;
		} else if (displayType.equals("AWSUI.Currency")) {
			return true;
		} else if (displayType.equals("AWSUI.Date")) {
			return true;
		} else if (displayType.equals("AWSUI.DateTime")) {
			return true;
		} else if (displayType.equals("AWSUI.Time")) {
			return true;
		} else if (displayType.equals("AWSUI.Textarea")) {
			return true;
		} else if (displayType.equals("AWSUI.ComboBox")) {
			return true;
		} else if (displayType.equals("AWSUI.RadioGroups")) {
			return true;
		} else if (displayType.equals("AWSUI.CheckboxGroups")) {
			return true;
		} else if (displayType.equals("AWSUI.File")) {
			return true;
		}  else if (displayType.equals("AWSUI.HTMLEditor")) {
			return true;
		} else if (displayType.equals("AWSUI.Slider")) {
			return true;
		} else if (displayType.equals("AWSUI.Button")) {
			return true;
		} else if (displayType.equals("AWSUI.Rating")) {
			return true;
		} else if (displayType.equals("AWSUI.GridDictionary")) {
			return true;
		} else if (displayType.equals("AWSUI.FlatDictionary")) {
			return true;
		} else if (displayType.equals("AWSUI.TreeDictionary")) {
			return true;
		} else if (displayType.equals("AWSUI.Address")) {
			return true;
		} else if (displayType.equals("AWSUI.DeptAddress")) {
			return true;
		} else if (displayType.equals("AWSUI.AdvAddress")) {
			return true;
		} else if (displayType.equals("AWSUI.SerialNumber")) {/*序列号自动生成*/
			return true;
		} 
		return false;
	}

}
