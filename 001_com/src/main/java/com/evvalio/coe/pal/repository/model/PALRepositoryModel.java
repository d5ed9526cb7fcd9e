package com.evvalio.coe.pal.repository.model;

public class PALRepositoryModel {
}
