package com.evvalio.coe.pal.ws.model;

public class CoeWorkSpaceModel {
}
