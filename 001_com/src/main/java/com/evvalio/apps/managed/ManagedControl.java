package com.evvalio.apps.managed;

public class ManagedControl {
	public static ManagedControl getInstance() {
		return null;
	}
}
