package com.evvalio.emm.mam.cache;

public class AppCategoryCache {
}
