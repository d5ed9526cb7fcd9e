/*
 * Builds the catalogue of built-in form UI components by appending FormUIPluginProfile entries to
 * a list the caller owns. The static init method creates one profile per component under five
 * category labels (common, dictionary, process, advanced and mobile) and adds them in source
 * order, 29 in all. Each profile binds a category, a type id such as "AWSUI.Text", the
 * implementing class name, a display name, an empty string and nine positional boolean capability
 * flags. Many profiles then get a chain of setSupportRuleControl calls that names the form rule
 * controls they take. No state is kept here; the passed-in list is the only thing changed.
 */
package com.evvalio.bpms.ui;

import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.FormUIPluginProfile;
import com.evvalio.bpms.form.design.constant.FormRuleControlEnum;
import com.evvalio.bpms.ui.adv.boac.FormUIComponentBOACImpl;
import com.evvalio.bpms.ui.adv.fieldtable.FormUIComponentFieldTableImpl;
import com.evvalio.bpms.ui.adv.logophoto.FormUIComponentLogoPhotoImpl;
import com.evvalio.bpms.ui.adv.xcode.FormUIComponentXcodeImpl;
import com.evvalio.bpms.ui.common.button.FormUIComponentButtonImpl;
import com.evvalio.bpms.ui.common.checkboxgroups.FormUIComponentCheckBoxImpl;
import com.evvalio.bpms.ui.common.combobox.FormUIComponentComboBoxImpl;
import com.evvalio.bpms.ui.common.currency.FormUIComponentCurrencyImpl;
import com.evvalio.bpms.ui.common.date.FormUIComponentDateImpl;
import com.evvalio.bpms.ui.common.datetime.FormUIComponentDateTimeImpl;
import com.evvalio.bpms.ui.common.file.FormUIComponentFileImpl;
import com.evvalio.bpms.ui.common.htmleditor.FormUIComponentHtmlEditorImpl;
import com.evvalio.bpms.ui.common.number.FormUIComponentNumberImpl;
import com.evvalio.bpms.ui.common.radiogroups.FormUIComponentRadioImpl;
import com.evvalio.bpms.ui.common.rating.FormUIComponentRatingImpl;
import com.evvalio.bpms.ui.common.slider.FormUIComponentSliderImpl;
import com.evvalio.bpms.ui.common.switchbutton.FormUIComponentSwitchButtonImpl;
import com.evvalio.bpms.ui.common.text.FormUIComponentTextImpl;
import com.evvalio.bpms.ui.common.textarea.FormUIComponentTextareaImpl;
import com.evvalio.bpms.ui.common.time.FormUIComponentTimeImpl;
import com.evvalio.bpms.ui.dict.address.FormUIComponentAddressImpl;
import com.evvalio.bpms.ui.dict.flatdictionary.FormUIComponentFlatDictionaryImpl;
import com.evvalio.bpms.ui.dict.griddictionary.FormUIComponentGridDictionaryImpl;
import com.evvalio.bpms.ui.dict.team.FormUIComponentTeamImpl;
import com.evvalio.bpms.ui.dict.treedictionary.FormUIComponentTreeDictionaryImpl;
import com.evvalio.bpms.ui.mobile.getbarcode.FormUIComponentMobileGetBarCode;
import com.evvalio.bpms.ui.mobile.location.FormUIComponentMobileLocation;
import com.evvalio.bpms.ui.process.relatedprocesstask.FormUIComponentRelatedProcessTaskImpl;
import com.evvalio.bpms.ui.process.scope.FormUIComponentProcessDefScopeImpl;

import java.util.List;

/**
 * Has no fields and only the static init method, so nothing needs to be built before use. init
 * neither clears nor checks the list. A null list throws NullPointerException on the first add,
 * and a list that refuses add fails on the first entry with nothing added. Calling init twice
 * appends every profile a second time, since each add is unconditional and nothing here checks for
 * duplicates. The nine booleans are read by position, so the trailing comments are the only guide
 * to which flag is which. Inserting or reordering one argument shifts the meaning of every flag
 * after it.
 */
public class UIPluginsInit {

    /**
     * 初始化内置的AWS表单组件
     */
    public static void init(List<AWSPluginProfile> plugins) {
        // 常规组件------------------------------------------------
        plugins.add(new FormUIPluginProfile("常规组件",
                "AWSUI.Text",
                FormUIComponentTextImpl.class.getName(), "单行", "",
                true // 表单内使用
                , true // 表单外使用
                , true // 在表单定义里可作为数据字段
                , false // 在容器组件里可作为容器组件
                , true // 表单和表单外部, 能作为事件的触发源(单个字段变更事件)
                , true // 在字段子表列中使用
                , true // 在条件分支中使用
                , true // 允许设置校验规则
                , true // true表示流程启动时。在未设置【字段默认值】时, 可为字段赋初始值
        ).setSupportRuleControl(FormRuleControlEnum.CHANGE
        ).setSupportRuleControl(FormRuleControlEnum.CALC
        ).setSupportRuleControl(FormRuleControlEnum.EDIT
        ).setSupportRuleControl(FormRuleControlEnum.REQUIRED
        ));

        // Trace of the Text entry above: category "常规组件", id "AWSUI.Text", class name
        // "com.evvalio.bpms.ui.common.text.FormUIComponentTextImpl", display "单行", and flags true,
        // true, true, false, true, true, true, true, true. getName yields the fully qualified
        // name, and because a class literal is used, a moved or deleted class breaks compilation.
        // Textarea repeats all nine Text flags but chains only EDIT and REQUIRED, leaving out
        // CHANGE and CALC. What gets added is the value returned by the last setSupportRuleControl
        // call in the chain.
        plugins.add(new FormUIPluginProfile("常规组件",
                "AWSUI.Textarea",
                FormUIComponentTextareaImpl.class.getName(), "多行", "",
                true // 表单内使用
                , true // 表单外使用
                , true // 在表单定义里可作为数据字段
                , false // 在容器组件里可作为容器组件
                , true // 表单和表单外部, 能作为事件的触发源(单个字段变更事件)
                , true // 在字段子表列中使用
                , true // 在条件分支中使用
                , true // 允许设置校验规则
                , true // true表示流程启动时。在未设置【字段默认值】时, 可为字段赋初始值
        ).setSupportRuleControl(FormRuleControlEnum.EDIT
        ).setSupportRuleControl(FormRuleControlEnum.REQUIRED
        ));

        // Number matches Text's flags except the last one. The initial-value-at-process-start flag
        // is false here, while it stays true for Text, Textarea and ComboBox. The chain still
        // names all four controls: CHANGE, CALC, EDIT and REQUIRED.
        plugins.add(new FormUIPluginProfile("常规组件",
                "AWSUI.Number",
                FormUIComponentNumberImpl.class.getName(), "数值", "",
                true // 表单内使用
                , true // 表单外使用
                , true // 在表单定义里可作为数据字段
                , false // 在容器组件里可作为容器组件
                , true // 表单和表单外部, 能作为事件的触发源(单个字段变更事件)
                , true // 在字段子表列中使用
                , true // 在条件分支中使用
                , true // 允许设置校验规则
                , false // true表示流程启动时。在未设置【字段默认值】时, 可为字段赋初始值
        ).setSupportRuleControl(FormRuleControlEnum.CHANGE
        ).setSupportRuleControl(FormRuleControlEnum.CALC
        ).setSupportRuleControl(FormRuleControlEnum.EDIT
        ).setSupportRuleControl(FormRuleControlEnum.REQUIRED
        ));

        // Currency is identical to Number in all nine flags and in the order of its four rule
        // controls. Only the id, class and display name differ, so any change to Number's
        // capabilities may need the same edit here.
        plugins.add(new FormUIPluginProfile("常规组件",
                "AWSUI.Currency",
                FormUIComponentCurrencyImpl.class.getName(), "货币", "",
                true // 表单内使用
                , true // 表单外使用
                , true // 在表单定义里可作为数据字段
                , false // 在容器组件里可作为容器组件
                , true // 表单和表单外部, 能作为事件的触发源(单个字段变更事件)
                , true // 在字段子表列中使用
                , true // 在条件分支中使用
                , true // 允许设置校验规则
                , false // true表示流程启动时。在未设置【字段默认值】时, 可为字段赋初始值
        ).setSupportRuleControl(FormRuleControlEnum.CHANGE
        ).setSupportRuleControl(FormRuleControlEnum.CALC
        ).setSupportRuleControl(FormRuleControlEnum.EDIT
        ).setSupportRuleControl(FormRuleControlEnum.REQUIRED
        ));

        // ComboBox keeps the initial-value flag true, like Text. It chains the same four controls
        // as Number, but in the order CHANGE, EDIT, REQUIRED, CALC, with CALC moved to the end.
        plugins.add(new FormUIPluginProfile("常规组件",
                "AWSUI.ComboBox",
                FormUIComponentComboBoxImpl.class.getName(), "列表", "",
                true // 表单内使用
                , true // 表单外使用
                , true // 在表单定义里可作为数据字段
                , false // 在容器组件里可作为容器组件
                , true // 表单和表单外部, 能作为事件的触发源(单个字段变更事件)
                , true // 在字段子表列中使用
                , true // 在条件分支中使用
                , true // 允许设置校验规则
                , true // true表示流程启动时。在未设置【字段默认值】时, 可为字段赋初始值
        ).setSupportRuleControl(FormRuleControlEnum.CHANGE
        ).setSupportRuleControl(FormRuleControlEnum.EDIT
        ).setSupportRuleControl(FormRuleControlEnum.REQUIRED
        ).setSupportRuleControl(FormRuleControlEnum.CALC
        ));
        // RadioGroups uses Number's flags, with the initial-value flag false. Its four controls
        // are chained in ComboBox's order, with CALC last.
        plugins.add(new FormUIPluginProfile("常规组件",
                "AWSUI.RadioGroups",
                FormUIComponentRadioImpl.class.getName(), "单选组", "",
                true // 表单内使用
                , true // 表单外使用
                , true // 在表单定义里可作为数据字段
                , false // 在容器组件里可作为容器组件
                , true // 表单和表单外部, 能作为事件的触发源(单个字段变更事件)
                , true // 在字段子表列中使用
                , true // 在条件分支中使用
                , true // 允许设置校验规则
                , false // true表示流程启动时。在未设置【字段默认值】时, 可为字段赋初始值
        ).setSupportRuleControl(FormRuleControlEnum.CHANGE
        ).setSupportRuleControl(FormRuleControlEnum.EDIT
        ).setSupportRuleControl(FormRuleControlEnum.REQUIRED
        ).setSupportRuleControl(FormRuleControlEnum.CALC
        ));
        // CheckboxGroups shares RadioGroups' flags but chains three controls. Unlike the radio
        // group, it has no CALC.
        plugins.add(new FormUIPluginProfile("常规组件",
                "AWSUI.CheckboxGroups",
                FormUIComponentCheckBoxImpl.class.getName(), "复选组", "",
                true // 表单内使用
                , true // 表单外使用
                , true // 在表单定义里可作为数据字段
                , false // 在容器组件里可作为容器组件
                , true // 表单和表单外部, 能作为事件的触发源(单个字段变更事件)
                , true // 在字段子表列中使用
                , true // 在条件分支中使用
                , true // 允许设置校验规则
                , false // true表示流程启动时。在未设置【字段默认值】时, 可为字段赋初始值
        ).setSupportRuleControl(FormRuleControlEnum.CHANGE
        ).setSupportRuleControl(FormRuleControlEnum.EDIT
        ).setSupportRuleControl(FormRuleControlEnum.REQUIRED
        ));
        // File turns off two flags that the entries above have on: use as a data field in the form
        // definition, and use as a single-field change event source. Its chain holds REQUIRED
        // alone, yet it stays usable in subtable columns and condition branches and keeps the
        // validation-rule flag.
        plugins.add(new FormUIPluginProfile("常规组件",
                "AWSUI.File",
                FormUIComponentFileImpl.class.getName(), "附件", "",
                true // 表单内使用
                , true // 表单外使用
                , false // 在表单定义里可作为数据字段
                , false // 在容器组件里可作为容器组件
                , false // 表单和表单外部, 能作为事件的触发源(单个字段变更事件)
                , true // 在字段子表列中使用
                , true // 在条件分支中使用
                , true // 允许设置校验规则
                , false // true表示流程启动时。在未设置【字段默认值】时, 可为字段赋初始值
        ).setSupportRuleControl(FormRuleControlEnum.REQUIRED
        ));
        // Date uses Number's flag set exactly, with the initial-value flag false. It chains all
        // four controls in the order CHANGE, CALC, EDIT, REQUIRED.
        plugins.add(new FormUIPluginProfile("常规组件",
                "AWSUI.Date",
                FormUIComponentDateImpl.class.getName(), "日期", "",
                true // 表单内使用
                , true // 表单外使用
                , true // 在表单定义里可作为数据字段
                , false // 在容器组件里可作为容器组件
                , true // 表单和表单外部, 能作为事件的触发源(单个字段变更事件)
                , true // 在字段子表列中使用
                , true // 在条件分支中使用
                , true // 允许设置校验规则
                , false // true表示流程启动时。在未设置【字段默认值】时, 可为字段赋初始值
        ).setSupportRuleControl(FormRuleControlEnum.CHANGE
        ).setSupportRuleControl(FormRuleControlEnum.CALC
        ).setSupportRuleControl(FormRuleControlEnum.EDIT
        ).setSupportRuleControl(FormRuleControlEnum.REQUIRED
        ));
        // Time copies Date's flags and its four-control chain unchanged.
        plugins.add(new FormUIPluginProfile("常规组件",
                "AWSUI.Time",
                FormUIComponentTimeImpl.class.getName(), "时间", "",
                true // 表单内使用
                , true // 表单外使用
                , true // 在表单定义里可作为数据字段
                , false // 在容器组件里可作为容器组件
                , true // 表单和表单外部, 能作为事件的触发源(单个字段变更事件)
                , true // 在字段子表列中使用
                , true // 在条件分支中使用
                , true // 允许设置校验规则
                , false // true表示流程启动时。在未设置【字段默认值】时, 可为字段赋初始值
        ).setSupportRuleControl(FormRuleControlEnum.CHANGE
        ).setSupportRuleControl(FormRuleControlEnum.CALC
        ).setSupportRuleControl(FormRuleControlEnum.EDIT
        ).setSupportRuleControl(FormRuleControlEnum.REQUIRED
        ));
        // DateTime copies Date's flags and its four-control chain unchanged. The three date and
        // time entries change in step only if they are edited together.
        plugins.add(new FormUIPluginProfile("常规组件",
                "AWSUI.DateTime",
                FormUIComponentDateTimeImpl.class.getName(), "日期时间", "",
                true // 表单内使用
                , true // 表单外使用
                , true // 在表单定义里可作为数据字段
                , false // 在容器组件里可作为容器组件
                , true // 表单和表单外部, 能作为事件的触发源(单个字段变更事件)
                , true // 在字段子表列中使用
                , true // 在条件分支中使用
                , true // 允许设置校验规则
                , false // true表示流程启动时。在未设置【字段默认值】时, 可为字段赋初始值
        ).setSupportRuleControl(FormRuleControlEnum.CHANGE
        ).setSupportRuleControl(FormRuleControlEnum.CALC
        ).setSupportRuleControl(FormRuleControlEnum.EDIT
        ).setSupportRuleControl(FormRuleControlEnum.REQUIRED
        ));
        // HTMLEditor is the one entry in this method that sets the container-component flag to
        // true. It also turns off the event-source flag and the subtable-column flag, and chains
        // only EDIT and REQUIRED.
        plugins.add(new FormUIPluginProfile("常规组件",
                "AWSUI.HTMLEditor",
                FormUIComponentHtmlEditorImpl.class.getName(), "HTML排版", "",
                true // 表单内使用
                , true // 表单外使用
                , true // 在表单定义里可作为数据字段
                , true // 在容器组件里可作为容器组件
                , false // 表单和表单外部, 能作为事件的触发源(单个字段变更事件)
                , false // 在字段子表列中使用
                , true // 在条件分支中使用
                , true // 允许设置校验规则
                , false // true表示流程启动时。在未设置【字段默认值】时, 可为字段赋初始值
        ).setSupportRuleControl(FormRuleControlEnum.EDIT
        ).setSupportRuleControl(FormRuleControlEnum.REQUIRED
        ));
        // Slider keeps the validation-rule flag true but chains only CHANGE and EDIT. REQUIRED is
        // not among its rule controls even though validation rules are allowed.
        plugins.add(new FormUIPluginProfile("常规组件",
                "AWSUI.Slider",
                FormUIComponentSliderImpl.class.getName(), "滑杆", "",
                true // 表单内使用
                , true // 表单外使用
                , true // 在表单定义里可作为数据字段
                , false // 在容器组件里可作为容器组件
                , true // 表单和表单外部, 能作为事件的触发源(单个字段变更事件)
                , true // 在字段子表列中使用
                , true // 在条件分支中使用
                , true // 允许设置校验规则
                , false // true表示流程启动时。在未设置【字段默认值】时, 可为字段赋初始值
        ).setSupportRuleControl(FormRuleControlEnum.CHANGE
        ).setSupportRuleControl(FormRuleControlEnum.EDIT
        ));
        // Button is flagged as a data field and as an event source, like the text-style entries.
        // Its chain, however, names EDIT alone.
        plugins.add(new FormUIPluginProfile("常规组件",
                "AWSUI.Button",
                FormUIComponentButtonImpl.class.getName(), "按钮", "",
                true // 表单内使用
                , true // 表单外使用
                , true // 在表单定义里可作为数据字段
                , false // 在容器组件里可作为容器组件
                , true // 表单和表单外部, 能作为事件的触发源(单个字段变更事件)
                , true // 在字段子表列中使用
                , true // 在条件分支中使用
                , true // 允许设置校验规则
                , false // true表示流程启动时。在未设置【字段默认值】时, 可为字段赋初始值
        ).setSupportRuleControl(FormRuleControlEnum.EDIT
        ));

        // Rating turns off the data-field and event-source flags, as File does, and chains EDIT
        // alone.
        plugins.add(new FormUIPluginProfile("常规组件",
                "AWSUI.Rating",
                FormUIComponentRatingImpl.class.getName(), "星级打分", "",
                true // 表单内使用
                , true // 表单外使用
                , false // 在表单定义里可作为数据字段
                , false // 在容器组件里可作为容器组件
                , false // 表单和表单外部, 能作为事件的触发源(单个字段变更事件)
                , true // 在字段子表列中使用
                , true // 在条件分支中使用
                , true // 允许设置校验规则
                , false // true表示流程启动时。在未设置【字段默认值】时, 可为字段赋初始值
        ).setSupportRuleControl(FormRuleControlEnum.EDIT
        ));

        // SwitchButton repeats Rating's nine flags exactly. It differs only by also chaining
        // CHANGE before EDIT.
        plugins.add(new FormUIPluginProfile("常规组件",
                "AWSUI.SwitchButton",
                FormUIComponentSwitchButtonImpl.class.getName(), "开关", "",
                true // 表单内使用
                , true // 表单外使用
                , false // 在表单定义里可作为数据字段
                , false // 在容器组件里可作为容器组件
                , false // 表单和表单外部, 能作为事件的触发源(单个字段变更事件)
                , true // 在字段子表列中使用
                , true // 在条件分支中使用
                , true // 允许设置校验规则
                , false // true表示流程启动时。在未设置【字段默认值】时, 可为字段赋初始值
        ).setSupportRuleControl(FormRuleControlEnum.CHANGE
        ).setSupportRuleControl(FormRuleControlEnum.EDIT
        ));

        // 常规组件------------------------------------------------

        // 字典组件------------------------------------------------
        plugins.add(new FormUIPluginProfile("字典组件",
                "AWSUI.GridDictionary",
                FormUIComponentGridDictionaryImpl.class.getName(), "网格数据字典", "",
                true // 表单内使用
                , true // 表单外使用
                , true // 在表单定义里可作为数据字段
                , false // 在容器组件里可作为容器组件
                , true // 表单和表单外部, 能作为事件的触发源(单个字段变更事件)
                , true // 在字段子表列中使用
                , true // 在条件分支中使用
                , true // 允许设置校验规则
                , true // true表示流程启动时。在未设置【字段默认值】时, 可为字段赋初始值
        ).setSupportRuleControl(FormRuleControlEnum.CALC
        ).setSupportRuleControl(FormRuleControlEnum.CHANGE
        ).setSupportRuleControl(FormRuleControlEnum.EDIT
        ).setSupportRuleControl(FormRuleControlEnum.REQUIRED
        ));

        // FlatDictionary is identical to the GridDictionary entry before it. All nine flags are
        // true except the container flag, and the initial-value flag is true. It chains four
        // controls starting with CALC (CALC, CHANGE, EDIT, REQUIRED), which is a different order
        // from the common components.
        plugins.add(new FormUIPluginProfile("字典组件",
                "AWSUI.FlatDictionary",
                FormUIComponentFlatDictionaryImpl.class.getName(), "平板数据字典", "",
                true // 表单内使用
                , true // 表单外使用
                , true // 在表单定义里可作为数据字段
                , false // 在容器组件里可作为容器组件
                , true // 表单和表单外部, 能作为事件的触发源(单个字段变更事件)
                , true // 在字段子表列中使用
                , true // 在条件分支中使用
                , true // 允许设置校验规则
                , true // true表示流程启动时。在未设置【字段默认值】时, 可为字段赋初始值
        ).setSupportRuleControl(FormRuleControlEnum.CALC
        ).setSupportRuleControl(FormRuleControlEnum.CHANGE
        ).setSupportRuleControl(FormRuleControlEnum.EDIT
        ).setSupportRuleControl(FormRuleControlEnum.REQUIRED
        ));

        // TreeDictionary repeats the two dictionary entries above in flags and in its four-control
        // chain. The three dictionary variants differ only in id, class and display name.
        plugins.add(new FormUIPluginProfile("字典组件",
                "AWSUI.TreeDictionary",
                FormUIComponentTreeDictionaryImpl.class.getName(), "树形数据字典", "",
                true // 表单内使用
                , true // 表单外使用
                , true // 在表单定义里可作为数据字段
                , false // 在容器组件里可作为容器组件
                , true // 表单和表单外部, 能作为事件的触发源(单个字段变更事件)
                , true // 在字段子表列中使用
                , true // 在条件分支中使用
                , true // 允许设置校验规则
                , true // true表示流程启动时。在未设置【字段默认值】时, 可为字段赋初始值
        ).setSupportRuleControl(FormRuleControlEnum.CALC
        ).setSupportRuleControl(FormRuleControlEnum.CHANGE
        ).setSupportRuleControl(FormRuleControlEnum.EDIT
        ).setSupportRuleControl(FormRuleControlEnum.REQUIRED
        ));

        // Address keeps the dictionary flags, including the initial-value flag set to true. It
        // chains CHANGE, EDIT and REQUIRED, with no CALC.
        plugins.add(new FormUIPluginProfile("字典组件",
                "AWSUI.Address",
                FormUIComponentAddressImpl.class.getName(), "地址簿", "",
                true // 表单内使用
                , true // 表单外使用
                , true // 在表单定义里可作为数据字段
                , false // 在容器组件里可作为容器组件
                , true // 表单和表单外部, 能作为事件的触发源(单个字段变更事件)
                , true // 在字段子表列中使用
                , true // 在条件分支中使用
                , true // 允许设置校验规则
                , true // true表示流程启动时。在未设置【字段默认值】时, 可为字段赋初始值
        ).setSupportRuleControl(FormRuleControlEnum.CHANGE
        ).setSupportRuleControl(FormRuleControlEnum.EDIT
        ).setSupportRuleControl(FormRuleControlEnum.REQUIRED
        ));

        // Team turns off the event-source flag and the initial-value flag that the other
        // dictionary entries set. It chains only EDIT and REQUIRED.
        plugins.add(new FormUIPluginProfile("字典组件",
                "AWSUI.Team",
                FormUIComponentTeamImpl.class.getName(), "群组", "",
                true // 表单内使用
                , true // 表单外使用
                , true // 在表单定义里可作为数据字段
                , false // 在容器组件里可作为容器组件
                , false // 表单和表单外部, 能作为事件的触发源(单个字段变更事件)
                , true // 在字段子表列中使用
                , true // 在条件分支中使用
                , true // 允许设置校验规则
                , false // true表示流程启动时。在未设置【字段默认值】时, 可为字段赋初始值
        ).setSupportRuleControl(FormRuleControlEnum.EDIT
        ).setSupportRuleControl(FormRuleControlEnum.REQUIRED
        ));
        // 字典组件------------------------------------------------

        // 流程组件------------------------------------------------
        plugins.add(new FormUIPluginProfile("流程组件",
                "AWSUI.RelatedProcessTask",
                FormUIComponentRelatedProcessTaskImpl.class.getName(), "关联流程任务", "",
                true // 表单内使用
                , false // 表单外使用
                , false // 在表单定义里可作为数据字段
                , false // 在容器组件里可作为容器组件
                , false // 表单和表单外部, 能作为事件的触发源(单个字段变更事件)
                , false // 在字段子表列中使用
                , false // 在条件分支中使用
                , true // 允许设置校验规则
                , false // true表示流程启动时。在未设置【字段默认值】时, 可为字段赋初始值
        ));

        // ProcessDefScope copies RelatedProcessTask's flags. Only use inside the form and the
        // validation-rule flag are true. Neither process entry has a setSupportRuleControl chain,
        // so the newly constructed profile is passed straight to add.
        plugins.add(new FormUIPluginProfile("流程组件",
                "AWSUI.ProcessDefScope",
                FormUIComponentProcessDefScopeImpl.class.getName(), "流程范围", "",
                true // 表单内使用
                , false // 表单外使用
                , false // 在表单定义里可作为数据字段
                , false // 在容器组件里可作为容器组件
                , false // 表单和表单外部, 能作为事件的触发源(单个字段变更事件)
                , false // 在字段子表列中使用
                , false // 在条件分支中使用
                , true // 允许设置校验规则
                , false // true表示流程启动时。在未设置【字段默认值】时, 可为字段赋初始值
        ));
        // 流程组件------------------------------------------------

        // 高级组件------------------------------------------------
        plugins.add(new FormUIPluginProfile("高级组件",
                "AWSUI.FieldTable",
                FormUIComponentFieldTableImpl.class.getName(), "字段子表", "",
                true // 表单内使用
                , false // 表单外使用
                , false // 在表单定义里可作为数据字段
                , false // 在容器组件里可作为容器组件
                , false // 表单和表单外部, 能作为事件的触发源(单个字段变更事件)
                , true // 在字段子表列中使用
                , true // 在条件分支中使用
                , true // 允许设置校验规则
                , false // true表示流程启动时。在未设置【字段默认值】时, 可为字段赋初始值
        ));

        // LogoPhoto copies FieldTable's flags: inside the form, subtable columns, condition
        // branches and validation rules are true, and the other five are false. Like all advanced
        // entries here, it has no rule-control chain.
        plugins.add(new FormUIPluginProfile("高级组件",
                "AWSUI.LogoPhoto",
                FormUIComponentLogoPhotoImpl.class.getName(), "图片标识", "",
                true // 表单内使用
                , false // 表单外使用
                , false // 在表单定义里可作为数据字段
                , false // 在容器组件里可作为容器组件
                , false // 表单和表单外部, 能作为事件的触发源(单个字段变更事件)
                , true // 在字段子表列中使用
                , true // 在条件分支中使用
                , true // 允许设置校验规则
                , false // true表示流程启动时。在未设置【字段默认值】时, 可为字段赋初始值
        ));

        // BOAC follows LogoPhoto except for the validation-rule flag. Among all 29 profiles in
        // this method, it is the one entry that passes false for that flag.
        plugins.add(new FormUIPluginProfile("高级组件",
                "AWSUI.BOAC",
                FormUIComponentBOACImpl.class.getName(), "自定义权限", "",
                true // 表单内使用
                , false // 表单外使用
                , false // 在表单定义里可作为数据字段
                , false // 在容器组件里可作为容器组件
                , false // 表单和表单外部, 能作为事件的触发源(单个字段变更事件)
                , true // 在字段子表列中使用
                , true // 在条件分支中使用
                , false // 允许设置校验规则
                , false // true表示流程启动时。在未设置【字段默认值】时, 可为字段赋初始值
        ));

        // XCode repeats LogoPhoto's nine flags exactly and has no rule-control chain.
        plugins.add(new FormUIPluginProfile("高级组件",
                "AWSUI.XCode",
                FormUIComponentXcodeImpl.class.getName(), "条形/二维码", "",
                true // 表单内使用
                , false // 表单外使用
                , false // 在表单定义里可作为数据字段
                , false // 在容器组件里可作为容器组件
                , false // 表单和表单外部, 能作为事件的触发源(单个字段变更事件)
                , true // 在字段子表列中使用
                , true // 在条件分支中使用
                , true // 允许设置校验规则
                , false // true表示流程启动时。在未设置【字段默认值】时, 可为字段赋初始值
        ));

        // 高级组件------------------------------------------------

        // 移动组件------------------------------------------------
        plugins.add(new FormUIPluginProfile("移动组件",
                "AWSUI.MobileGetBarCode",
                FormUIComponentMobileGetBarCode.class.getName(), "扫码组件", "",
                true // 表单内使用
                , true // 表单外使用
                , true // 在表单定义里可作为数据字段
                , false // 在容器组件里可作为容器组件
                , false // 表单和表单外部, 能作为事件的触发源(单个字段变更事件)
                , false // 在字段子表列中使用
                , false // 在条件分支中使用
                , true // 允许设置校验规则
                , false // true表示流程启动时。在未设置【字段默认值】时, 可为字段赋初始值
        ));

        // MobileLocation repeats MobileGetBarCode's flags. Use inside the form, use outside the
        // form, use as a data field and validation rules are true. Event source, container,
        // subtable column, condition branch and initial value are false. Neither mobile entry
        // chains any rule control, and this add is the last step of init.
        plugins.add(new FormUIPluginProfile("移动组件",
                "AWSUI.MobileLocation",
                FormUIComponentMobileLocation.class.getName(), "定位组件", "",
                true // 表单内使用
                , true // 表单外使用
                , true // 在表单定义里可作为数据字段
                , false // 在容器组件里可作为容器组件
                , false // 表单和表单外部, 能作为事件的触发源(单个字段变更事件)
                , false // 在字段子表列中使用
                , false // 在条件分支中使用
                , true // 允许设置校验规则
                , false // true表示流程启动时。在未设置【字段默认值】时, 可为字段赋初始值
        ));
    }

}
