package com.evvalio.emm.mam.model;

public class AppCategoryModel {
}
