package com.evvalio.bpms.commons.amc.web;

public class ApplicationAuthWeb {
}
