/*
 * Default form theme that renders form HTML skeletons through device-specific renderers. Both
 * content methods take the ids of the form and data item models, using empty strings when a model
 * is null (as for a new, unsaved form). They then build a PC or mobile renderer for those ids
 * through the factory method and pass the models on to its getContent.
 */
package com.evvalio.bpms.form.design.theme;

import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.design.theme.device.mobile.impl.MobileFormThemeImpl;
import com.evvalio.bpms.form.design.theme.device.pc.impl.PcFormThemeImpl;

import java.util.Map;

public class AWSFormDefaultTheme implements FormTheme
{

	@Override
	public String getContent(String targetAppId, FormModel formModel,
			FormItemModel formItemModel, Map<String, String> extParams)
	{
		// Only the PC path reads layoutType from extParams; a missing key yields null.
		String layoutType = extParams.get("layoutType");
		String fromId = "";
		String formItemId = "";
		if (formModel != null)
		{
			fromId = formModel.getId();
		}
		if (formItemModel != null)
		{
			formItemId = formItemModel.getId();
		}
		PcFormThemeImpl pc = (PcFormThemeImpl) getFormThemeInstance("pc",
				fromId, formItemId);
		return pc.getContent(targetAppId, formModel, formItemModel, layoutType);
	}

	@Override
	public String getMobileContent(String targetAppId, FormModel formModel,
			FormItemModel formItemModel, Map<String, String> extParams)
	{
		String fromId = "";
		String formItemId = "";
		if (formModel != null)
		{
			fromId = formModel.getId();
		}
		if (formItemModel != null)
		{
			formItemId = formItemModel.getId();
		}
		MobileFormThemeImpl mobile = (MobileFormThemeImpl) getFormThemeInstance(
				"mobile", fromId, formItemId);
		return mobile.getContent(targetAppId, formModel, formItemModel);
	}

	/**
	 * Any client type other than "mobile" gets the PC renderer, and each renderer is tied to its
	 * own template file name.
	 */
	public FormThemeBase getFormThemeInstance(String clientType, String fromId,
			String formItemId)
	{
		FormThemeBase instance = null;
		if (clientType.equals("mobile"))
		{
			instance = new MobileFormThemeImpl("console.m.form.theme.mobile.htm", fromId, formItemId);
		} else
		{
			instance = new PcFormThemeImpl("console.m.form.theme.htm", fromId, formItemId);
		}
		return instance;
	}

}
