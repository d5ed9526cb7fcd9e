/*
 * Runs text through AtScriptEngine after the formula plugins have been registered once. Formulas
 * start with @, may nest, and are replaced by their result inside the surrounding text.
 */
package com.evvalio.bpms.commons.at;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AtFormulaPluginProfile;

public class AtScriptEngineTest {

	/**
	 * Collects the formula profiles from AtPluginsInit and registers each one with
	 * ExpressionManager before any test runs.
	 */
	@BeforeClass
	public static void registerFormulas() {
		List<AWSPluginProfile> list = new ArrayList<AWSPluginProfile>();
		AtPluginsInit.init(list);
		for (AWSPluginProfile p : list) {
			ExpressionManager.registerPlugin(null, (AtFormulaPluginProfile) p);
		}
	}

	private static String run(String text) {
		return AtScriptEngine.getInstance().execute(text, new ExpressionContextImpl());
	}

	@Test
	public void evaluatesFormulasInText() {
		// 2020-02-29 is a leap day, so the next date is 2020-03-01; 10 plus 3.5 gives 13.5; the @
		// inside a mail address is not read as a formula.
		assertEquals("next: 2020-03-01, sum 13.5, mail a@b.com", run("next: @nextDate(2020-02-29), sum @numAdd(10,3.5), mail a@b.com"));
		assertEquals("HELLO WORLD", run("@upper(@strAdd(hello ,world))"));
		// (10+2)/2 is 6, and plus 19.5 gives 25.5; @lpad(42,5) pads with zeros to 00042.
		assertEquals("25.5|yes|00042|壹仟贰佰叁拾肆元伍角", run("@calc(((10+2)/2)+19.5)|@if(@equals(a,a),yes,no)|@lpad(42,5)|@rmb(1234.5)"));
		// One month back from 2021-02-28 is 2021-01-28, whose month end is 2021-01-31.
		assertEquals("2021-01-31", run("@monthEnd(@dateAdd(month,-1,2021-02-28))"));
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertEquals(today, run("@date"));
		assertTrue(run("@DATETIME").startsWith(today + " "));
	}

	@Test
	public void leavesUnknownNamesAndEmptiesFailedFormulas() {
		// An unknown name stays as typed, a failing formula such as dividing by zero becomes
		// empty, and a quoted argument keeps its comma as one argument, with the quotes dropped.
		assertEquals("@nosuch(1) gives [] and 'a,b' stays whole: a,b!", run("@nosuch(1) gives [@numDiv(1,0)] and 'a,b' stays whole: @strAdd('a,b',!)"));
	}
}
