package com.evvalio.emm.mam.apps;

public class ProfileXML {
	public static ProfileXML getInstance() {
		return null;
	}
}
