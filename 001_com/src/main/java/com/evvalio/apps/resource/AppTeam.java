package com.evvalio.apps.resource;

public class AppTeam {
}
