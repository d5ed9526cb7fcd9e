package com.evvalio.coe.system.property;

public class CoePropertyUtil {
}
