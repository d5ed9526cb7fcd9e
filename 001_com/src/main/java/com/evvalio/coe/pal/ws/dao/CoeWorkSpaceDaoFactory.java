package com.evvalio.coe.pal.ws.dao;

public class CoeWorkSpaceDaoFactory {
}
