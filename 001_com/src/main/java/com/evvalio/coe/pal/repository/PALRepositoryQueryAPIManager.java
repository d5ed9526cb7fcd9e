package com.evvalio.coe.pal.repository;

public class PALRepositoryQueryAPIManager {
	public static PALRepositoryQueryAPIManager getInstance() {
		return null;
	}
}
