package com.evvalio.bpms.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.ColModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.FunctionModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.GridToolbarButtonModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.PageModel;

/**
 * The grid option models of the form sub-tables render as JavaScript object literals: strings
 * quoted, functions and editable expressions raw, empty values left out.
 */
public class PQGridModelTest {

	@Test
	public void columnRendersFunctionsRawAndSkipsEmptyStrings() {
		ColModel col = new ColModel();
		col.setDataIndx("_NAME");
		col.setTitle("名称");
		col.setWidth("120");
		col.getEditable().setStr("function(ui){return true;}");
		FunctionModel render = new FunctionModel();
		render.setFunction("function(ui){return ui.cellData;}");
		col.setRender(render);
		String js = col.toString();
		assertTrue(js, js.contains("dataIndx:\"_NAME\""));
		assertTrue(js, js.contains("title:\"名称\""));
		assertTrue(js, js.contains("editable:function(ui){return true;}"));
		assertTrue(js, js.contains("render:function(ui){return ui.cellData;}"));
		assertFalse("empty strings are left out: " + js, js.contains("align:"));
		assertTrue(js.startsWith("{") && js.endsWith("}"));
	}

	@Test
	public void subColumnsRenderAsList() {
		ColModel parent = new ColModel();
		parent.setTitle("组");
		ColModel child = new ColModel();
		child.setDataIndx("_A");
		parent.getColModel().add(child);
		String js = parent.toString();
		assertTrue(js, js.contains("colModel:[{"));
		assertTrue(js, js.contains("dataIndx:\"_A\""));
	}

	@Test
	public void pageModelAndButton() {
		PageModel page = new PageModel();
		page.setrPP(20);
		String js = page.toString();
		assertTrue(js, js.contains("rPP:20"));
		assertTrue(js, js.contains("rPPOptions:[10, 20, 50, 100]"));
		GridToolbarButtonModel b = new GridToolbarButtonModel();
		b.setId("add");
		b.setLabel("新增");
		b.setStyle("display:none;");
		FunctionModel fn = new FunctionModel();
		fn.setEvent("addRow()");
		fn.setFunction("function() {\naddRow()}");
		b.setRender(fn);
		assertEquals("addRow()", b.getRender().getEvent());
		assertTrue(b.getStyle().indexOf("display:none") > -1);
		assertTrue(b.toString(), b.toString().contains("render:function() {\naddRow()}"));
	}
}
