package com.evvalio.bpms.ui.common.currency;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.ui.base.AbstractUIComponent;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.ui.common.number.FormUIComponentNumberImpl;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormUIComponentCurrencyImpl extends AbstractUIComponent {
    public FormUIComponentCurrencyImpl(UIContext context) {
        super(context);
    }

    /**
     * Formats itemValue for display using the item's length (for example "12,2") and its component
     * settings; passing isCurrencyFormat as false keeps the rounded value without currency
     * grouping. A value that is not a number is returned unchanged as soon as the parse fails,
     * which skips every later step.
     */
    public static String getShowValue(BOItemModel boItemModel, String itemValue, boolean isCurrencyFormat) {
        String len = boItemModel.getLength();

        if (!UtilString.isEmpty(itemValue)) {
            DecimalFormat df = FormUIComponentNumberImpl.getDecimalFormat(len);
            try {
                Double db = Double.parseDouble(itemValue);
                itemValue = df.format(db);
            } catch (NumberFormatException e) {

                return itemValue;
            }
        }

        String componentSetting = boItemModel.getComponentSetting();

        if (UtilString.isEmpty(componentSetting)) {
            // With no settings, isShowZero defaults to "0", so blank values are shown as zero
            // further down.
            componentSetting = "{isShowZero:0}";

        }
        JSONObject settingObject = UtilSerialize.parseObject(componentSetting);
        String isShowZero = settingObject.getString("isShowZero") == null ? "0" : settingObject.getString("isShowZero");
        String value = "";
        // Null, "0", blank and non-currency calls keep the value as it is; a value already holding
        // a comma is treated as grouped and is also kept.
        if ((itemValue == null) || ("0".equals(itemValue)) || (itemValue.trim().length() <= 0)
            || !isCurrencyFormat) {
            value = itemValue;
        } else if (itemValue.contains(",")) {
            value = itemValue;
        } else {
            NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
            double number = 0.0;
            try {
                number = Double.parseDouble(itemValue);
                // The scale after the comma caps the fraction digits, and a length without a comma
                // keeps the locale default. A failed parse leaves number at 0.0 and skips setting
                // the scale.
                if (len.indexOf(",") > 0) {
                    currencyFormat.setMaximumFractionDigits(Integer.parseInt(len.split(",")[1]));
                }
            } catch (Exception e) {

            }
            value = currencyFormat.format(number);
            // The locale's fractional digits are replaced by the value's own. With a US-style
            // locale, "1234.5" formats as "$1,234.50", becomes "$1,234" + ".5", and loses the "$"
            // below to give "1,234.5". Values without a point drop the fraction entirely.
            if (itemValue.contains(".")) {
                value = value.substring(0, value.indexOf(".")) + itemValue.substring(itemValue.indexOf("."));
            } else if (value.indexOf(".") > -1) {
                value = value.substring(0, value.indexOf("."));
            }

            if (value.contains(currencyFormat.getCurrency().getCurrencyCode())) {
                value = value.replaceAll(currencyFormat.getCurrency().getCurrencyCode(), "");
            }
            if (value.contains(currencyFormat.getCurrency().getSymbol())) {
                String regex = currencyFormat.getCurrency().getSymbol();
                // replaceAll takes a regex, where a bare "$" is an end anchor and would remove
                // nothing, so it is escaped first.
                if ("$".equals(regex)) {
                    regex = "\\" + regex;
                }
                value = value.replaceAll(regex, "");
            }

        }

        // A blank value with isShowZero other than "1" becomes zero padded to the scale: length
        // "10,2" gives "0.00", while "10,0" gives "0." and the trailing point is then removed,
        // leaving "0".
        if (((itemValue != null) && (itemValue.trim().length() == 0)) && (!isShowZero.equals("1"))) {
            value = "0";
            if (boItemModel.getLength().indexOf(",") > -1) {
                value = value + ".";
                for (int n = 0; n < Integer.parseInt(
                    boItemModel.getLength().substring(boItemModel.getLength().indexOf(",") + 1)); n++) {
                    value = value + "0";
                }
                if (value.endsWith(".")) {
                    value = value.substring(0, value.length() - 1);
                }
            }
        }

        // isShowZero "1" runs last and overrides everything above: any value that is empty or
        // parses to zero shows as an empty string.
        if (isShowZero.equals("1")) {
            double number = 0.0;
            try {
                if (!UtilString.isEmpty(itemValue)) {
                    number = Double.parseDouble(itemValue);
                }
            } catch (Exception e) {

            }
            if (number == 0.0) {
                value = "";
            }
        }
        return value;
    }

    /**
     * Adds the item's length to the config before passing it to the client-side
     * UIInit.initUIComponentCurrency call, so the client receives the same precision and scale the
     * server formats with.
     */
    @Override
    public String getInitScript(UIContext context, boolean readonly) {
        BOItemModel boItemModel = context.getBoItemModel();
        StringBuilder initScript = new StringBuilder();
        JSONObject configJson = getConfigJson(boItemModel, context);

        configJson.put("length", boItemModel.getLength());
        initScript.append("UIInit.initUIComponentCurrency('" + boItemModel.getName() + "',"
            + Html.encodeForJSON(configJson.toString()) + ")\n");
        return initScript.toString();
    }

    /**
     * Grid cells round the stored value half-up to two places (rounding mode 4) and keep only the
     * integer part of that. They then reattach the stored fraction if there was one: "12" shows as
     * "12", and "3.456" goes to "3.46" and then "3" + ".456".
     */
    @Override
    public String getGridDisplayHtmlValue(UIContext context, boolean readonly, String eventStart, String eventEnd) {
        StringBuilder columnHtml = new StringBuilder();

        String currentData = context.getValue();
        String strValue = currentData;
        String value = "";
        if ((strValue != null) && (strValue.trim().length() > 0)) {
            BigDecimal b = new BigDecimal(strValue);

            value = b.setScale(2, 4).toString();
            if (!strValue.contains(".")) {
                value = value.substring(0, value.indexOf("."));
            } else {
                value = value.substring(0, value.indexOf(".")) + strValue.substring(strValue.indexOf("."));
            }
        }
        String componentSetting = context.getBoItemModel().getComponentSetting();
        // With an empty component setting the cell shows the bare rounded number. Otherwise the
        // value is reformatted through getShowValue and wrapped in a span whose class names the
        // symbol: "￥" gives RMB, "HK" gives hk_RMB, "$" gives dollar, "EUR" gives EUR, "other"
        // gives no class but the configured symbol image as background, and anything else gives
        // NoneSymbol.
        if (!componentSetting.equals("")) {
            JSONObject settingJson = UtilSerialize.parseObject(componentSetting);
            String currencySymbol = settingJson.getString("currencySymbol");
            StringBuilder currencyCss = new StringBuilder();
            String currentcyStr = "RMB";
            String style = "";
            if (currencySymbol.equals("￥")) {
                currentcyStr = "RMB";
            } else if (currencySymbol.equals("HK")) {
                currentcyStr = "hk_RMB";
            } else if (currencySymbol.equals("$")) {
                currentcyStr = "dollar";
            } else if (currencySymbol.equals("EUR")) {
                currentcyStr = "EUR";
            } else if (currencySymbol.equals("other")) {
                currentcyStr = "";
                style = "padding-left: 16px !important;background: transparent url(" + settingJson.getString("symbol")
                    + ") no-repeat left center !important;";
            } else {
                currentcyStr = "NoneSymbol";
            }
            currencyCss.append("<span class='" + currentcyStr + " currency' style=\"" + Html.encodeForHTMLAttribute(style) + "\" >"
                + Html.escape(getShowValue(context.getBoItemModel(), value, true)) + "</span>");
            value = currencyCss.toString();
        }
        columnHtml.append(eventStart);
        columnHtml.append(value);
        columnHtml.append(eventEnd);
        return columnHtml.toString();
    }

    /**
     * The editable input is built only when the item is displayed and not read-only; otherwise a
     * label holding the hidden field, the symbol image and the escaped formatted value is
     * returned.
     */
    @Override
    public String getUI(UIContext context, boolean readonly) {
        boolean isMobile = isMobile(context.getUserContext());

        BOItemModel boItemModel = context.getBoItemModel();
        JSONObject config = getConfigJson(boItemModel, context);
        StringBuilder fieldHtml = new StringBuilder();

        String classStyle = "";
        String style = "";
        String imgUrl = "";
        if (config.getString("currencySymbol").equals("￥")) {
            classStyle = "RMB";
            imgUrl = "<img style='position:relative;top:-2px;left:-6px;' src='../commons/js/jquery/themes/default/ui/images/rmb.png'>";
        } else if (config.getString("currencySymbol").equals("$")) {
            classStyle = "dollar";
            imgUrl = "<img style='position:relative;top:-2px;left:-6px;' src='../commons/js/jquery/themes/default/ui/images/dollar.png'>";
        } else if (config.getString("currencySymbol").equals("HK")) {
            classStyle = "hk_RMB";
            imgUrl = "<img style='position:relative;top:-2px;left:-6px;' src='../commons/js/jquery/themes/default/ui/images/hk.png'>";
        } else if (config.getString("currencySymbol").equals("EUR")) {
            classStyle = "EUR";
            imgUrl = "<img style='position:relative;top:-2px;left:-6px;' src='../commons/js/jquery/themes/default/ui/images/EUR.png'>";
        } else if (config.getString("currencySymbol").equals("other")) {
            style = "padding-left: 16px !important;background: transparent url(" + config.getString("symbol")
                + ") no-repeat left center !important;";
            imgUrl = "<img style='position:relative;top:-2px;left:-6px;width:16px;height:16px' src='"
                + config.getString("symbol") + "'>";
        } else {
            classStyle = "NoneSymbol";
        }
        // An empty value falls back to the item's default, except for defaults containing "@",
        // which are left unused so the field stays empty.
        String value = context.getValue();
        if (value.equals("")) {
            String defaultValue = boItemModel.getDefaultValue();
            if ((!defaultValue.equals("")) && (!defaultValue.contains("@"))) {
                value = defaultValue;
            }
        }
        value = getShowValue(boItemModel, value, true);
        if ((boItemModel.isDisplay()) && (!readonly)) {
            String fieldLength = "";
            int maxLength = 0;
            // maxlength grows with the precision to leave room beyond the digits: precision 12
            // (from "12" or "12,2") gives 12 + 12/6 + 3 = 17. A length of "0" sets no limit.
            if (!boItemModel.getLength().equals("0")) {
                if (boItemModel.getLength().indexOf(",") != -1) {
                    int lengh = Integer
                        .parseInt(boItemModel.getLength().substring(0, boItemModel.getLength().indexOf(",")));
                    lengh = lengh + lengh / 6 + 3;
                    fieldLength = "maxlength=" + lengh;
                    maxLength = lengh;
                } else {
                    int lengh = Integer.parseInt(boItemModel.getLength());
                    lengh = lengh + lengh / 6 + 3;
                    fieldLength = " maxlength=" + lengh;
                    maxLength = lengh;
                }

            }

            String clearClass = "mui-input-clear";
            // The clear-button class is dropped only when isClearAllCurrency is present and false.
            if (config.containsKey("isClearAllCurrency")) {
                boolean isClearAll = config.getBoolean("isClearAllCurrency");
                if (!isClearAll) {
                    clearClass = "";
                }
            }

            String innerClass = getInnerHtml(config, boItemModel, "txt " + classStyle + " currency",
                clearClass + " " + classStyle + " currency", isMobile, readonly);

            // 获取style样式
            String tempStyle = " ";
            // The contents of every style attribute in the inner markup are collected and appended
            // to the input's own style attribute, after the symbol background style.
            if (innerClass.indexOf("style") >= 0) {
                String REGEX = "style=[\"'](.*?)[\"']";
                Pattern p = Pattern.compile(REGEX);
                Matcher matcher = p.matcher(innerClass);
                while (matcher.find()) {
                    tempStyle = tempStyle + matcher.group(1);
                }
            }

            String componentSetting = boItemModel.getComponentSetting();
            if (UtilString.isEmpty(componentSetting)) {
                componentSetting = "{isShowZero:0}";

            }
            String type = "text";
            String tooltip = Html
                .encodeForHTMLAttribute(SDK.getRuleAPI().executeAtScript(boItemModel.getTooltip(), context));
            fieldHtml.append("<input componentId='" + boItemModel.getComponentId() + "' type='" + type + "' "
                + " style=\"" + style + tempStyle + "\" ").append(" id='").append(boItemModel.getName()).append("'  ") // ID
                .append(innerClass).append(" name='").append(boItemModel.getName()).append("' title='")
                .append(tooltip).append("' ");
            fieldHtml.append(fieldLength);
            // On mobile the typed text is also cut to maxLength on the client at every input
            // event.
            if (isMobile && maxLength > 0) {
                fieldHtml.append(" oninput='if(value.length>" + maxLength + ") value=value.slice(0," + maxLength
                    + ")' ");
            }
            fieldHtml.append(" value='" + Html.encodeForHTMLAttribute(value) + "' >");

            StringBuilder isNotNull = new StringBuilder();
            // Nullable fields return the bare input, wrapped in an mui-input-row span on mobile;
            // required fields are wrapped in a span with class required and get no mobile wrapper.
            if (boItemModel.isNullable()) {
                if (isMobile) {
                    return "<span class ='mui-input-row'>" + fieldHtml.toString() + "</span>";
                }
                return fieldHtml.toString();
            } else {
                isNotNull.append("<span class='required'>").append(fieldHtml.toString()).append("</span>");
                return isNotNull.toString();
            }
        } else {
            fieldHtml.append("<label id='Label_" + boItemModel.getName() + "_Readonly'>");
            fieldHtml.append(getHiddenUI(context))
                .append("<span>" + imgUrl + "<span id='" + boItemModel.getName() + "_Readonly'>" + Html.escape(value)
                    + "</span></span>");
            fieldHtml.append("</label>");
            // 返回值
            return fieldHtml.toString();
        }

    }

    /**
     * Builds the client validation call. The business-object name comes from BOCache and is empty
     * when the model is not cached. cellvalue and record are emitted as bare identifiers, so they
     * must exist in the scope where the script runs.
     */
    @Override
    public String getValidateScript(UIContext context, boolean readonly) {
        BOItemModel boItemModel = context.getBoItemModel();
        JSONObject configJson = super.getConfigJson(boItemModel, context);
        String boName = "";
        BOModel model = BOCache.getInstance().getModel(boItemModel.getBoModelId());
        if (model != null) {
            boName = model.getName();
        }
        return "UIValidate.validateUIComponentCurrency('" + boName + "','" + boItemModel.getName() + "','"
            + this.getI18NValue(context, boItemModel.getTitle()) + "',"
            + Html.encodeForJSON(configJson.toString()) + ",cellvalue, record)\n";
    }

}
