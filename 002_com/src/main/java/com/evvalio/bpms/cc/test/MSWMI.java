/*
 * Queries Windows WMI over DCOM for the System Idle Process and returns its text. The caller
 * supplies an already created locator COM object. performOp narrows it to IDispatch and calls
 * ConnectServer for the local ROOT\CIMV2 namespace. It then runs a WQL query on the returned
 * services object and walks the resulting object set with its enumerator, collecting each item's
 * text.
 */
package com.evvalio.bpms.cc.test;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.JIObjectFactory;
import org.jinterop.dcom.impls.automation.IJIDispatch;
import org.jinterop.dcom.impls.automation.IJIEnumVariant;

/**
 * Reads the "System Idle Process" entry of Windows WMI through a WbemScripting.SWbemLocator COM
 * object (a COM connection of the connection center).
 */
public class MSWMI {

	private IJIComObject locator;

	public MSWMI(IJIComObject locator) {
		this.locator = locator;
	}

	/**
	 * Each COM object must be narrowed to IDispatch before callMethodA or get can be used on it.
	 */
	private static IJIDispatch dispatch(IJIComObject o) throws JIException {
		return (IJIDispatch) JIObjectFactory.narrowObject(o.queryInterface(IJIDispatch.IID));
	}

	/**
	 * The WMI text of each matching process.
	 */
	public String performOp() throws JIException {
		IJIDispatch wbem = dispatch(locator);
		// The eight arguments follow SWbemLocator.ConnectServer order: the unused ones are
		// OPTIONAL_PARAM and the security flags are 0. The first returned variant holds the
		// services object.
		JIVariant[] services = wbem.callMethodA("ConnectServer", new Object[] { new JIString("localhost"), new JIString("ROOT\\CIMV2"),
				JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(),
				Integer.valueOf(0), JIVariant.OPTIONAL_PARAM() });
		IJIDispatch wbemServices = dispatch(services[0].getObjectAsComObject());
		JIVariant[] query = wbemServices.callMethodA("ExecQuery", new Object[] {
				new JIString("select * from Win32_Process where Name = 'System Idle Process'"), JIVariant.OPTIONAL_PARAM(),
				JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM() });
		IJIDispatch objectSet = dispatch(query[0].getObjectAsComObject());
		IJIEnumVariant items = (IJIEnumVariant) JIObjectFactory
				.narrowObject(objectSet.get("_NewEnum").getObjectAsComObject().queryInterface(IJIEnumVariant.IID));
		// Count bounds the loop, so the enumerator is asked for exactly as many items as the set
		// reports; an empty set gives "".
		int count = objectSet.get("Count").getObjectAsInt();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			Object[] next = items.next(1);
			// next(1) returns an array whose first element wraps a JIArray of variants; the first
			// variant of that array is the item.
			JIVariant item = ((JIVariant[]) ((JIArray) next[0]).getArrayInstance())[0];
			IJIDispatch process = dispatch(item.getObjectAsComObject());
			// GetObjectText_ renders the object as MOF text, and each item's text is followed by
			// <br/> in the result.
			JIVariant text = process.callMethodA("GetObjectText_", new Object[] { Integer.valueOf(1) })[0];
			sb.append(text.getObjectAsString().getString()).append("<br/>");
		}
		return sb.toString();
	}
}
