/*
 * Comparators for sorting File arrays by last-modified time or by a version number taken from the
 * file name. The version comparators use the last "_digits_" or "_digits." match in the name. A
 * name without a match ranks as Integer.MAX_VALUE, so it sorts first when descending and last when
 * ascending.
 */
package com.evvalio.bpms.bpmn.modeler.util;

import java.io.File;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 
 * <br>类描述：文件比较器集合
 * <br>功能详细描述：用于File[]数组的排序，可按最后修改时间或文件名中的版本号排序
 */
public class FileComparator {

	  /**  
	   * <br>类描述：按最后修改时间升序排列
	   */
	  public static class LastModifiedComparatorASC implements Comparator<File> {
	    
	    @Override
	    public int compare(File o1, File o2)  {
	   
	      // Long.compare avoids subtraction overflow, and a missing file reports 0 so it sorts as
	      // oldest.
	      return Long.compare(o1.lastModified(),o2.lastModified());
	    }
	    
	  }
	  
	  public static class LastModifiedComparatorDESC implements Comparator<File> {
	    
	    @Override
	    public int compare(File o1, File o2)  {
	   
	      return Long.compare(o2.lastModified(),o1.lastModified());
	    }
	    
	  }
	  

      /**
       * 按文件名中的版本号降序排列；版本号取最后一个 "_数字_" 或 "_数字." 中的数字，没有版本号的文件视为最大
       */
      public static class BPMNFileVersionDESC implements Comparator<File> {
        /**
         * Compiled once per comparator instance and reused by every compare call.
         */
        String versionNoReg = "(_)([0-9]+)(_|\\.)";
        Pattern pattern = Pattern.compile(versionNoReg);
        
        @Override
        public int compare(File o1, File o2) {
          Matcher matcher1 = pattern.matcher(o1.getName());
          int o1VersionNO = Integer.MAX_VALUE;
          // Each find resumes after the previous match and the last one is kept: "a_2_x_5.bpmn"
          // matches "_2_" then "_5.", giving 5.
          while(matcher1.find()) {
            // A digit run beyond int range throws NumberFormatException.
            o1VersionNO = Integer.parseInt(matcher1.group(2));
          }
          int o2VersionNO = Integer.MAX_VALUE;
          Matcher matcher2 = pattern.matcher(o2.getName());
          while(matcher2.find()) {
            o2VersionNO = Integer.parseInt(matcher2.group(2));
          }
          // Arguments are swapped for descending order; the ascending variant below compares them
          // the other way.
          return Integer.compare(o2VersionNO, o1VersionNO);
        }
        
      }
	  
	  /**
	   * 按文件名中的版本号升序排列，规则同 BPMNFileVersionDESC
	   */
	  public static class BPMNFileVersionASC implements Comparator<File> {
		  String versionNoReg = "(_)([0-9]+)(_|\\.)";
		  Pattern pattern = Pattern.compile(versionNoReg);
		
        @Override
          public int compare(File o1, File o2) {
            Matcher matcher1 = pattern.matcher(o1.getName());
            int o1VersionNO = Integer.MAX_VALUE;
            while(matcher1.find()) {
              o1VersionNO = Integer.parseInt(matcher1.group(2));
            }
            int o2VersionNO = Integer.MAX_VALUE;
            Matcher matcher2 = pattern.matcher(o2.getName());
            while(matcher2.find()) {
              o2VersionNO = Integer.parseInt(matcher2.group(2));
            }
            return Integer.compare(o1VersionNO, o2VersionNO);
          }
		  
	  }

}
