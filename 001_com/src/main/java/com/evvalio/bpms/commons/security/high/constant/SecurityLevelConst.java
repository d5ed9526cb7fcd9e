/*
 * Defines the fixed security levels 0 to 3, each with a formal name and a second display name. It
 * also builds two lookup tables of [level as string, name] pairs from those constants.
 */
package com.evvalio.bpms.commons.security.high.constant;

public interface SecurityLevelConst {
	/** 普通 */
	public static final int LAYER_0=0;
	
	public static final String LAYER_0_TEXT="普通";
	
	public static final String LAYER_0_HUMAN_TEXT="内部";
	
	/** 秘密 */
	public static final int LAYER_1=1;
	
	public static final String LAYER_1_TEXT="秘密";
	
	public static final String LAYER_1_HUMAN_TEXT="一般";
	
	/** 机密 */
	public static final int LAYER_2=2;
	
	public static final String LAYER_2_TEXT="机密";
	
	public static final String LAYER_2_HUMAN_TEXT="重要";
	
	
	/** 绝密 */
	public static final int LAYER_3=3;
	
	public static final String LAYER_3_TEXT="绝密";
	
	public static final String LAYER_3_HUMAN_TEXT="核心";
	
	/**
	 * This table holds only levels 0 to 2; level 3 appears only in the display-name table below.
	 */
	public final static String[][] SECURITY_LEVEL_DATA = {{"0",LAYER_0_TEXT},{"1",LAYER_1_TEXT},{"2",LAYER_2_TEXT}};
	
	public final static String[][] SECURITY_LEVEL_HUMAN_DATA = {{"0",LAYER_0_HUMAN_TEXT},{"1",LAYER_1_HUMAN_TEXT},{"2",LAYER_2_HUMAN_TEXT},{"3",LAYER_3_HUMAN_TEXT}};
	
}
