package com.evvalio.coe.team.user.dao;

public class CoeUserDaoFactory {
}
