/*
 * Contract for plugins that restyle an org-chart node in place: one method takes company and
 * department models, the other virtual unit and department models.
 */
package com.evvalio.bpms.org.orgchart;

import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.org.model.VUnitModel;

import java.util.Hashtable;

public interface OrgChartNodeStyleSchemeInterface {
    void personalizeOrgChartNode(OrgChartNode node,CompanyModel cModel, DepartmentModel dModel, Hashtable params);
    void personalizeOrgChartNode(OrgChartNode node,VUnitModel cModel, VDeptModel dModel, Hashtable params);
}
