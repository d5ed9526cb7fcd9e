/*
 * Empty class: it declares no fields or methods and holds no behaviour.
 */
package com.evvalio.bpms.dw.design.plugins;

public class AppPlugsRegister
{
}
