/*
 * Loads an org-chart node styling plugin by class name through reflection and lets it restyle one
 * node. There are two overloads: one for company and department models, one for virtual unit and
 * department models. Each call makes a fresh plugin instance. A blank name, a missing class or a
 * failed instantiation leaves the node untouched.
 */
package com.evvalio.bpms.org.orgchart;

import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.org.model.VUnitModel;

import java.util.Hashtable;

public class OrgChartNodeStyleScheme {
    public static void executeSetNode(String className, OrgChartNode node,CompanyModel cModel, DepartmentModel dModel, Hashtable params){
        OrgChartNodeStyleSchemeInterface eventObj = null;
        if (className.trim().length() > 0) { // 若有设置插件类路径，则执行插件
            try {
                // newInstance calls the class's no-argument constructor. The cast throws an
                // uncaught ClassCastException if the class does not implement
                // OrgChartNodeStyleSchemeInterface.
                eventObj = (OrgChartNodeStyleSchemeInterface) Class.forName(className).newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace(System.err);
            } catch (IllegalAccessException e) {
                e.printStackTrace(System.err);
            } catch (ClassNotFoundException e) {
                e.printStackTrace(System.err);
            }

            // eventObj is null here only after one of the three caught exceptions was printed to
            // standard error.
            if (eventObj != null) {
                eventObj.personalizeOrgChartNode(node, cModel, dModel, params);
            }
        }
    }

    /**
     * 执行个性化插件
     * @param className 插件类路径
     * @param node 定制的节点对象
     * @param cModel
     * @param dModel
     * @param params
     */
    public static void executeSetNode(String className, OrgChartNode node,VUnitModel cModel, VDeptModel dModel, Hashtable params){
        OrgChartNodeStyleSchemeInterface eventObj = null;
        if (className.trim().length() > 0) { // 若有设置插件类路径，则执行插件
            try {
                // The loading is the same as in the company overload; only the interface method
                // dispatched below differs.
                eventObj = (OrgChartNodeStyleSchemeInterface) Class.forName(className).newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace(System.err);
            } catch (IllegalAccessException e) {
                e.printStackTrace(System.err);
            } catch (ClassNotFoundException e) {
                e.printStackTrace(System.err);
            }

            if (eventObj != null) {
                eventObj.personalizeOrgChartNode(node, cModel, dModel, params);
            }
        }
    }
}
