/*
 * Builds the catalogue of @-formula functions by appending one AtFormulaPluginProfile per formula
 * to a caller-supplied list of AWSPluginProfile entries. Each entry ties together five things: a
 * category label, the formula's call signature, the fully-qualified name of the expression class
 * behind it, a short title and a user-facing description. The profiles carry only names and text,
 * and this code creates no expression instance. The single static method runs straight through
 * with no branches, so the list gains every entry in source order after whatever it already held.
 * Several local description fragments are built once and concatenated into the descriptions of
 * whole groups of entries.
 */
package com.evvalio.bpms.commons.at;

import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AtFormulaPluginProfile;
import com.evvalio.bpms.commons.at.impl.app.AppNameExpression;
import com.evvalio.bpms.commons.at.impl.app.PropertyExpression;
import com.evvalio.bpms.commons.at.impl.app.isActiveExpression;
import com.evvalio.bpms.commons.at.impl.date.Date2ChineseExpression;
import com.evvalio.bpms.commons.at.impl.date.DateAddExpression;
import com.evvalio.bpms.commons.at.impl.date.DateExpression;
import com.evvalio.bpms.commons.at.impl.date.DatetimeExpression;
import com.evvalio.bpms.commons.at.impl.date.DayOfMonthExpression;
import com.evvalio.bpms.commons.at.impl.date.DayOfYearExpression;
import com.evvalio.bpms.commons.at.impl.date.HourExpression;
import com.evvalio.bpms.commons.at.impl.date.IsLeapYearExpression;
import com.evvalio.bpms.commons.at.impl.date.MinuteExpression;
import com.evvalio.bpms.commons.at.impl.date.MonthBeginExpression;
import com.evvalio.bpms.commons.at.impl.date.MonthEndExpression;
import com.evvalio.bpms.commons.at.impl.date.MonthExpression;
import com.evvalio.bpms.commons.at.impl.date.NextDateExpression;
import com.evvalio.bpms.commons.at.impl.date.PreDateExpression;
import com.evvalio.bpms.commons.at.impl.date.QuarterBeginExpression;
import com.evvalio.bpms.commons.at.impl.date.QuarterEndExpression;
import com.evvalio.bpms.commons.at.impl.date.QuarterExpression;
import com.evvalio.bpms.commons.at.impl.date.SecondExpression;
import com.evvalio.bpms.commons.at.impl.date.TimeExpression;
import com.evvalio.bpms.commons.at.impl.date.TimestempExpression;
import com.evvalio.bpms.commons.at.impl.date.WeekDayExpression;
import com.evvalio.bpms.commons.at.impl.date.WeekOfYearExpression;
import com.evvalio.bpms.commons.at.impl.date.YearExpression;
import com.evvalio.bpms.commons.at.impl.db.SqlClauseOfManagerExpression;
import com.evvalio.bpms.commons.at.impl.db.SqlSetExpression;
import com.evvalio.bpms.commons.at.impl.db.SqlValueExpression;
import com.evvalio.bpms.commons.at.impl.form.FormDefIdExpression;
import com.evvalio.bpms.commons.at.impl.form.FormExpression;
import com.evvalio.bpms.commons.at.impl.form.FormItemDefIdExpression;
import com.evvalio.bpms.commons.at.impl.form.GridAvgExpression;
import com.evvalio.bpms.commons.at.impl.form.GridCountExpression;
import com.evvalio.bpms.commons.at.impl.form.GridFirstExpression;
import com.evvalio.bpms.commons.at.impl.form.GridLastExpression;
import com.evvalio.bpms.commons.at.impl.form.GridMaxExpression;
import com.evvalio.bpms.commons.at.impl.form.GridMinExpression;
import com.evvalio.bpms.commons.at.impl.form.GridSumExpression;
import com.evvalio.bpms.commons.at.impl.form.ParentFormExpression;
import com.evvalio.bpms.commons.at.impl.logic.ANDExpression;
import com.evvalio.bpms.commons.at.impl.logic.EqualsExpression;
import com.evvalio.bpms.commons.at.impl.logic.ExecJXPathExpression;
import com.evvalio.bpms.commons.at.impl.logic.ExecJavaBeanExpression;
import com.evvalio.bpms.commons.at.impl.logic.IFExpression;
import com.evvalio.bpms.commons.at.impl.logic.INExpression;
import com.evvalio.bpms.commons.at.impl.logic.LessThanExpression;
import com.evvalio.bpms.commons.at.impl.logic.MaxExpression;
import com.evvalio.bpms.commons.at.impl.logic.MinExpression;
import com.evvalio.bpms.commons.at.impl.logic.NullValueExpression;
import com.evvalio.bpms.commons.at.impl.logic.ORExpression;
import com.evvalio.bpms.commons.at.impl.model.BOItemPropExpression;
import com.evvalio.bpms.commons.at.impl.num.AbsExpression;
import com.evvalio.bpms.commons.at.impl.num.ModExpression;
import com.evvalio.bpms.commons.at.impl.num.NumAddExpression;
import com.evvalio.bpms.commons.at.impl.num.NumCalcExpression;
import com.evvalio.bpms.commons.at.impl.num.NumDivExpression;
import com.evvalio.bpms.commons.at.impl.num.NumMulExpression;
import com.evvalio.bpms.commons.at.impl.num.NumRoundExpression;
import com.evvalio.bpms.commons.at.impl.num.NumSubExpression;
import com.evvalio.bpms.commons.at.impl.org.CompanyExt1Expression;
import com.evvalio.bpms.commons.at.impl.org.CompanyExt2Expression;
import com.evvalio.bpms.commons.at.impl.org.CompanyExt3Expression;
import com.evvalio.bpms.commons.at.impl.org.CompanyExt4Expression;
import com.evvalio.bpms.commons.at.impl.org.CompanyExt5Expression;
import com.evvalio.bpms.commons.at.impl.org.CompanyIdExpression;
import com.evvalio.bpms.commons.at.impl.org.CompanyNameExpression;
import com.evvalio.bpms.commons.at.impl.org.CompanyNoExpression;
import com.evvalio.bpms.commons.at.impl.org.CompanyTypeExpression;
import com.evvalio.bpms.commons.at.impl.org.DepartmentExt1Expression;
import com.evvalio.bpms.commons.at.impl.org.DepartmentExt2Expression;
import com.evvalio.bpms.commons.at.impl.org.DepartmentExt3Expression;
import com.evvalio.bpms.commons.at.impl.org.DepartmentExt4Expression;
import com.evvalio.bpms.commons.at.impl.org.DepartmentExt5Expression;
import com.evvalio.bpms.commons.at.impl.org.DepartmentIdExpression;
import com.evvalio.bpms.commons.at.impl.org.DepartmentManagerExpression;
import com.evvalio.bpms.commons.at.impl.org.DepartmentNameExpression;
import com.evvalio.bpms.commons.at.impl.org.DepartmentNoExpression;
import com.evvalio.bpms.commons.at.impl.org.DepartmentPathIdExpression;
import com.evvalio.bpms.commons.at.impl.org.DepartmentPathNameExpression;
import com.evvalio.bpms.commons.at.impl.org.DepartmentTypeExpression;
import com.evvalio.bpms.commons.at.impl.org.DepartmentZoneExpression;
import com.evvalio.bpms.commons.at.impl.org.IsDepartmentManagerExpression;
import com.evvalio.bpms.commons.at.impl.org.RoleExt1Expression;
import com.evvalio.bpms.commons.at.impl.org.RoleExt2Expression;
import com.evvalio.bpms.commons.at.impl.org.RoleExt3Expression;
import com.evvalio.bpms.commons.at.impl.org.RoleExt4Expression;
import com.evvalio.bpms.commons.at.impl.org.RoleExt5Expression;
import com.evvalio.bpms.commons.at.impl.org.RoleNameExpression;
import com.evvalio.bpms.commons.at.impl.org.RoleNameKeyExpression;
import com.evvalio.bpms.commons.at.impl.org.RoleNoUsersExpression;
import com.evvalio.bpms.commons.at.impl.org.RoleUsersExpression;
import com.evvalio.bpms.commons.at.impl.org.TeamUsersExpression;
import com.evvalio.bpms.commons.at.impl.org.UIDExpression;
import com.evvalio.bpms.commons.at.impl.org.UserEmailExpression;
import com.evvalio.bpms.commons.at.impl.org.UserExpression;
import com.evvalio.bpms.commons.at.impl.org.UserExt1Expression;
import com.evvalio.bpms.commons.at.impl.org.UserExt2Expression;
import com.evvalio.bpms.commons.at.impl.org.UserExt3Expression;
import com.evvalio.bpms.commons.at.impl.org.UserExt4Expression;
import com.evvalio.bpms.commons.at.impl.org.UserExt5Expression;
import com.evvalio.bpms.commons.at.impl.org.UserManagerByUIDExpression;
import com.evvalio.bpms.commons.at.impl.org.UserNameExpression;
import com.evvalio.bpms.commons.at.impl.org.UserNoExpression;
import com.evvalio.bpms.commons.at.impl.org.UserPhotoExpression;
import com.evvalio.bpms.commons.at.impl.org.UserPositionLayerExpression;
import com.evvalio.bpms.commons.at.impl.org.UserPositionNameExpression;
import com.evvalio.bpms.commons.at.impl.org.UserPositionNoExpression;
import com.evvalio.bpms.commons.at.impl.org.UserTelExpression;
import com.evvalio.bpms.commons.at.impl.org.UserUniqueIdExpression;
import com.evvalio.bpms.commons.at.impl.process.def.ActivityDefDurationTimeExpression;
import com.evvalio.bpms.commons.at.impl.process.def.ActivityDefExtExpression;
import com.evvalio.bpms.commons.at.impl.process.def.ActivityDefIdExpression;
import com.evvalio.bpms.commons.at.impl.process.def.ActivityDefNameExpression;
import com.evvalio.bpms.commons.at.impl.process.def.ActivityDefNoExpression;
import com.evvalio.bpms.commons.at.impl.process.def.ActivityDefWarningTimeExpression;
import com.evvalio.bpms.commons.at.impl.process.def.ProcessDefAppIdExpression;
import com.evvalio.bpms.commons.at.impl.process.def.ProcessDefGroupIdExpression;
import com.evvalio.bpms.commons.at.impl.process.def.ProcessDefGroupNameExpression;
import com.evvalio.bpms.commons.at.impl.process.def.ProcessDefIdExpression;
import com.evvalio.bpms.commons.at.impl.process.def.ProcessDefNameExpression;
import com.evvalio.bpms.commons.at.impl.process.def.ProcessDefVersionIdExpression;
import com.evvalio.bpms.commons.at.impl.process.def.ProcessDurationTimeExpression;
import com.evvalio.bpms.commons.at.impl.process.def.ProcessWarningTimeExpression;
import com.evvalio.bpms.commons.at.impl.process.runtime.IsProcessEndExpression;
import com.evvalio.bpms.commons.at.impl.process.runtime.IsSubProcessExpression;
import com.evvalio.bpms.commons.at.impl.process.runtime.ProcessBusinessKeyExpression;
import com.evvalio.bpms.commons.at.impl.process.runtime.ProcessCommentExpression;
import com.evvalio.bpms.commons.at.impl.process.runtime.ProcessCosttimeExpression;
import com.evvalio.bpms.commons.at.impl.process.runtime.ProcessCreateTimeExpression;
import com.evvalio.bpms.commons.at.impl.process.runtime.ProcessCreateUserExpression;
import com.evvalio.bpms.commons.at.impl.process.runtime.ProcessEndTimeExpression;
import com.evvalio.bpms.commons.at.impl.process.runtime.ProcessExpiretimeExpression;
import com.evvalio.bpms.commons.at.impl.process.runtime.ProcessExt1Expression;
import com.evvalio.bpms.commons.at.impl.process.runtime.ProcessExt2Expression;
import com.evvalio.bpms.commons.at.impl.process.runtime.ProcessExt3Expression;
import com.evvalio.bpms.commons.at.impl.process.runtime.ProcessExt4Expression;
import com.evvalio.bpms.commons.at.impl.process.runtime.ProcessExt5Expression;
import com.evvalio.bpms.commons.at.impl.process.runtime.ProcessExt6Expression;
import com.evvalio.bpms.commons.at.impl.process.runtime.ProcessExt7Expression;
import com.evvalio.bpms.commons.at.impl.process.runtime.ProcessExt8Expression;
import com.evvalio.bpms.commons.at.impl.process.runtime.ProcessIdExpression;
import com.evvalio.bpms.commons.at.impl.process.runtime.ProcessParentIdExpression;
import com.evvalio.bpms.commons.at.impl.process.runtime.ProcessParentTaskIdExpression;
import com.evvalio.bpms.commons.at.impl.process.runtime.ProcessStartTimeExpression;
import com.evvalio.bpms.commons.at.impl.process.runtime.ProcessStatusExpression;
import com.evvalio.bpms.commons.at.impl.process.runtime.ProcessTitleExpression;
import com.evvalio.bpms.commons.at.impl.process.runtime.ProcessVarExpression;
import com.evvalio.bpms.commons.at.impl.process.runtime.TaskBeginTimeExpression;
import com.evvalio.bpms.commons.at.impl.process.runtime.TaskCostTimeExpression;
import com.evvalio.bpms.commons.at.impl.process.runtime.TaskDueTimeExpression;
import com.evvalio.bpms.commons.at.impl.process.runtime.TaskEndTimeExpression;
import com.evvalio.bpms.commons.at.impl.process.runtime.TaskExpireTimeExpression;
import com.evvalio.bpms.commons.at.impl.process.runtime.TaskExt1Expression;
import com.evvalio.bpms.commons.at.impl.process.runtime.TaskExt2Expression;
import com.evvalio.bpms.commons.at.impl.process.runtime.TaskExt3Expression;
import com.evvalio.bpms.commons.at.impl.process.runtime.TaskExt4Expression;
import com.evvalio.bpms.commons.at.impl.process.runtime.TaskExt5Expression;
import com.evvalio.bpms.commons.at.impl.process.runtime.TaskExt6Expression;
import com.evvalio.bpms.commons.at.impl.process.runtime.TaskExt7Expression;
import com.evvalio.bpms.commons.at.impl.process.runtime.TaskExt8Expression;
import com.evvalio.bpms.commons.at.impl.process.runtime.TaskHumanTypeExpression;
import com.evvalio.bpms.commons.at.impl.process.runtime.TaskIdExpression;
import com.evvalio.bpms.commons.at.impl.process.runtime.TaskIsEndExpression;
import com.evvalio.bpms.commons.at.impl.process.runtime.TaskOwnerExpression;
import com.evvalio.bpms.commons.at.impl.process.runtime.TaskParentIdExpression;
import com.evvalio.bpms.commons.at.impl.process.runtime.TaskPreHumanTaskIdExpression;
import com.evvalio.bpms.commons.at.impl.process.runtime.TaskPriorityExpression;
import com.evvalio.bpms.commons.at.impl.process.runtime.TaskReadTimeExpression;
import com.evvalio.bpms.commons.at.impl.process.runtime.TaskSameHumanExpression;
import com.evvalio.bpms.commons.at.impl.process.runtime.TaskStatusExpression;
import com.evvalio.bpms.commons.at.impl.process.runtime.TaskTargetExpression;
import com.evvalio.bpms.commons.at.impl.process.runtime.TaskTitleExpression;
import com.evvalio.bpms.commons.at.impl.sequence.SequenceExpression;
import com.evvalio.bpms.commons.at.impl.sequence.SequenceMonthExpression;
import com.evvalio.bpms.commons.at.impl.sequence.SequenceYearExpression;
import com.evvalio.bpms.commons.at.impl.sequence.UUIDExpression;
import com.evvalio.bpms.commons.at.impl.server.ClientIpExpression;
import com.evvalio.bpms.commons.at.impl.server.DeviceTypeExpression;
import com.evvalio.bpms.commons.at.impl.server.I18NExpression;
import com.evvalio.bpms.commons.at.impl.server.LangExpression;
import com.evvalio.bpms.commons.at.impl.server.PortalUrlExpression;
import com.evvalio.bpms.commons.at.impl.server.ServerInstanceExpression;
import com.evvalio.bpms.commons.at.impl.server.ServerPropertyExpression;
import com.evvalio.bpms.commons.at.impl.server.SessionExpression;
import com.evvalio.bpms.commons.at.impl.str.ASCII2StringExpression;
import com.evvalio.bpms.commons.at.impl.str.AddExpression;
import com.evvalio.bpms.commons.at.impl.str.DecodeBase64Expression;
import com.evvalio.bpms.commons.at.impl.str.EncodeBase64Expression;
import com.evvalio.bpms.commons.at.impl.str.IndexOfExpression;
import com.evvalio.bpms.commons.at.impl.str.LastIndexOfExpression;
import com.evvalio.bpms.commons.at.impl.str.LenExpression;
import com.evvalio.bpms.commons.at.impl.str.LoadFileExpression;
import com.evvalio.bpms.commons.at.impl.str.LowerExpression;
import com.evvalio.bpms.commons.at.impl.str.LpadExpression;
import com.evvalio.bpms.commons.at.impl.str.MD5Expression;
import com.evvalio.bpms.commons.at.impl.str.PhoneticExpression;
import com.evvalio.bpms.commons.at.impl.str.RMBExpression;
import com.evvalio.bpms.commons.at.impl.str.ReplaceExpression;
import com.evvalio.bpms.commons.at.impl.str.RpadExpression;
import com.evvalio.bpms.commons.at.impl.str.SHA256Expression;
import com.evvalio.bpms.commons.at.impl.str.String2ASCIIExpression;
import com.evvalio.bpms.commons.at.impl.str.SubstringExpression;
import com.evvalio.bpms.commons.at.impl.str.TrimExpression;
import com.evvalio.bpms.commons.at.impl.str.URLDecodeExpression;
import com.evvalio.bpms.commons.at.impl.str.URLEncodeExpression;
import com.evvalio.bpms.commons.at.impl.str.UpperExpression;
import com.evvalio.bpms.commons.at.impl.sys.SystemPropExpression;

import java.util.List;

/**
 * Has no fields and one static method, so nothing here depends on an instance or on shared state
 * between calls.
 */
public class AtPluginsInit {

	/**
	 * Appends every built-in formula descriptor to pluginList and returns nothing. The list must
	 * accept add: a null list throws NullPointerException and an unmodifiable one throws
	 * UnsupportedOperationException at the first entry, leaving nothing added either way. No
	 * duplicate check is made, so calling this twice on the same list appends the whole set a
	 * second time. A signature already added by other code is kept alongside the new one. Entries
	 * are appended in exactly the order written below.
	 */
	public static void init(List<AWSPluginProfile> pluginList) {
		
		/**
		 * AppExpression
		 */
		pluginList.add(new AtFormulaPluginProfile("App应用","@getProperty(*name,appId)",PropertyExpression.class.getName(),"App参数","获得App参数值"));
		// Arguments keep one order throughout: category label, signature text, implementing class
		// name, title, description. Passing Class.getName() instead of a literal lets the compiler
		// check that the class exists. Renaming or moving an expression class therefore updates
		// the stored name, but the formula text in the second argument stays exactly as typed
		// here.
		pluginList.add(new AtFormulaPluginProfile("App应用","@getAppName(appId)",AppNameExpression.class.getName(),"App名称","获得App名称"));
		// A leading asterisk marks a parameter the descriptions treat as required, and unmarked
		// ones are described as optional, as the numeric and logic entries spell out for their
		// trailing arguments. The class name is used exactly as it is declared in its import.
		pluginList.add(new AtFormulaPluginProfile("App应用","@isActive(*appId)",isActiveExpression.class.getName(),"App是否启用","如果未安装或停用返回false"));
		
		/**
		 * DateExpression
		 */
		pluginList.add(new AtFormulaPluginProfile("日期时间","@date",DateExpression.class.getName(),"今日","当前日期，格式为yyyy-MM-dd"));
		// Zero-argument formulas such as @date and @datetime are written without parentheses,
		// while later ones such as @taskId() and @formDefId() keep empty ones. The signature
		// string is stored verbatim, so whichever form appears here is the form the profile
		// carries.
		pluginList.add(new AtFormulaPluginProfile("日期时间","@datetime",DatetimeExpression.class.getName(),"日期时间","当前日期时间，格式为yyyy-MM-dd HH:mm:ss"));
		// From here to @second, each date-part formula takes one optional datetime in yyyy-MM-dd
		// HH:mm:ss, and its description says it reads the current moment when the argument is
		// omitted.
		pluginList.add(new AtFormulaPluginProfile("日期时间","@time(datetime)",TimeExpression.class.getName(),"时间","当前时间，格式为HH:mm:ss。可选datetime参数[yyyy-MM-dd HH:mm:ss]，从指定日期提取时间"));
		// The stated ranges follow a 24-hour clock: hour runs 0 to 23 and the minute and second
		// entries below run 0 to 59, so half past two in the afternoon gives 14 here and 30 from
		// @minute.
		pluginList.add(new AtFormulaPluginProfile("日期时间","@hour(datetime)",HourExpression.class.getName(),"小时","当前小时，范围是0到23。可选datetime参数[yyyy-MM-dd HH:mm:ss]，从指定日期提取小时"));
		pluginList.add(new AtFormulaPluginProfile("日期时间","@minute(datetime)",MinuteExpression.class.getName(),"分","当前分钟，范围是0到59。可选datetime参数[yyyy-MM-dd HH:mm:ss]，从指定日期提取分钟"));
		pluginList.add(new AtFormulaPluginProfile("日期时间","@second(datetime)",SecondExpression.class.getName(),"秒","当前秒钟，范围是0到59。可选datetime参数[yyyy-MM-dd HH:mm:ss]，从指定日期提取秒钟"));
		// The next/previous-day pair and the date entries after it accept either yyyy-MM-dd or the
		// full yyyy-MM-dd HH:mm:ss form, which is wider than the datetime-only input of the four
		// time-part entries above.
		pluginList.add(new AtFormulaPluginProfile("日期时间","@nextDate(date)",NextDateExpression.class.getName(),"明天","当前日期的下一天日期。可选date参数[yyyy-MM-dd或yyyy-MM-dd HH:mm:ss]，从指定日期计算下一天"));
		pluginList.add(new AtFormulaPluginProfile("日期时间","@preDate(date)",PreDateExpression.class.getName(),"昨天","当前日期的前一天日期。可选date参数[yyyy-MM-dd或yyyy-MM-dd HH:mm:ss]，从指定日期计算上一天"));
		// The year and month extractors share the optional-date rule, so the same formula yields
		// the current year or month when called bare and the argument's year or month when a date
		// is given.
		pluginList.add(new AtFormulaPluginProfile("日期时间","@year(date)",YearExpression.class.getName(),"年份","当前年份。可选date参数[yyyy-MM-dd或yyyy-MM-dd HH:mm:ss]，从指定日期中提取年份"));
		pluginList.add(new AtFormulaPluginProfile("日期时间","@month(date)",MonthExpression.class.getName(),"月份","当前月份。可选date参数[yyyy-MM-dd或yyyy-MM-dd HH:mm:ss]，从指定日期中提取月份"));
		// The first and last day of the month come back as dates, unlike @dayOfMonth further down,
		// which returns a day number.
		pluginList.add(new AtFormulaPluginProfile("日期时间","@monthBegin(date)",MonthBeginExpression.class.getName(),"月份第一天","当前月份第一天日期。可选date参数[yyyy-MM-dd或yyyy-MM-dd HH:mm:ss]，从指定日期中提取月份第一天日期"));
		pluginList.add(new AtFormulaPluginProfile("日期时间","@monthEnd(date)",MonthEndExpression.class.getName(),"月份最后一天","当前月份最后一天日期。可选date参数[yyyy-MM-dd或yyyy-MM-dd HH:mm:ss]，从指定日期中提取月份最后一天日期"));
		// The advertised weekday numbering starts on Sunday: 1 is Sunday, 2 is Monday and so on up
		// to 7 for Saturday. A Wednesday therefore yields 4, not 3, which matters to any formula
		// that compares the result with a number.
		pluginList.add(new AtFormulaPluginProfile("日期时间","@weekDay(date)",WeekDayExpression.class.getName(),"星期","当前星期数(1=星期天，2=星期一, ……7=星期六)。可选date参数[yyyy-MM-dd或yyyy-MM-dd HH:mm:ss]，从指定日期中提取星期数"));
		// Week 1 is the week containing January 1, so the first few days of January count as week
		// 1 even when that week began in December.
		pluginList.add(new AtFormulaPluginProfile("日期时间","@weekOfYear(date)",WeekOfYearExpression.class.getName(),"周数","当年第几周，将1月1日所在的周视为一年中的第一周。可选date参数[yyyy-MM-dd或yyyy-MM-dd HH:mm:ss]，从指定日期所在年份计算周数"));
		// Despite the title, the description defines this as the day number within the month, 1 to
		// 31, not the count of days in the month.
		pluginList.add(new AtFormulaPluginProfile("日期时间","@dayOfMonth(date)",DayOfMonthExpression.class.getName(),"月份天数","当前月份中天数，在1到31范围内。可选date参数[yyyy-MM-dd或yyyy-MM-dd HH:mm:ss]，从指定日期中提取月份天数"));
		// This is the day number within the year, 1 to 366; the upper bound is reached only on the
		// last day of a leap year.
		pluginList.add(new AtFormulaPluginProfile("日期时间","@dayOfYear(date)",DayOfYearExpression.class.getName(),"年份天数","当前年份中天数，在1到366范围内。可选date参数[yyyy-MM-dd或yyyy-MM-dd HH:mm:ss]，从指定日期中提取年份天数"));
		// Quarters run 1 to 4 in three-month blocks, so a date in August falls in quarter 3. For
		// that date the two entries below give the first day of July and the last day of
		// September.
		pluginList.add(new AtFormulaPluginProfile("日期时间","@quarter(date)",QuarterExpression.class.getName(),"季度","当前季度，在1到4范围内。可选date参数[yyyy-MM-dd或yyyy-MM-dd HH:mm:ss]，从指定日期提取所在季度"));
		pluginList.add(new AtFormulaPluginProfile("日期时间","@quarterBegin(date)",QuarterBeginExpression.class.getName(),"季度第一天","当前季度第一天日期。可选date参数[yyyy-MM-dd或yyyy-MM-dd HH:mm:ss]，从指定日期提取所在季度的第一天"));
		pluginList.add(new AtFormulaPluginProfile("日期时间","@quarterEnd(date)",QuarterEndExpression.class.getName(),"季度最后一天","当前季度最后一天日期。可选date参数[yyyy-MM-dd或yyyy-MM-dd HH:mm:ss]，从指定日期提取所在季度的最后一天"));
		// The description counts whole seconds since midnight UTC at the start of 1970, so the
		// value is the Unix time in seconds, not milliseconds. The formula keyword and the class
		// name are both spelled as shown and must be matched exactly.
		pluginList.add(new AtFormulaPluginProfile("日期时间","@timestemp",TimestempExpression.class.getName(),"时钟滴答数","从世界时1970年1月1日0时0分0秒起至现在的总秒数"));
		// All three arguments are required. datepart may be year, month, week or day, and number
		// is a signed integer. Per the description, a datepart of day with a number of -1 moves
		// the given date back one day, and week with 2 moves it forward fourteen days.
		pluginList.add(new AtFormulaPluginProfile("日期时间","@dateAdd(*datepart,*number,*date)",DateAddExpression.class.getName(),"日期计算","将指定number时间间隔（有符号整数）与指定date的指定datepart相加后，返回该date.其中datepart可以是year、month、week、day"));
		// Only the plain yyyy-MM-dd form is described for this entry, unlike the other date
		// entries that also accept a time part, and the date argument is required here.
		pluginList.add(new AtFormulaPluginProfile("日期时间","@date2Chinese(*date)",Date2ChineseExpression.class.getName(),"日期转换成大写","将指定日期转换成中国大写名称。date参数为yyyy-MM-dd格式"));
		// Like its neighbors, the leap-year test falls back to the current date when no argument
		// is given.
		pluginList.add(new AtFormulaPluginProfile("日期时间","@isLeapYear(date)",IsLeapYearExpression.class.getName(),"闰年判断","当前日期是否为闰年。可选date参数[yyyy-MM-dd或yyyy-MM-dd HH:mm:ss]，从指定日期判断是否为闰年"));
		
		/**
		 * StringExpression
		 */
		pluginList.add(new AtFormulaPluginProfile("字符串","@strAdd(str1,str2)",AddExpression.class.getName(),"连接","字符串str1和str2相加"));
		// Each string function from here on takes its main input as a required argument.
		// Concatenation above is the exception, with both operands left optional in its signature.
		pluginList.add(new AtFormulaPluginProfile("字符串","@len(*str)",LenExpression.class.getName(),"字符串长度","返回字符串长度"));
		// The lower- and upper-case pair carry no locale parameter, so the signature gives callers
		// no way to choose case-mapping rules.
		pluginList.add(new AtFormulaPluginProfile("字符串","@lower(*str)",LowerExpression.class.getName(),"转换小写","字符串转换成小写"));
		pluginList.add(new AtFormulaPluginProfile("字符串","@upper(*str)",UpperExpression.class.getName(),"转换大写","字符串转换成大写"));
		// Only leading and trailing spaces are described as removed; inner spacing is left as it
		// is.
		pluginList.add(new AtFormulaPluginProfile("字符串","@trim(*str)",TrimExpression.class.getName(),"去前后空格","去除字符串前后多余空格"));
		// The description says a number is converted into the written uppercase currency form for
		// renminbi, so the input is a numeric value even though the entry is listed under strings.
		pluginList.add(new AtFormulaPluginProfile("字符串","@rmb(*num)",RMBExpression.class.getName(),"转换成人民币大写","将数字转换成人民币大写"));
		// Both begin and end are optional here. The description treats the third argument as a
		// count of characters taken from begin, not as an end index.
		pluginList.add(new AtFormulaPluginProfile("字符串","@substring(*str,begin,end)",SubstringExpression.class.getName(),"截取指定字符串","在str从begin开始截取end长度的字符串"));
		// A miss gives -1, so a caller can test the result against -1 or use @lessThan against 0
		// to detect absence.
		pluginList.add(new AtFormulaPluginProfile("字符串","@indexOf(*str1,*str2)",IndexOfExpression.class.getName(),"匹配位置","获取str2在str1的起始位置，未匹配返回-1"));
		// This works like @indexOf but finds the right-most occurrence: for a first argument of
		// abcabc and a second of bc, the description's rule gives 4 where @indexOf gives 1,
		// assuming the usual zero-based Java index.
		pluginList.add(new AtFormulaPluginProfile("字符串","@lastIndexOf(*str1,*str2)",LastIndexOfExpression.class.getName(),"匹配位置","获取str2在str1中最右边出现处的索引，未匹配返回-1"));
		// All three arguments are required, and the description says every occurrence of oldStr in
		// str is replaced by newStr.
		pluginList.add(new AtFormulaPluginProfile("字符串","@replace(*str,*oldStr,*newStr)",ReplaceExpression.class.getName(),"值替换","将str中oldStr的值替换成newStr"));
		// The result is described as the first letters of the Hanyu Pinyin readings of the input's
		// Chinese characters.
		pluginList.add(new AtFormulaPluginProfile("字符串","@phonetic(*str)",PhoneticExpression.class.getName(),"首字母拼音","获取汉语拼音首字母"));
		// The result is described as exactly len characters, with padStr defaulting to 0 when
		// omitted. Padding 7 to length 3 on the left gives 007.
		pluginList.add(new AtFormulaPluginProfile("字符串","@lpad(*str,*len,padStr)",LpadExpression.class.getName(),"字符串左填充","返回str字符串的len数量，如果长度不足从左侧补充padStr值(padStr未给定默认0)"));
		// This mirrors @lpad but pads on the right, so 7 padded to length 3 with the default pad
		// gives 700.
		pluginList.add(new AtFormulaPluginProfile("字符串","@rpad(*str,*len,padStr)",RpadExpression.class.getName(),"字符串右填充","返回str字符串的len数量，如果长度不足从右侧补充padStr值(padStr未给定默认0)"));
		// The formula keywords are encode and decode, while the classes carry Base64 in their
		// names. The formula text and class name are independent strings, so changing one never
		// changes the other.
		pluginList.add(new AtFormulaPluginProfile("字符串","@encode(*str)",EncodeBase64Expression.class.getName(),"编码成Base64","将字符串编码成Base64"));
		pluginList.add(new AtFormulaPluginProfile("字符串","@decode(*str)",DecodeBase64Expression.class.getName(),"解码Base64","@encode反向。将Base64解码成字符串"));
		// charset is optional and described as defaulting to UTF-8. The matching decode entry
		// below takes no charset argument.
		pluginList.add(new AtFormulaPluginProfile("字符串","@urlEncode(*str,charset)",URLEncodeExpression.class.getName(),"编码成URL编码","将字符串以URL编码。如果指定charset将编码成指定字符集格式的串，默认为utf-8"));
		pluginList.add(new AtFormulaPluginProfile("字符串","@urlDecode(*str)",URLDecodeExpression.class.getName(),"解码URL编码成字符串","@urlEncode反向。将URL编码成字符串"));
		// The digest is described as the MD5 hash of the string. Its output format, such as hex or
		// Base64, is not stated here.
		pluginList.add(new AtFormulaPluginProfile("字符串","@md5(*str)",MD5Expression.class.getName(),"MD5哈希摘要","获得字符串的MD5哈希摘要"));
		// Unlike @md5, this signature has a second required argument named password alongside the
		// input string.
		pluginList.add(new AtFormulaPluginProfile("字符串","@sha256(*str,*password)",SHA256Expression.class.getName(),"SHA256哈希摘要","获得字符串的SHA256哈希摘要"));
		// Each character becomes its decimal code and the codes are joined by spaces, so AB gives
		// 65 66.
		pluginList.add(new AtFormulaPluginProfile("字符串","@ascii(*str)",String2ASCIIExpression.class.getName(),"字符转换为ASCII码","返回与指定的字符对应的十进制ASCII码，多个ASCII码空格隔开"));
		// This is the reverse of @ascii: space-separated codes such as 65 66 give back AB.
		pluginList.add(new AtFormulaPluginProfile("字符串","@char(*ascii)",ASCII2StringExpression.class.getName(),"ASCII码转换成字符","@ascii反向。返回指定ASCII码的原始字符串，多个ASCII码空格隔开"));
		// The description says the file's text is returned and any @ formulas inside it are also
		// resolved. Its output can therefore depend on any other formula in this catalogue,
		// including another @loadFile.
		pluginList.add(new AtFormulaPluginProfile("字符串","@loadFile(*appId,*fileName)",LoadFileExpression.class.getName(),"读取并执行指定App下的文件正文","读取指定App下的文件正文，并将这一文件按照字符串的格式返回，同时解析文件中包含的@公式"));
		
		
		/**
		 * NumExpression
		 */
		pluginList.add(new AtFormulaPluginProfile("数值","@numAdd(*num1,*num2,num3,num4,num5)",NumAddExpression.class.getName(),"加","返回num1和num2..num5相加结果，num3-5参数可选"));
		// Up to five operands are described, with the first two required. Subtraction takes each
		// later operand away from num1 in turn, so 10, 3 and 2 give 5.
		pluginList.add(new AtFormulaPluginProfile("数值","@numSub(*num1,*num2,num3,num4,num5)",NumSubExpression.class.getName(),"减","返回num1和num2..num5相减结果，num3-5参数可选"));
		// Multiplication takes exactly two operands, unlike the five-operand addition and
		// subtraction above.
		pluginList.add(new AtFormulaPluginProfile("数值","@numMul(*num1,*num2)",NumMulExpression.class.getName(),"乘","返回num1和num2相乘结果"));
		// The result precision defaults to 2 decimal places when scale is omitted, so 10 divided
		// by 3 gives 3.33, and scale 4 would give 3.3333.
		pluginList.add(new AtFormulaPluginProfile("数值","@numDiv(*num1,*num2,scale)",NumDivExpression.class.getName(),"除","返回num1和num2相除结果。如果没有指定scale精度，默认为2"));
		// The description names round-half-up at default scale 2, so 2.345 becomes 2.35 and 2.344
		// becomes 2.34.
		pluginList.add(new AtFormulaPluginProfile("数值","@round(*num,scale)",NumRoundExpression.class.getName(),"舍入","对数值num按精度scale四舍五入。如果没有指定scale精度，默认为2"));
		// The description's own example works as 10+2 = 12, then 12/2 = 6, then 6+19.5 = 25.5.
		pluginList.add(new AtFormulaPluginProfile("数值","@calc(*expression)",NumCalcExpression.class.getName(),"表达式","返回算数表达式结果，如((10+2)/2)+19.5"));
		// Only a single required argument is taken, and the description gives its absolute value.
		pluginList.add(new AtFormulaPluginProfile("数值","@abs(*num)",AbsExpression.class.getName(),"绝对值","返回num的绝对值"));
		// Per the description, 7 and 3 give 1, the remainder left after 7 is divided by 3.
		pluginList.add(new AtFormulaPluginProfile("数值","@mod(*num1,*num2)",ModExpression.class.getName(),"模","返回 num1被num2除后的余数"));
		
		
		/**
		 * LogicExpression
		 */
		pluginList.add(new AtFormulaPluginProfile("逻辑","@equals(*str1,*str2)",EqualsExpression.class.getName(),"字符串比较","比较两个字符串是否相等，相等返回TRUE，否则返回FLASE"));
		// The comparison is numeric, so 2 against 10 gives TRUE even though the text 2 sorts after
		// 10 as a string. Results are the words TRUE and FALSE rather than Java booleans in the
		// descriptions.
		pluginList.add(new AtFormulaPluginProfile("逻辑","@lessThan(*num1,*num2)",LessThanExpression.class.getName(),"数值比较","比较两个数值，如果num1小于num2返回TRUE，否则返回FALSE"));
		// As with @numAdd, up to five values are accepted with only the first two required: 3, 9
		// and 4 give 9 here and 3 from @min below.
		pluginList.add(new AtFormulaPluginProfile("逻辑","@max(*num1,*num2,num3,num4,num5)",MaxExpression.class.getName(),"最大值","从一组数字中取最大值。参数mnu3-5可选"));
		pluginList.add(new AtFormulaPluginProfile("逻辑","@min(*num1,*num2,num3,num4,num5)",MinExpression.class.getName(),"最小值","从一组数字中取最小值。参数mnu3-5可选"));
		// The result is TRUE only when every supplied argument is true. A single false among up to
		// five arguments makes it FALSE.
		pluginList.add(new AtFormulaPluginProfile("逻辑","@and(*logical1,*logical2,logical3,logical4,logical5)",ANDExpression.class.getName(),"并判断","给定参数值为真时，返回 TRUE，只要一个参数的逻辑值为假，即返回 FALSE。参数logical3-5可选"));
		// One true argument among up to five is enough for TRUE, and FALSE requires all of them to
		// be false.
		pluginList.add(new AtFormulaPluginProfile("逻辑","@or(*logical1,*logical2,logical3,logical4,logical5)",ORExpression.class.getName(),"或判断","给定参数只要有一个为真时，返回 TRUE，否则返回FALSE。参数logical3-5可选"));
		// All three arguments are required, and the description picks valueTrue or valueFalse
		// depending on logical.
		pluginList.add(new AtFormulaPluginProfile("逻辑","@if(*logical,*valueTrue,*valueFalse)",IFExpression.class.getName(),"逻辑取值","判断logical，取对应的真值或假值"));
		// str1 is compared with each of str2 through str5, and a single match gives TRUE. Only
		// str1 and str2 are required.
		pluginList.add(new AtFormulaPluginProfile("逻辑","@in(*str1,*str2,str3,str4,str5)",INExpression.class.getName(),"包含判断","判断str1是否与str2或str3..相等，命中一个返回TRUE。参数str3-5可选"));
		// Both null and the empty string count as missing here, so an empty first argument also
		// yields str2.
		pluginList.add(new AtFormulaPluginProfile("逻辑","@nullValue(*str1,*str2)",NullValueExpression.class.getName(),"空值转换","如果str1为null或空串，返回str2，否则返回str1"));
		// The description spells out the contract user code must follow: a public String
		// exec(String param, ExpressionContext atContext) method on the named class within the
		// given App. The text here is what formula authors read, so it has to keep matching what
		// ExecJavaBeanExpression actually calls.
		pluginList.add(new AtFormulaPluginProfile("逻辑","@execJavaBean(*appId,*className,param)",ExecJavaBeanExpression.class.getName(),"执行Java类","执行Java类exec方法，该方法要求返回String值，方法体定义参考：public String exec(String param,ExpressionContext atContext){}"));
		// The description limits this formula to parameter handling in BPMN service tasks and says
		// it evaluates an XPath against objects.
		pluginList.add(new AtFormulaPluginProfile("逻辑","@execJXPath(*jxpath)",ExecJXPathExpression.class.getName(),"执行JXPath表达式","解析基于对象的xpath值，目前该公式特定应用于BPMN ServiceTask参数处理场景"));
		
		
		/**
		 * OrganizationExpression
		 */
		pluginList.add(new AtFormulaPluginProfile("组织","@userName(uidAliasName,delimiter)",UserNameExpression.class.getName(),"当前用户姓名","返回当前登录账户的姓名。如果指定uidAliasName参数，返回指定账户的姓名，当账户不存在时返回空串，参数uidAliasName兼容友好地址格式；如果指定delimiter分隔符，值用delimiter分割和组装，不指定用空格分隔"));
		// The user-lookup entries from here down share one pattern. With no uidAliasName they
		// describe the current logged-in account, and with one they describe that account. A
		// missing account gives an empty string, and several values are joined by delimiter, or by
		// a space when delimiter is absent.
		pluginList.add(new AtFormulaPluginProfile("组织","@uid(uidAliasName,delimiter)",UIDExpression.class.getName(),"当前帐户","返回当前登录账户名(全局不重复)。如果指定uidAliasName参数，返回指定账户的登录账户名，当账户不存在时返回空串。参数uidAliasName兼容友好地址格式，通常实施人员可以使用该参数将值中包含的别名处理掉；如果指定delimiter分隔符，返回的多个值用delimiter分割，不指定用空格分隔"));
		pluginList.add(new AtFormulaPluginProfile("组织","@userUniqueId(uidAliasName,delimiter)",UserUniqueIdExpression.class.getName(),"当前帐户内部注册ID","返回当前登录账户的内部注册ID。如果指定uidAliasName参数，返回指定账户的ID，当账户不存在时返回空串。参数uidAliasName兼容友好地址格式；如果指定delimiter分隔符，返回的多个值用delimiter分割，不指定用空格分隔"));
		// The employee code and the three position entries below repeat the shared pattern word
		// for word except for the field named in brackets.
		pluginList.add(new AtFormulaPluginProfile("组织","@userNo(uidAliasName,delimiter)",UserNoExpression.class.getName(),"用户代码","返回当前登录账户的【员工代码】。如果指定uidAliasName参数，返回指定账户的【员工代码】，当账户不存在时返回空串，参数uidAliasName兼容友好格式；如果指定delimiter分隔符，返回的多个值用delimiter分割，不指定用空格分隔"));
		pluginList.add(new AtFormulaPluginProfile("组织","@userPositionNo(uidAliasName,delimiter)",UserPositionNoExpression.class.getName(),"职位编码","返回当前登录账户的【职位编码】。如果指定uidAliasName参数，返回指定账户的【职位编码】，当账户不存在时返回空串，参数uidAliasName兼容友好格式；如果指定delimiter分隔符，返回的多个值用delimiter分割，不指定用空格分隔"));
		pluginList.add(new AtFormulaPluginProfile("组织","@userPositionName(uidAliasName,delimiter)",UserPositionNameExpression.class.getName(),"职位名称","返回当前登录账户的【职位名称】。如果指定uidAliasName参数，返回指定账户的【职位名称】，当账户不存在时返回空串，参数uidAliasName兼容友好格式；如果指定delimiter分隔符，返回的多个值用delimiter分割，不指定用空格分隔"));
		pluginList.add(new AtFormulaPluginProfile("组织","@userPositionLayer(uidAliasName,delimiter)",UserPositionLayerExpression.class.getName(),"职位等级","返回当前登录账户的【职位等级】。如果指定uidAliasName参数，返回指定账户的【职位等级】，当账户不存在时返回空串，参数uidAliasName兼容友好格式；如果指定delimiter分隔符，返回的多个值用delimiter分割，不指定用空格分隔"));
		pluginList.add(new AtFormulaPluginProfile("组织","@userTel(uidAliasName,delimiter)",UserTelExpression.class.getName(),"用户联系电话","返回当前登录账户联系电话。如果指定uidAliasName参数，返回指定账户的联系电话，当账户不存在时返回空串，参数uidAliasName兼容友好格式；如果指定delimiter分隔符，返回的多个值用delimiter分割，不指定用空格分隔"));
		pluginList.add(new AtFormulaPluginProfile("组织","@userEmail(uidAliasName,delimiter)",UserEmailExpression.class.getName(),"用户外部邮件","返回当前登录账户外部邮箱地址。如果指定uidAliasName参数，返回指定账户的外部邮箱地址，当账户不存在时返回空串，参数uidAliasName兼容友好格式；如果指定delimiter分隔符，返回的多个值用delimiter分割，不指定用空格分隔"));
		// The photo URL entry takes no delimiter, unlike its neighbors, so it returns a single
		// value.
		pluginList.add(new AtFormulaPluginProfile("组织","@userPhoto(uidAliasName)",UserPhotoExpression.class.getName(),"用户头像URL","返回当前登录账户的头像URL地址。如果指定uidAliasName参数，返回指定账户的头像URL地址，当账户不存在时返回空串，参数uidAliasName兼容友好格式"));
		// The five user extension-field entries differ only in their number, class and title.
		// Adding another means copying one line and changing all three together.
		pluginList.add(new AtFormulaPluginProfile("组织","@userExt1(uidAliasName,delimiter)",UserExt1Expression.class.getName(),"用户扩展字段1的值","返回当前登录账户扩展字段1的值。如果指定uidAliasName参数，返回指定账户的扩展标记1值，当账户不存在时返回空串，参数uidAliasName兼容友好格式；如果指定delimiter分隔符，返回的多个值用delimiter分割，不指定用空格分隔"));
		pluginList.add(new AtFormulaPluginProfile("组织","@userExt2(uidAliasName,delimiter)",UserExt2Expression.class.getName(),"用户扩展字段2的值","返回当前登录账户扩展字段2的值。如果指定uidAliasName参数，返回指定账户的扩展标记1值，当账户不存在时返回空串，参数uidAliasName兼容友好格式；如果指定delimiter分隔符，返回的多个值用delimiter分割，不指定用空格分隔"));
		pluginList.add(new AtFormulaPluginProfile("组织","@userExt3(uidAliasName,delimiter)",UserExt3Expression.class.getName(),"用户扩展字段3的值","返回当前登录账户扩展字段3的值。如果指定uidAliasName参数，返回指定账户的扩展标记1值，当账户不存在时返回空串，参数uidAliasName兼容友好格式；如果指定delimiter分隔符，返回的多个值用delimiter分割，不指定用空格分隔"));
		pluginList.add(new AtFormulaPluginProfile("组织","@userExt4(uidAliasName,delimiter)",UserExt4Expression.class.getName(),"用户扩展字段4的值","返回当前登录账户扩展字段4的值。如果指定uidAliasName参数，返回指定账户的扩展标记1值，当账户不存在时返回空串，参数uidAliasName兼容友好格式；如果指定delimiter分隔符，返回的多个值用delimiter分割，不指定用空格分隔"));
		pluginList.add(new AtFormulaPluginProfile("组织","@userExt5(uidAliasName,delimiter)",UserExt5Expression.class.getName(),"用户扩展字段5的值","返回当前登录账户扩展字段5的值。如果指定uidAliasName参数，返回指定账户的扩展标记1值，当账户不存在时返回空串，参数uidAliasName兼容友好格式；如果指定delimiter分隔符，返回的多个值用delimiter分割，不指定用空格分隔"));
		// type is one by default, stopping at the first manager found, or all to collect every
		// manager up the chain, both including part-time posts. includeSelf 1 is the default and
		// returns the account itself when it is a manager, while 0 leaves it out.
		pluginList.add(new AtFormulaPluginProfile("组织","@userManager(uidAliasName,type,delimiter,includeSelf)",UserManagerByUIDExpression.class.getName(),"返回用户的管理者","返回当前账户的管理者；如果指定uidAliasName参数，返回指定账户的管理者，type参数有两种可选值：all/one（默认）；指定all时，向上找所有的管理者（包括本部门及兼职），指定one向上找到管理者立即退出（包括本部门及兼职）；如果指定delimiter分隔符，返回的多个值用delimiter分割，不指定用空格分隔；参数includeSelf表示，当前账户是管理者时是否返回，参数有两种选项：1：包括自己(默认)；0：不包括自己"));
		// key names one or more semicolon-separated attributes from the list in the description,
		// and the values come back semicolon-separated. With no key, every attribute of the
		// account is returned the same way.
		pluginList.add(new AtFormulaPluginProfile("组织","@user(key,uidAliasName,delimiter)",UserExpression.class.getName(),"返回用户指定的信息","根据用户指定的信息类型，返回用户相应的信息，key参数包括UID;cacheLoginFailTimes;cachePauseTime;closed;departmentId;email;ext1;ext2;ext3;ext4;ext5;manager;mobile;officeFax;officeTel;orderIndex;outerId;password;photoLastModified;positionLayer;positionName;positionNo;preSpell;reportTo;roleId;sessionTime;singleLogin;uniqueId;userIp;userName;userNameAlias;userNo;wechat;wechatEId;workStatus;workcanlendar，如果使用多个可用半角分号分隔，返回的信息使用半角分号分隔，如果未指定key信息，返回该账户的所有的信息并使用半角分号分隔；如果指定uidAliasName参数，返回指定账户的相应信息，返回的多个值用delimiter分割，不指定用空格分隔"));
		
		// A shared suffix is appended to every company, department and role entry that takes the
		// contextType and contextId pair. contextType picks the source: org, process, taskOwner or
		// taskTarget. Editing this one string changes all those descriptions at once, and as a
		// local it must stay above its first use.
		String orgContextParaDesc="contextType(可选)，支持的常量类型包括：org、process、taskOwner和taskTarget，分别表示：从组织结构中获取、从流程创建者获取、从任务发起者获取、从任务执行者获取；contextId(可选)是个增强参数，该参数值是一个对应contextType类型的对象Id";
		// Each company, department and role description is a one-sentence lead ending in a full
		// stop, followed directly by the shared suffix, so the lead must keep its own terminating
		// punctuation.
		pluginList.add(new AtFormulaPluginProfile("组织","@companyId(contextType,contextId)",CompanyIdExpression.class.getName(),"单位Id","获取单位Id。"+orgContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("组织","@companyName(contextType,contextId)",CompanyNameExpression.class.getName(),"单位名称","获取单位名称。"+orgContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("组织","@companyNo(contextType,contextId)",CompanyNoExpression.class.getName(),"单位编号","获取单位编号。"+orgContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("组织","@companyType(contextType,contextId)",CompanyTypeExpression.class.getName(),"单位类型","获取单位类型。"+orgContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("组织","@companyExt1(contextType,contextId)",CompanyExt1Expression.class.getName(),"单位扩展字段1的值","获取单位扩展字段1的值。"+orgContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("组织","@companyExt2(contextType,contextId)",CompanyExt2Expression.class.getName(),"单位扩展字段2的值","获取单位扩展字段2的值。"+orgContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("组织","@companyExt3(contextType,contextId)",CompanyExt3Expression.class.getName(),"单位扩展字段3的值","获取单位扩展字段3的值。"+orgContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("组织","@companyExt4(contextType,contextId)",CompanyExt4Expression.class.getName(),"单位扩展字段4的值","获取单位扩展字段4的值。"+orgContextParaDesc));
		// The five company extension fields follow the same numbered pattern as the user ones
		// above.
		pluginList.add(new AtFormulaPluginProfile("组织","@companyExt5(contextType,contextId)",CompanyExt5Expression.class.getName(),"单位扩展字段5的值","获取单位扩展字段5的值。"+orgContextParaDesc));
		
		// Department entries reuse the organisation context suffix, so the same contextType values
		// select which department is read.
		pluginList.add(new AtFormulaPluginProfile("组织","@departmentName(contextType,contextId)",DepartmentNameExpression.class.getName(),"部门名称","获取部门名称。"+orgContextParaDesc));
		// The path name and the path Id below are both described as slash-separated chains from
		// the top department down to this one.
		pluginList.add(new AtFormulaPluginProfile("组织","@departmentPathName(contextType,contextId)",DepartmentPathNameExpression.class.getName(),"部门路径名","获取部门路径名，格式：/部门a/部门b...。"+orgContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("组织","@departmentId(contextType,contextId)",DepartmentIdExpression.class.getName(),"部门Id","获取部门Id。"+orgContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("组织","@departmentPathId(contextType,contextId)",DepartmentPathIdExpression.class.getName(),"部门路径Id","获取部门路径Id，格式：/部门a/部门b...。"+orgContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("组织","@departmentNo(contextType,contextId)",DepartmentNoExpression.class.getName(),"部门编号","获取部门编号。"+orgContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("组织","@departmentType(contextType,contextId)",DepartmentTypeExpression.class.getName(),"部门类型","获取部门类型。"+orgContextParaDesc));
		// When a department has no zone of its own, the description says the parent's zone is
		// inherited, so the value can come from a department above the one selected.
		pluginList.add(new AtFormulaPluginProfile("组织","@departmentZone(contextType,contextId)",DepartmentZoneExpression.class.getName(),"部门区域","获取部门区域（本部门无区域划分时继承上级部门）。"+orgContextParaDesc));
		// isIgnoreMe comes before the shared context pair in this signature, so the pair sits one
		// position later than in its neighbors. It defaults to false, and several manager accounts
		// are joined by spaces.
		pluginList.add(new AtFormulaPluginProfile("组织","@departmentManager(isIgnoreMe,contextType,contextId)",DepartmentManagerExpression.class.getName(),"部门管理者账户","获取部门管理者账户，多个空格隔开。isIgnoreMe(可选)是否忽略自己，默认为false；"+orgContextParaDesc));
		// The test is made for the current operator, and the description gives TRUE when that
		// operator manages the selected department.
		pluginList.add(new AtFormulaPluginProfile("组织","@isDepartmentManager(contextType,contextId)",IsDepartmentManagerExpression.class.getName(),"是否为部门管理者","判断当前操作者是否为部门管理者，如果是返回TRUE。"+orgContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("组织","@departmentExt1(contextType,contextId)",DepartmentExt1Expression.class.getName(),"部门扩展字段1的值","获取部门扩展字段1的值。"+orgContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("组织","@departmentExt2(contextType,contextId)",DepartmentExt2Expression.class.getName(),"部门扩展字段2的值","获取部门扩展字段2的值。"+orgContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("组织","@departmentExt3(contextType,contextId)",DepartmentExt3Expression.class.getName(),"部门扩展字段3的值","获取部门扩展字段3的值。"+orgContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("组织","@departmentExt4(contextType,contextId)",DepartmentExt4Expression.class.getName(),"部门扩展字段4的值","获取部门扩展字段4的值。"+orgContextParaDesc));
		// The department extension fields mirror the company ones, one to five, each with its own
		// class.
		pluginList.add(new AtFormulaPluginProfile("组织","@departmentExt5(contextType,contextId)",DepartmentExt5Expression.class.getName(),"部门扩展字段5的值","获取部门扩展字段5的值。"+orgContextParaDesc));
		
		// Role names can repeat across categories, so this value is not unique. @roleNameKey below
		// is the unique form.
		pluginList.add(new AtFormulaPluginProfile("组织","@roleName(contextType,contextId)",RoleNameExpression.class.getName(),"角色名称","获取角色名称，注意角色名可能被重复定义。"+orgContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("组织","@roleExt1(contextType,contextId)",RoleExt1Expression.class.getName(),"角色扩展字段1的值","获取角色扩展字段1的值。"+orgContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("组织","@roleExt2(contextType,contextId)",RoleExt2Expression.class.getName(),"角色扩展字段2的值","获取角色扩展字段2的值。"+orgContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("组织","@roleExt3(contextType,contextId)",RoleExt3Expression.class.getName(),"角色扩展字段3的值","获取角色扩展字段3的值。"+orgContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("组织","@roleExt4(contextType,contextId)",RoleExt4Expression.class.getName(),"角色扩展字段4的值","获取角色扩展字段4的值。"+orgContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("组织","@roleExt5(contextType,contextId)",RoleExt5Expression.class.getName(),"角色扩展字段5的值","获取角色扩展字段5的值。"+orgContextParaDesc));
		// The unique key is written as category name, a dot, then the role name.
		pluginList.add(new AtFormulaPluginProfile("组织","@roleNameKey(contextType,contextId)",RoleNameKeyExpression.class.getName(),"分类加角色名称","获取分类加角色名称，这是一个唯一值，格式为：分类名.角色名。"+orgContextParaDesc));
		// Role users are looked up by a required roleId. Only a delimiter follows, not the shared
		// context suffix, and several accounts are joined by a space by default.
		pluginList.add(new AtFormulaPluginProfile("组织","@roleUsers(*roleId,delimiter)",RoleUsersExpression.class.getName(),"角色用户","获取指定角色的用户账户。如果指定delimiter分隔符，返回的多个值用delimiter分割，不指定用空格分隔"));
		// This matches @roleUsers but the lookup is by role code instead of role Id.
		pluginList.add(new AtFormulaPluginProfile("组织","@roleNoUsers(*no,delimiter)",RoleNoUsersExpression.class.getName(),"角色代码用户","获取指定角色代码的用户账户。如果指定delimiter分隔符，返回的多个值用delimiter分割，不指定用空格分隔"));
		
		// Team membership follows the same required-Id-plus-delimiter shape as the two role user
		// entries above.
		pluginList.add(new AtFormulaPluginProfile("组织","@teamUsers(*teamId,delimiter)",TeamUsersExpression.class.getName(),"小组用户","获取指定小组的用户账户。如果指定delimiter分隔符，返回的多个值用delimiter分割，不指定用空格分隔"));		
		
		/**
		 * ProcessServiceExpression
		 */
		String processContextParaDesc="contextType(可选)，支持的常量类型包括：id、businessKey，分别表示：流程实例Id、业务系统数据主键标识值；contextId(可选)是个配合contextType同时使用的参数，对应contextType类型的值";
		// The process context suffix on the line above offers two contextType values, id and
		// businessKey, with contextId holding the matching value. @processId takes a businessKey
		// directly instead of that pair.
		pluginList.add(new AtFormulaPluginProfile("流程执行","@processId(businessKey)",ProcessIdExpression.class.getName(),"流程实例Id","获取当前流程实例Id。如果指定businessKey值，从对应该业务主键的流程实例获取Id"));
		// varName is required and matched case-sensitively, so orderNo and OrderNo name different
		// variables.
		pluginList.add(new AtFormulaPluginProfile("流程执行","@processVar(*varName,contextType,contextId)",ProcessVarExpression.class.getName(),"流程实例变量","获取流程实例变量值。varName为变量名(区分大小写)；"+processContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("流程执行","@processTitle(contextType,contextId)",ProcessTitleExpression.class.getName(),"流程实例标题","获取流程实例标题。"+processContextParaDesc));
		// A process created without a business key is described as getting a 36-character
		// generated string instead, so this value is never described as empty.
		pluginList.add(new AtFormulaPluginProfile("流程执行","@processBusinessKey(contextType,contextId)",ProcessBusinessKeyExpression.class.getName(),"绑定流程实例的外部业务系统主键值","获取与流程实例绑定的外部业务系统主键值。如果创建流程实例时未给定，系统默认为一个36位长度的字符串。"+processContextParaDesc));
		
		// The parent process Id and parent task Id entries relate to processes started from a
		// parent one, as @isSubProcess further down also reports.
		pluginList.add(new AtFormulaPluginProfile("流程执行","@processParentId(contextType,contextId)",ProcessParentIdExpression.class.getName(),"父流程实例Id","获取父流程实例Id。"+processContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("流程执行","@processParentTaskId(contextType,contextId)",ProcessParentTaskIdExpression.class.getName(),"父流程任务实例Id","获取父流程任务实例Id。"+processContextParaDesc));
		// The creator account is described as meaningful only for human-type processes.
		pluginList.add(new AtFormulaPluginProfile("流程执行","@processCreateUser(contextType,contextId)",ProcessCreateUserExpression.class.getName(),"流程实例创建人","获取流程实例创建人账户(仅对人工类流程有效)。"+processContextParaDesc));
		
		// The create, start and end time entries all take the shared process context pair.
		pluginList.add(new AtFormulaPluginProfile("流程执行","@processCreateTime(contextType,contextId)",ProcessCreateTimeExpression.class.getName(),"流程实例创建时间","获取流程实例创建时间。"+processContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("流程执行","@processStartTime(contextType,contextId)",ProcessStartTimeExpression.class.getName(),"流程实例启动时间","获取流程实例启动时间。"+processContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("流程执行","@processEndTime(contextType,contextId)",ProcessEndTimeExpression.class.getName(),"流程实例结束时间","获取流程实例结束时间。"+processContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("流程执行","@processStatus(contextType,contextId)",ProcessStatusExpression.class.getName(),"流程实例状态","获取流程实例状态。"+processContextParaDesc));
		// Both flags below this line use the TRUE convention of the logic entries: ended, or being
		// a subprocess, gives TRUE.
		pluginList.add(new AtFormulaPluginProfile("流程执行","@isProcessEnd(contextType,contextId)",IsProcessEndExpression.class.getName(),"流程实例是否已结束","获取流程实例是否已结束，结束返回TRUE。"+processContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("流程执行","@isSubProcess(contextType,contextId)",IsSubProcessExpression.class.getName(),"流程实例是否是子流程","获取流程实例是否是子流程，如果是子流程返回TRUE。"+processContextParaDesc));
		
		// The total cost is given in milliseconds and is described as tallied when the process
		// ends.
		pluginList.add(new AtFormulaPluginProfile("流程执行","@processCostTime(contextType,contextId)",ProcessCosttimeExpression.class.getName(),"流程实例执行总耗时","获取流程实例执行总耗时(毫秒)，该值在流程结束时自动统计。"+processContextParaDesc));
		// The overrun time is in milliseconds and is tallied at process end only when a KPI is set
		// for the process.
		pluginList.add(new AtFormulaPluginProfile("流程执行","@processExpireTime(contextType,contextId)",ProcessExpiretimeExpression.class.getName(),"流程实例执行超时时间","获取流程实例执行超时时间(毫秒)，如果流程KPI被设置，该值在流程结束时自动统计。"+processContextParaDesc));
		
		// Processes expose eight extension fields, against five for users, companies, departments
		// and roles. The numbering runs continuously through the eight classes.
		pluginList.add(new AtFormulaPluginProfile("流程执行","@processExt1(contextType,contextId)",ProcessExt1Expression.class.getName(),"流程实例扩展字段1","获取流程实例扩展字段1的值。"+processContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("流程执行","@processExt2(contextType,contextId)",ProcessExt2Expression.class.getName(),"流程实例扩展字段2","获取流程实例扩展字段2的值。"+processContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("流程执行","@processExt3(contextType,contextId)",ProcessExt3Expression.class.getName(),"流程实例扩展字段3","获取流程实例扩展字段3的值。"+processContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("流程执行","@processExt4(contextType,contextId)",ProcessExt4Expression.class.getName(),"流程实例扩展字段4","获取流程实例扩展字段4的值。"+processContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("流程执行","@processExt5(contextType,contextId)",ProcessExt5Expression.class.getName(),"流程实例扩展字段5","获取流程实例扩展字段5的值。"+processContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("流程执行","@processExt6(contextType,contextId)",ProcessExt6Expression.class.getName(),"流程实例扩展字段6","获取流程实例扩展字段6的值。"+processContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("流程执行","@processExt7(contextType,contextId)",ProcessExt7Expression.class.getName(),"流程实例扩展字段7","获取流程实例扩展字段7的值。"+processContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("流程执行","@processExt8(contextType,contextId)",ProcessExt8Expression.class.getName(),"流程实例扩展字段8","获取流程实例扩展字段8的值。"+processContextParaDesc));
		
		// The task suffix names one optional taskInstId to read from instead of the current task.
		// It is appended to the task entries and also to the activity-definition entries further
		// down.
		String taskContextParaDesc = "taskInstId(可选)，从指定的任务实例获取";
		// @taskId keeps empty parentheses and appends no suffix, because it has no task Id
		// argument of its own.
		pluginList.add(new AtFormulaPluginProfile("流程执行","@taskId()",TaskIdExpression.class.getName(),"任务实例Id","获取任务实例Id"));
		
		// The formula keyword says PreTaskId while the class says ParentId, and the description
		// equates the previous task with the parent task.
		pluginList.add(new AtFormulaPluginProfile("流程执行","@taskPreTaskId(taskInstId)",TaskParentIdExpression.class.getName(),"前一个任务实例Id","获取前一个任务(父任务)的实例Id。"+taskContextParaDesc));
		// This differs from the entry above by skipping to the previous human task rather than the
		// immediately preceding task.
		pluginList.add(new AtFormulaPluginProfile("流程执行","@taskPreHumanTaskId(taskInstId)",TaskPreHumanTaskIdExpression.class.getName(),"前一个人工任务实例Id","获取前一个人工任务实例Id。"+taskContextParaDesc));		
		// The keyword starts with a capital T, unlike every other entry. nextUserTaskDefId is
		// required, isPerformer defaults to false, and taskInstId defaults to the current task.
		pluginList.add(new AtFormulaPluginProfile("流程执行","@TaskSameHuman(*nextUserTaskDefId,isPerformer,taskInstId)",TaskSameHumanExpression.class.getName(),"指定节点的办理人相同返回TRUE","判断指定节点的办理人，如果相同返回TRUE。nextUserTaskDefId(必须)，节点定义ID；isPerformer(可选)，是否只匹配执行人忽略可选人，默认false；taskInstId(可选)，从指定的任务实例获取，默认当前实例"));		
		
		pluginList.add(new AtFormulaPluginProfile("流程执行","@taskTitle(taskInstId)",TaskTitleExpression.class.getName(),"任务实例标题","获取任务实例标题。"+taskContextParaDesc));
		// Both the owner and the target entries below are described as meaningful only for human
		// tasks.
		pluginList.add(new AtFormulaPluginProfile("流程执行","@taskOwner(taskInstId)",TaskOwnerExpression.class.getName(),"任务创建人","获取任务创建人账户(仅对人工类任务有效)。"+taskContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("流程执行","@taskTarget(taskInstId)",TaskTargetExpression.class.getName(),"任务执行人","获取任务执行人账户(仅对人工类任务有效)。"+taskContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("流程执行","@taskPriority(taskInstId)",TaskPriorityExpression.class.getName(),"任务实例优先级","获取任务实例优先级。"+taskContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("流程执行","@taskStatus(taskInstId)",TaskStatusExpression.class.getName(),"任务实例状态","获取任务实例状态。"+taskContextParaDesc));
		// The human-task type covers kinds such as added sign-off or circulated-for-reading tasks.
		pluginList.add(new AtFormulaPluginProfile("流程执行","@taskHumanType(taskInstId)",TaskHumanTypeExpression.class.getName(),"人工任务的类型","获取人工任务的类型，如加签、传阅。"+taskContextParaDesc));
		
		// The due time is a date-time, while the cost and overrun entries further down are in
		// milliseconds.
		pluginList.add(new AtFormulaPluginProfile("流程执行","@taskDueTime(taskInstId)",TaskDueTimeExpression.class.getName(),"任务实例的执行期限","获取任务实例的执行期限(日期时间)。"+taskContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("流程执行","@taskBeginTime(taskInstId)",TaskBeginTimeExpression.class.getName(),"任务实例的开始执行时间","获取任务实例的开始执行时间。"+taskContextParaDesc));
		// The first read time applies only to human tasks, like the owner and target entries
		// above.
		pluginList.add(new AtFormulaPluginProfile("流程执行","@taskReadTime(taskInstId)",TaskReadTimeExpression.class.getName(),"任务实例的第一次阅读时间","获取任务实例的第一次阅读时间，仅对人工任务有效。"+taskContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("流程执行","@taskEndTime(taskInstId)",TaskEndTimeExpression.class.getName(),"任务实例结束时间","获取任务实例结束时间。"+taskContextParaDesc));
		
		// Like the process figures, the task cost time is in milliseconds and is tallied when the
		// task ends.
		pluginList.add(new AtFormulaPluginProfile("流程执行","@taskCostTime(taskInstId)",TaskCostTimeExpression.class.getName(),"任务实例执行耗时","获取任务实例执行耗时(毫秒)，该值在任务结束时自动统计。"+taskContextParaDesc));
		// The overrun is tallied at task end only when a KPI is set on the node.
		pluginList.add(new AtFormulaPluginProfile("流程执行","@taskExpireTime(taskInstId)",TaskExpireTimeExpression.class.getName(),"任务实例执行超时时间","获取任务实例执行超时时间(毫秒)，如果节点KPI被设置，该值在任务结束时自动统计。"+taskContextParaDesc));
		
		// Tasks expose eight extension fields, matching the process ones.
		pluginList.add(new AtFormulaPluginProfile("流程执行","@taskExt1(taskInstId)",TaskExt1Expression.class.getName(),"任务实例扩展字段1","获取任务实例扩展字段1的值。"+taskContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("流程执行","@taskExt2(taskInstId)",TaskExt2Expression.class.getName(),"任务实例扩展字段2","获取任务实例扩展字段2的值。"+taskContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("流程执行","@taskExt3(taskInstId)",TaskExt3Expression.class.getName(),"任务实例扩展字段3","获取任务实例扩展字段3的值。"+taskContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("流程执行","@taskExt4(taskInstId)",TaskExt4Expression.class.getName(),"任务实例扩展字段4","获取任务实例扩展字段4的值。"+taskContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("流程执行","@taskExt5(taskInstId)",TaskExt5Expression.class.getName(),"任务实例扩展字段5","获取任务实例扩展字段5的值。"+taskContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("流程执行","@taskExt6(taskInstId)",TaskExt6Expression.class.getName(),"任务实例扩展字段6","获取任务实例扩展字段6的值。"+taskContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("流程执行","@taskExt7(taskInstId)",TaskExt7Expression.class.getName(),"任务实例扩展字段7","获取任务实例扩展字段7的值。"+taskContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("流程执行","@taskExt8(taskInstId)",TaskExt8Expression.class.getName(),"任务实例扩展字段8","获取任务实例扩展字段8的值。"+taskContextParaDesc));
		// The keyword reads isTaskEnd while the class reads TaskIsEnd. The result is TRUE once the
		// task has finished.
		pluginList.add(new AtFormulaPluginProfile("流程执行","@isTaskEnd(taskInstId)",TaskIsEndExpression.class.getName(),"任务实例是否结束","获取任务实例是否结束，如果已结束返回TRUE。"+taskContextParaDesc));
		
		// The definition entries use a different category label from the runtime ones but reuse
		// the process context suffix, so a definition is found through a process instance Id or
		// business key.
		pluginList.add(new AtFormulaPluginProfile("流程定义","@processDefId(contextType,contextId)",ProcessDefIdExpression.class.getName(),"流程定义Id","获取流程定义Id。"+processContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("流程定义","@processDefName(contextType,contextId)",ProcessDefNameExpression.class.getName(),"流程名称","获取流程名称。"+processContextParaDesc));
		// The description says all versions of one process definition share the same version Id,
		// so this value groups versions rather than telling them apart.
		pluginList.add(new AtFormulaPluginProfile("流程定义","@processDefVersionId(contextType,contextId)",ProcessDefVersionIdExpression.class.getName(),"流程版本Id","获取流程版本Id，多个版本的流程定义其VersionId相同。"+processContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("流程定义","@processDefGroupId(contextType,contextId)",ProcessDefGroupIdExpression.class.getName(),"流程组Id","获取流程组Id。"+processContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("流程定义","@processDefGroupName(contextType,contextId)",ProcessDefGroupNameExpression.class.getName(),"流程组名称","获取流程组名称。"+processContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("流程定义","@processDefAppId(contextType,contextId)",ProcessDefAppIdExpression.class.getName(),"流程所在应用Id","获取流程所在应用Id。"+processContextParaDesc));
		// The keyword says processDefDurationTime while the class is
		// ProcessDurationTimeExpression. The limit is in milliseconds.
		pluginList.add(new AtFormulaPluginProfile("流程定义","@processDefDurationTime(contextType,contextId)",ProcessDurationTimeExpression.class.getName(),"流程合理完成时限","获取流程定义的合理完成时限(毫秒)。"+processContextParaDesc));
		// The warning allowance is in milliseconds, like the duration limit above.
		pluginList.add(new AtFormulaPluginProfile("流程定义","@processDefWarningTime(contextType,contextId)",ProcessWarningTimeExpression.class.getName(),"流程宽延警告时限","获取流程定义的宽延警告(毫秒)。"+processContextParaDesc));
		
		// Node definitions are reached through a task instance, so these entries take the task
		// suffix rather than the process one.
		pluginList.add(new AtFormulaPluginProfile("流程定义","@activityDefId(taskInstId)",ActivityDefIdExpression.class.getName(),"节点Id","获取节点定义Id。"+taskContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("流程定义","@activityDefNo(taskInstId)",ActivityDefNoExpression.class.getName(),"节点序号","获取节点定义序号。"+taskContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("流程定义","@activityDefName(taskInstId)",ActivityDefNameExpression.class.getName(),"节点名称","获取节点定义名称。"+taskContextParaDesc));
		pluginList.add(new AtFormulaPluginProfile("流程定义","@activityDefDurationTime(taskInstId)",ActivityDefDurationTimeExpression.class.getName(),"节点合理完成时限","获取节点定义合理完成时限(毫秒)。"+taskContextParaDesc));
		// The node duration limit above and the node warning allowance here are both in
		// milliseconds, matching the process-level pair.
		pluginList.add(new AtFormulaPluginProfile("流程定义","@activityDefWarningTime(taskInstId)",ActivityDefWarningTimeExpression.class.getName(),"节点宽延警告时限","获取节点定义宽延警告(毫秒)。"+taskContextParaDesc));
		// The node's custom extension properties come back through a single formula with no
		// property-name argument.
		pluginList.add(new AtFormulaPluginProfile("流程定义","@activityDefExt(taskInstId)",ActivityDefExtExpression.class.getName(),"节点自定义扩展属性","获取节点自定义扩展属性。"+taskContextParaDesc));
		
		
		/**
		 * FormExpression
		 */
		pluginList.add(new AtFormulaPluginProfile("表单","@form(*boName,*fieldName,processInstId)",FormExpression.class.getName(),"表单主表数据","获取表单主表指定字段的值。如未指定processInstId参数，从当前上下文中的获得"));
		// All three arguments are required. The description restricts this formula to data
		// dictionaries and field subtables, where it reads a field from the parent subtable.
		pluginList.add(new AtFormulaPluginProfile("表单","@parentForm(*boName,*parentBoName,*parentFieldName)",ParentFormExpression.class.getName(),"字段子表获取父级页面数据","仅支持数据字典中使用。仅支持字段子表中使用，获取字段子表中，父级子表的指定字段的值。"));
		
		// The grid suffix says an optional sqlClause narrows which subtable rows are used and
		// processInstId defaults to the current context. Each grid aggregate except @gridCount
		// appends it.
		String gridParaDesc = "若需要进阶过滤子表业务字段条件，可以设置sqlClause；如未指定processInstId参数，从当前上下文中获得";
		// The first-record and last-record entries return a single field value. The aggregates
		// below reduce the same field over all matching rows.
		pluginList.add(new AtFormulaPluginProfile("表单","@gridFirst(*boName,*fieldName,sqlClause,processInstId)",GridFirstExpression.class.getName(),"表单子表首记录字段值","获取表单子表指定字段的第一条记录值。"+gridParaDesc));
		pluginList.add(new AtFormulaPluginProfile("表单","@gridLast(*boName,*fieldName,sqlClause,processInstId)",GridLastExpression.class.getName(),"表单子表末记录字段值","获取表单子表指定字段的最后一条记录值。"+gridParaDesc));
		// No fieldName is taken because only rows are counted. Its description has no suffix even
		// though the signature carries the same optional sqlClause and processInstId.
		pluginList.add(new AtFormulaPluginProfile("表单","@gridCount(*boName,sqlClause,processInstId)",GridCountExpression.class.getName(),"表单子表记录数","获取表单子表记录数。"));
		// Sum, average, maximum and minimum share one signature shape: boName and fieldName
		// required, then the optional filter and instance Id.
		pluginList.add(new AtFormulaPluginProfile("表单","@gridSum(*boName,*fieldName,sqlClause,processInstId)",GridSumExpression.class.getName(),"表单子表字段求和","获取表单子表字段求和。"+gridParaDesc));
		pluginList.add(new AtFormulaPluginProfile("表单","@gridAvg(*boName,*fieldName,sqlClause,processInstId)",GridAvgExpression.class.getName(),"表单子表字段求平均","获取表单子表字段平均值。"+gridParaDesc));
		pluginList.add(new AtFormulaPluginProfile("表单","@gridMax(*boName,*fieldName,sqlClause,processInstId)",GridMaxExpression.class.getName(),"表单子表字段最大值","获取表单子表字段最大值。"+gridParaDesc));
		pluginList.add(new AtFormulaPluginProfile("表单","@gridMin(*boName,*fieldName,sqlClause,processInstId)",GridMinExpression.class.getName(),"表单子表字段最小值","获取表单子表字段最小值。"+gridParaDesc));
		
		// Both the form Id and the subtable form Id entries take no arguments and read from the
		// current context only.
		pluginList.add(new AtFormulaPluginProfile("表单","@formDefId()",FormDefIdExpression.class.getName(),"当前表单模型定义Id","从上下文中获取当前表单模型定义Id"));
		pluginList.add(new AtFormulaPluginProfile("表单","@formItemDefId()",FormItemDefIdExpression.class.getName(),"当前表单子表模型定义Id","从上下文中获取当前表单子表模型定义Id"));
		
		/**
		 * FormModelExpression
		 */
		pluginList.add(new AtFormulaPluginProfile("模型","@boItemPropVal(*boName,*fieldName,*prop)",BOItemPropExpression.class.getName(),"BO模型字段扩展属性值","取BO模型字段扩展属性值"));
		
		/**
		 * SequenceExpression
		 */
		pluginList.add(new AtFormulaPluginProfile("序列值","@uuid",UUIDExpression.class.getName(),"一个36位长度的不重复字符串","获取一个不重复的UUID串"));
		// The sequence suffix says varName defaults to the process group Id from the context, and
		// padLen with padStr give fixed-width output. Entries without varName in one process group
		// therefore draw from a shared counter.
		String sequenceParaDesc = "如果未指定varName，默认变量名为上下文的流程组Id;若要序列值定长输出请设置padLen，并对应不足长度时补充字符padStr";
		// The plain sequence is described as never resetting, unlike the yearly and monthly
		// variants below.
		pluginList.add(new AtFormulaPluginProfile("序列值","@sequence(varName,padLen,padStr)",SequenceExpression.class.getName(),"下个序列值","获取指定序列的值。"+sequenceParaDesc));
		// The yearly variant restarts its count once a year.
		pluginList.add(new AtFormulaPluginProfile("序列值","@sequenceYear(varName,padLen,padStr)",SequenceYearExpression.class.getName(),"下个年度的序列值","获取指定序列的年度值，每隔一年重置一次。"+sequenceParaDesc));
		// The monthly variant restarts its count once a month.
		pluginList.add(new AtFormulaPluginProfile("序列值","@sequenceMonth(varName,padLen,padStr)",SequenceMonthExpression.class.getName(),"下个月份的序列值","获取指定序列的月份值，每隔一个月重置一次。"+sequenceParaDesc));
		
		/**
		 * SqlExpression
		 */
		String dbParaDesc = "如果给出CC JDBC连接器配置Id，由指定数据源执行该sql";
		// The cc argument is the Id of a CC JDBC connector configuration, and the database suffix
		// says the SQL runs on that data source when cc is given. Only the first field of the
		// first row is returned.
		pluginList.add(new AtFormulaPluginProfile("数据库","@sqlValue(*sql,cc)",SqlValueExpression.class.getName(),"sql第1条记录中第一个字段值","获取sql第1条记录中第一个字段值。"+dbParaDesc));
		// Values from the first field of every row are joined with a comma unless separator names
		// another symbol. separator comes before cc in this signature.
		pluginList.add(new AtFormulaPluginProfile("数据库","@sqlSet(*sql,separator,cc)",SqlSetExpression.class.getName(),"sql全部记录中第一个字段值","获取sql全部记录中第一个字段值，多个值用逗号或指定的符号隔开。"+dbParaDesc));
		// fieldName names the business-table column that holds a department Id, and
		// isSubDepartment defaults to leaving sub-departments out. This entry takes no connector
		// Id.
		pluginList.add(new AtFormulaPluginProfile("数据库","@sqlClauseOfManager(*fieldName,isSubDepartment)",SqlClauseOfManagerExpression.class.getName(),"所管部门的sql片断","获取当前操作者管辖的全部部门sql片断。fieldName用来指定业务表存储部门Id的字段名；isSubDepartment设置是否包含子部门，默认不包含"));
		
		
		/**
		 * SystemExpression
		 */
		pluginList.add(new AtFormulaPluginProfile("系统","@sid",SessionExpression.class.getName(),"操作者会话","获取当前操作者的Session会话值"));
		// The session, language, device and client IP entries all read from the current operator's
		// request context and take no arguments.
		pluginList.add(new AtFormulaPluginProfile("系统","@lang",LangExpression.class.getName(),"操作者使用的界面语言","获取当前操作者的界面语言名称"));
		// The key must be configured under the given appId. lang defaults to the operator's
		// current language.
		pluginList.add(new AtFormulaPluginProfile("系统","@i18n(*key,*appId,lang)",I18NExpression.class.getName(),"多语言配置","获取指定键值的多语言配置。其中多语言key应在指定的appId中被配置，若未指定lang语言名，默认为当前操作者选择的语言环境"));
		pluginList.add(new AtFormulaPluginProfile("系统","@deviceType",DeviceTypeExpression.class.getName(),"操作者使用的设备类型","获取当前操作者使用的设备类型名称"));
		pluginList.add(new AtFormulaPluginProfile("系统","@clientIp",ClientIpExpression.class.getName(),"操作者IP地址","获取当前操作者的客户端IP地址"));
		// The portal root URL and the server instance name describe the running server rather than
		// the operator.
		pluginList.add(new AtFormulaPluginProfile("系统","@portalUrl",PortalUrlExpression.class.getName(),"用户访问AWS门户的根URL","获取用户访问AWS门户的根URL"));
		pluginList.add(new AtFormulaPluginProfile("系统","@serverInstance",ServerInstanceExpression.class.getName(),"当前AWS服务的实例名","获取当前AWS服务的实例名"));
		// name is required and refers to an extension parameter an administrator configured in
		// server.xml.
		pluginList.add(new AtFormulaPluginProfile("系统","@serverProperty(*name)",ServerPropertyExpression.class.getName(),"AWS服务器扩展参数配置","由管理员在server.xml中配置的扩展参数值"));
		// name is optional here. The description mentions the aws.home property and system
		// environment variables as sources.
		pluginList.add(new AtFormulaPluginProfile("系统","@sysProperty(name)",SystemPropExpression.class.getName(),"系统参数值","支持aws.home、系统环境变量"));
		
		// This entry carries the process-execution category but is appended last, after the system
		// entries, so anything that reads the list by position meets it away from its group.
		// policy takes time, menuName, comment or file, several joined by a vertical bar, as in
		// comment|time.
		pluginList.add(new AtFormulaPluginProfile("流程执行","@processComment(*activityId,*policy,contextType,contextId)",ProcessCommentExpression.class.getName(),"用户审批留言","获得指定节点的审批留言。activityId为指定的节点Id；policy是要提取的属性，支持：time、menuName、comment、file常量，多个属性用竖线隔开；"+processContextParaDesc));
		
	}
}
