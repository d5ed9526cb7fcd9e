package com.evvalio.coe.pal.repository.dao;

public class PALRepository {
	public static PALRepository getInstance(String s) {
		return null;
	}
}
