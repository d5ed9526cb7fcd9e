/*
 * Maps a layout type name to a Layout implementation, so callers can render a form body without
 * knowing the concrete class. Any name that is not recognized falls back to a two-column
 * SimpleTable.
 */
package com.evvalio.bpms.form.design.layout;

import com.evvalio.bpms.form.design.layout.impl.ColumnFour;
import com.evvalio.bpms.form.design.layout.impl.ColumnOne;
import com.evvalio.bpms.form.design.layout.impl.ColumnThree;
import com.evvalio.bpms.form.design.layout.impl.ColumnTwo;
import com.evvalio.bpms.form.design.layout.impl.SimpleTable;

public class LayoutFactory {

	public static Layout getInstance(String layoutType){
		Layout layout=null;
        // Switching on a String throws NullPointerException when layoutType is null. Matching is
        // exact and case-sensitive, so "ColumnTwo" gets the default.
        switch (layoutType) {
		    case "columnOne":
		        layout=new ColumnOne();
		        break;
		    case "columnTwo":
		        layout=new ColumnTwo();
		        break;
		    case "columnThree":
		        layout=new ColumnThree();
		        break;
		    case "columnFour":
		        layout=new ColumnFour();
		        break;
		    default:
		        layout=new SimpleTable();
		        break;
		}
		return layout;
	}

}
