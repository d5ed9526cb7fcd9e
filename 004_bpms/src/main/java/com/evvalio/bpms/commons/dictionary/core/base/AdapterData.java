/*
 * Wraps a data source whose concrete class is chosen at runtime: dataAdapter holds the class name
 * and properties holds bean values for it. The first call that needs the delegate loads that class
 * reflectively, fills it from properties, gives it this object's dictionary model and caches it in
 * dataAbs. The name and query methods then forward to it. Set dataAdapter and properties before
 * that first call, because once dataAbs exists neither is read again.
 */
package com.evvalio.bpms.commons.dictionary.core.base;

import com.evvalio.bpms.cc.util.BeanUtil;
import com.evvalio.bpms.commons.dictionary.core.AbstractDictionaryObject;
import com.evvalio.bpms.commons.dictionary.core.datasource.local.AWSDBData;
import com.evvalio.exception.AWSClassLoaderException;
import com.evvalio.exception.AWSDataAccessException;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * @Description 适配器数据对象
 */
public class AdapterData extends DataAbs {

	/**
	 * 适配器数据对象
	 */
	public DataAbs getDataAbs() {
		// Builds the delegate on first use. If building fails, the exception is only printed, so
		// callers can get null back.
		if (dataAbs == null) {
			try {
				initBean();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return dataAbs;
	}

	/**
	 * Injecting a delegate here skips reflective loading, since initBean only acts while dataAbs
	 * is null.
	 */
	public void setDataAbs(DataAbs dataAbs) {
		this.dataAbs = dataAbs;
	}

	private String dataAdapter;
    private Map properties = new HashMap();
    private DataAbs dataAbs;

	public String getDataAdapter() {
		return dataAdapter;
	}

	public void setDataAdapter(String dataAdapter) {
		this.dataAdapter = dataAdapter;
	}

	public Map getProperties() {
		return properties;
	}

	public void setProperties(Map properties) {
		this.properties = properties;
	}

	/**
	 * Expects dataAdapter to be non-null, because startsWith is called on it. Each failure while
	 * loading is rethrown as AWSClassLoaderException with the class name in its message.
	 */
	private void initBean() throws AWSDataAccessException{
		if(dataAbs == null){
			// Map adapter class names from the security dictionary package onto the current package
			if(dataAdapter.startsWith("com.evvalio.bpms.commons.security.dictionary.datasource")){
				String cn = AWSDBData.class.getName();
				String seg = ".dictionary.";
				if(dataAdapter.indexOf(seg) != -1){
					// Keeps the part from ".dictionary." onward under this package's prefix, e.g.
					// com.evvalio.bpms.commons.security.dictionary.datasource.X becomes
					// com.evvalio.bpms.commons.dictionary.datasource.X. The field is
					// overwritten, so later reads see the new name.
					dataAdapter = cn.substring(0,cn.indexOf(seg)) + dataAdapter.substring(dataAdapter.indexOf(seg));
				}
			}
			Object bean = null;
			try {
				// The named class needs an accessible no-argument constructor.
				bean = Class.forName(dataAdapter).newInstance();
				BeanUtil.populateBean(bean, properties);
				// A class that is not a DataAbs fails this cast and ends in the generic Exception
				// handler.
				dataAbs = (DataAbs)bean;
				
				// The delegate shares this wrapper's dictionary model.
				dataAbs.setDictModel(getDictModel());
			} catch(InstantiationException e){
				throw new AWSClassLoaderException(dataAdapter+"发生实例化异常");
			} 
			catch(IllegalAccessException e){
				throw new AWSClassLoaderException(dataAdapter+"发生安全访问异常");
			}
			catch(ClassNotFoundException e){
				throw new AWSClassLoaderException(dataAdapter+"发生找不到类异常");
			}   
			catch(InvocationTargetException e){
				throw new AWSClassLoaderException(dataAdapter+"发生构造异常");
			}    
			catch(NoSuchMethodException e){
				throw new AWSClassLoaderException(dataAdapter+"发生找不到方法异常");
			}  
			catch(Exception e){
				throw new AWSClassLoaderException(dataAdapter+"发生异常["+e.toString()+"]");
			}  
			
		}
	}
	
	@Override
	public String getName(){
		// Any failure to build the delegate gives a fixed placeholder name instead of an
		// exception.
		try {
			initBean();
			return dataAbs.getName();
		} catch (Exception e) {
			e.printStackTrace();
			return "[未知]";
		} 
	}

	@Override
	public DataResult querySourceField() throws AWSDataAccessException {
		initBean();
		return dataAbs.querySourceField();
	}

	@Override
	public DataResult queryData(AbstractDictionaryObject dictionaryObject, String dbFilter, int start, int rowCount,
			boolean isFuzzySearch) throws AWSDataAccessException {
		initBean();
		return dataAbs.queryChoice(dictionaryObject,dbFilter,start,rowCount,isFuzzySearch);
	}

	@Override
	public DataResult queryChoice(AbstractDictionaryObject dictionaryObject, String dbFilter, int start, int rowCount,
			boolean isFuzzySearch) throws AWSDataAccessException {
		initBean();
		return dataAbs.queryChoice(dictionaryObject,dbFilter,start,rowCount,isFuzzySearch);
	}
}
