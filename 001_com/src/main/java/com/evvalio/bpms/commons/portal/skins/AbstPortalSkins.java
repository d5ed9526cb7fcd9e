package com.evvalio.bpms.commons.portal.skins;

/**
 * 网站门户风格抽象类
 */
public abstract class AbstPortalSkins implements PortalSkinsInterface {

}
