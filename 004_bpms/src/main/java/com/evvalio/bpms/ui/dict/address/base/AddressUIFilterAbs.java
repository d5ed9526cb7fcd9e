package com.evvalio.bpms.ui.dict.address.base;

/**
 * 同时实现AddressUIFilterInterface和AddressUISortInterface，开发者只需要实现其中任一接口的方法即可
 */
public abstract class AddressUIFilterAbs implements AddressUIFilterInterface, AddressUISortInterface {

}
