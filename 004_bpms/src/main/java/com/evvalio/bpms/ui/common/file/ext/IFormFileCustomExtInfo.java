package com.evvalio.bpms.ui.common.file.ext;

import com.evvalio.bpms.ui.base.UIContext;

/**
 * 自定义附件组件扩展信息
 *
 */
public interface IFormFileCustomExtInfo {
	/**
	 * 扩展信息
	 * @return String
	 */
	public String getExtInfo(UIContext UIContext);
}
