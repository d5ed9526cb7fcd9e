package com.evvalio.coe.pal.repository.dao;

public class CoeProcessLevelDaoFacotory {
}
