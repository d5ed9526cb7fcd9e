package com.evvalio.coe.util;

public class CoEInitUtil {
}
