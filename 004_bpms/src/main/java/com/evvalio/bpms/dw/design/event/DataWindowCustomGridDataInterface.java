package com.evvalio.bpms.dw.design.event;

import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * Called for each cell while rows are drawn; currentRow and currentCol locate it, and the returned
 * JSON sets its text and style.
 */
public interface DataWindowCustomGridDataInterface {
	/**
	 * 向指定单元格写入数据
	 * @param uc 用户环境
	 * @param dataview 在绘制Grid数据行时，属性columns、source为空，其它属性生效
	 * @param rowCount Grid导出数据行数
	 * @param json Grid单行数据，格式为{"mobile":"33333333","name":"jvm的变化"}
	 * @param map 固定键值为：currentRow,该值为当前正在绘制行数,currentCol,该值为当前正在绘制列数
	 * @return 返回键值对JSON结构当前写入Grid单元格的内容，格式 {key:"",text:"",color:"",align:"",fontWeight:"",bgColor:""}
	 */
	public JSONObject excute(UserContext uc,DataView dataview,int rowCount,JSONObject json,Map<String,Object> map);
}
