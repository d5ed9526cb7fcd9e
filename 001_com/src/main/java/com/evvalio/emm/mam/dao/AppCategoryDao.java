package com.evvalio.emm.mam.dao;

public class AppCategoryDao {
}
