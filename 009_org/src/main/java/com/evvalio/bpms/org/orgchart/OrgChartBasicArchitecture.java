/*
 * Builds an org-chart tree of OrgChartNode objects from the company, department and virtual-unit
 * caches, sizes each subtree in pixels, and renders it as nested div HTML. getDataViewHtml first
 * calls getDataViewObject. That method makes the root, then lets setDepartmentListDataViewObject
 * add children depth first while updateNodeOutBlockWidth pushes widths up to the root. Rendering
 * is a mutual recursion between getDepartmentListDataViewHtml and getSubDepartmentListDataViewHtml
 * that reads those children tables and widths. Block sizes, the class name and params are shared
 * by both phases.
 */
package com.evvalio.bpms.org.orgchart;

import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.VCompanyCache;
import com.evvalio.bpms.org.cache.VDeptCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.org.model.VUnitModel;
import com.evvalio.bpms.org.model.impl.CompanyModelImpl;
import com.evvalio.bpms.org.model.impl.DepartmentModelImpl;
import com.evvalio.bpms.server.UserContext;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class OrgChartBasicArchitecture {

	public static final String ROOTNODETYPE_Company = "company";

	public static final String ROOTNODETYPE_Department = "department";
	public static final String ROOTNODETYPE_VC = "vc";
	public static final String ROOTNODETYPE_VD = "vd";
	/**
	 * Pixel size of a block and the gap between sibling blocks; every computed width derives from
	 * these.
	 */
	private int blockWidth = 80;
	private int blockHeight = 60;
	private int blockMargin = 10;
	/**
	 * Passed to OrgChartNodeStyleScheme.executeSetNode for each node; a "className" entry in
	 * params overrides it.
	 */
	private String className = "com.evvalio.bpms.org.orgchart.OrgChartNormal";
	private UserContext me = null;
	private Hashtable params = null;
	public static String[] scale = new String[] { "50%:50|25|5|5", "60%:60|30|6|6", "70%:70|35|7|7",
			"80%:80|40|8|8", "90%:90|45|9|9", "100%:100|50|10|10", "150%:150|75|15|15", "200%:200|100|20|20",
			"250%:250|125|25|25", "300%:300|150|30|30" };

	public OrgChartBasicArchitecture(UserContext uc, int blockWidth, int blockHeight, int blockMargin, Hashtable params) {
		this.me = uc;
		this.blockWidth = blockWidth;
		this.blockHeight = blockHeight;
		this.blockMargin = blockMargin;
		this.params = params;
		if (params != null && params.containsKey("className")) {
			this.className = params.get("className").toString();
		}
	}

	/**
	 * Keeps the default sizes of 80, 60 and 10; params must be non-null here because containsKey
	 * is called on it directly.
	 */
	public OrgChartBasicArchitecture(UserContext uc, Hashtable params) {
		this.me = uc;
		this.params = params;
		if (params.containsKey("className")) {
			this.className = params.get("className").toString();
		}
	}

	/**
	 * Width of a row of n leaf blocks plus n-1 gaps: 3 leaves at 80 px with a 10 px margin give
	 * 3*80+2*10 = 260. A zero or negative count gives 0.
	 */
	private int getOutBlockMainWidth(int nodeCount) {
		int width = this.blockWidth;
		if (nodeCount < 0 || nodeCount == 0) {
			return 0;
		}
		if (nodeCount == 1) {
			return width;
		}

		width = nodeCount * this.blockWidth + (nodeCount - 1) * this.blockMargin;

		return width;
	}

	/**
	 * The outer div is as wide as the root's outBlockWidth and carries the f_move/f_down mouse
	 * handlers; the root block precedes its children.
	 */
	public String getDataViewHtml(String rootNodeType, String id, UserContext uc) {
		OrgChartNode rootNode = getDataViewObject(rootNodeType, id, uc);

		StringBuilder dv = new StringBuilder();
		dv.append("<div style='width:");
		dv.append(rootNode.getOutBlockWidth());
		dv.append("px;cursor:move;' onmousemove='f_move(this)' onmousedown='f_down(this)'>\n");
		StringBuilder sbMain = new StringBuilder();
		sbMain.append(rootNode.getNodeHtmlOfMain());

		Hashtable childrenList = rootNode.getNodeChildrenList();

		dv.append(sbMain.toString());
		dv.append(getDepartmentListDataViewHtml(rootNode, childrenList));

		dv.append("</div>\n");
		return dv.toString();
	}

	/**
	 * Emits a connector and a main_line div holding every child in table order, or nothing when
	 * there are none. Non-leaf children go through getSubDepartmentListDataViewHtml, which calls
	 * back here for their own children.
	 */
	private String getDepartmentListDataViewHtml(OrgChartNode mainNode, Hashtable childrenList) {
		StringBuilder sbMain = new StringBuilder();
		if ((childrenList != null) && (childrenList.size() > 0)) {
			sbMain.append(mainNode.getVLine(mainNode.getLeafNodeCount()));
			sbMain.append(mainNode.getMainLineHead());
			for (int i = 0; i < childrenList.size(); i++) {
				int nodePosition;

				// Keys are Integer 0..n-1 in insertion order, so the boxed index reads siblings
				// left to right.
				OrgChartNode node = (OrgChartNode) childrenList.get(i);

				// position among siblings: 1 single, -1 left, 2 right, 0 normal
				int lastIndex = childrenList.size() - 1;
				// With three children, index 0 is Left, 1 is Normal and 2 is Right.
				if ((i == 0) && (i == lastIndex)) {
					nodePosition = OrgChartNode.NODE_Single;
				} else if (i == 0) {
					nodePosition = OrgChartNode.NODE_Left;
				} else {
					if (i == lastIndex) {
						nodePosition = OrgChartNode.NODE_Right;
					} else {
						nodePosition = OrgChartNode.NODE_Normal;
					}
				}

				if (!node.isLeafNode()) {
					sbMain.append(getSubDepartmentListDataViewHtml(node, node.getNodeChildrenList(), nodePosition));
				} else {
					sbMain.append(node.getNodeHtml(nodePosition));
				}

			}
			sbMain.append(mainNode.getMainLineEnd());
		}

		return sbMain.toString();
	}

	/**
	 * Wraps a non-leaf child and its subtree in a left-floated div as wide as the child's
	 * outBlockWidth, so sibling subtrees sit side by side.
	 */
	private String getSubDepartmentListDataViewHtml(OrgChartNode node, Hashtable childrenList, int nodePosition) {
		StringBuilder html = new StringBuilder();
		StringBuilder sbMain = new StringBuilder();

		sbMain.append("<div style='");
		// Puts a gap on the left of every sibling except the first or only one, matching the
		// margin counted in updateNodeOutBlockWidth.
		if ((OrgChartNode.NODE_Left != nodePosition) && (OrgChartNode.NODE_Single != nodePosition)) {
			sbMain.append("margin-left:" + this.blockMargin + "px;");
		}
		sbMain.append("width:");
		sbMain.append(node.getOutBlockWidth());
		sbMain.append("px;float:left;'>\n");
		sbMain.append(node.getVLine(nodePosition, node.getLeafNodeCount()));
		sbMain.append(node.getNodeHtmlOfMain());

		html.append(sbMain.toString());
		html.append(getDepartmentListDataViewHtml(node, childrenList));

		html.append("</div>\n");
		return html.toString();
	}

	/**
	 * "company" and "department" match case-sensitively, while "vc" and "vd" ignore case. The type
	 * must be one of these and id must exist in its cache, since rootNode is used without a null
	 * check after the branches.
	 */
	private OrgChartNode getDataViewObject(String rootNodeType, String id, UserContext uc) {

		CompanyModelImpl cRootModel = new CompanyModelImpl();
		DepartmentModel dRootModel = new DepartmentModelImpl();
		OrgChartNode rootNode = null;
		VUnitModel vcRootModel = null;
		VDeptModel vdRootModel = null;
		List departmentList = new ArrayList();
		if (rootNodeType.equals("company")) {
			cRootModel = (CompanyModelImpl) CompanyCache.getModel(id);
			if (cRootModel != null) {
				rootNode = new OrgChartNode(cRootModel, this.blockWidth, this.blockHeight);
				// Only this branch filters the first layer by checkSeeForDepartment for uc; the
				// other branches pass their cache lists on as they are.
				List<DepartmentModel> departments = DepartmentCache.getDepartmentListOfLayer(1, cRootModel.getId());

				for (int i = 0; i < departments.size(); i++) {
					DepartmentModel model = departments.get(Integer.valueOf(i));
					if (GradeSecurityUtil.checkSeeForDepartment(uc.getUID(), model.getId())) {
						departmentList.add(model);
					}
				}
			}
		} else if (rootNodeType.equals("department")) {
			dRootModel = DepartmentCache.getModel(id);
			if (dRootModel != null) {
				rootNode = new OrgChartNode(dRootModel, this.blockWidth, this.blockHeight);
				departmentList = DepartmentCache.getSubDepartments(id);
			}

		} else if (rootNodeType.equalsIgnoreCase("vc")) {
			vcRootModel = VCompanyCache.getModel(id);
			if (vcRootModel != null) {
				rootNode = new OrgChartNode(vcRootModel, this.blockWidth, this.blockHeight);
				departmentList = VDeptCache.getDepartmentListOfLayer(1, vcRootModel.getId());
			}
		} else if (rootNodeType.equalsIgnoreCase("vd")) {
			vdRootModel = VDeptCache.getModel(id);
			if (vdRootModel != null) {
				rootNode = new OrgChartNode(vdRootModel, this.blockWidth, this.blockHeight);
				departmentList = VDeptCache.getSubDepartmentList(id);
			}
		}

		// The root is layer 1 and is marked non-leaf even without children, so it takes the
		// non-leaf sizing and rendering paths.
		int layer = 1;
		rootNode.setRootNode(true);
		rootNode.setLeafNode(false);
		rootNode.setParentNode(null);
		rootNode.setLayer(layer);

		// Virtual roots pass their virtual models to the style scheme, and the others pass the
		// company and department pair. The unused virtual model is null, and the unused real one
		// is a freshly constructed empty model.
		if (rootNodeType.toUpperCase().startsWith("V")) {
			OrgChartNodeStyleScheme.executeSetNode(this.className, rootNode, vcRootModel, vdRootModel, this.params);
		} else {
			OrgChartNodeStyleScheme.executeSetNode(this.className, rootNode, cRootModel, dRootModel, this.params);
		}

		setDepartmentListDataViewObject(departmentList, rootNode, layer);

		return rootNode;
	}

	/**
	 * Adds a child node for each DepartmentModel or VDeptModel item, skipping other types, and
	 * recurses into children that have sub-departments. leafNodeCount counts direct leaf children
	 * only. A null or empty list leaves the node's children table as it was.
	 */
	private void setDepartmentListDataViewObject(List departmentList, OrgChartNode node, int layer) {
		boolean isMaster = false;
		Hashtable childrenList = new Hashtable();
		if ((departmentList != null) && (departmentList.size() > 0)) {
			for (int i = 0; i < departmentList.size(); i++) {
				Object item = departmentList.get(Integer.valueOf(i));
				if ((item instanceof DepartmentModel)) {
					DepartmentModel model = (DepartmentModel) item;
					if ((!GradeSecurityUtil.isSuperMaster(this.me.getUID()))
							&& (!GradeSecurityUtil.isSystemMaster(this.me.getUID()))) {
						isMaster = GradeSecurityUtil.hasPermissionOfDepartment(this.me.getUID(), model.getId(),
								true);
					} else {
						isMaster = true;
					}
					boolean isHasSubDept = DepartmentCache.isExistSubModel(model.getId());

					OrgChartNode childNode = new OrgChartNode(model, this.blockWidth, this.blockHeight);

					childNode.setRootNode(false);
					childNode.setLeafNode(!isHasSubDept);
					childNode.setParentNode(node);
					childNode.setLayer(layer + 1);

					OrgChartNodeStyleScheme.executeSetNode(this.className, childNode, null, model, this.params);

					if (isHasSubDept) {
						List subDepartmentList = DepartmentCache.getSubDepartments(model.getId());
						// The subtree is built before childNode joins this node's table, so width
						// updates fired inside the recursion miss it; the call after the put
						// recomputes the chain.
						setDepartmentListDataViewObject(subDepartmentList, childNode, layer + 1);
					} else {
						node.setLeafNodeCountAddOne();
					}
					// Using the current size as the key yields 0, 1, 2..., which the renderers and
					// width code read back by index.
					childrenList.put(Integer.valueOf(childrenList.size()), childNode);
					node.setNodeChildrenList(childrenList);
					updateNodeOutBlockWidth(childNode);
				} else if ((item instanceof VDeptModel)) {
					VDeptModel model = (VDeptModel) item;
					if ((!GradeSecurityUtil.isSuperMaster(this.me.getUID()))
							&& (!GradeSecurityUtil.isSystemMaster(this.me.getUID()))) {
						isMaster = GradeSecurityUtil.hasPermissionOfDepartment(this.me.getUID(), model.getId(),
								true);
					} else {
						isMaster = true;
					}
					// Same steps as the DepartmentModel branch, with the virtual-department cache
					// supplying sub-departments.
					boolean isHasSubDept = VDeptCache.isExistSubModel(model.getId());
					OrgChartNode childNode = new OrgChartNode(model, this.blockWidth, this.blockHeight);

					childNode.setRootNode(false);
					childNode.setLeafNode(!isHasSubDept);
					childNode.setParentNode(node);
					childNode.setLayer(layer + 1);

					OrgChartNodeStyleScheme.executeSetNode(this.className, childNode, null, model, this.params);

					if (isHasSubDept) {
						List<VDeptModel> subDepartmentList = VDeptCache.getSubDepartmentList(model.getId());
						setDepartmentListDataViewObject(subDepartmentList, childNode, layer + 1);
					} else {
						node.setLeafNodeCountAddOne();
					}
					childrenList.put(Integer.valueOf(childrenList.size()), childNode);
					node.setNodeChildrenList(childrenList);
					updateNodeOutBlockWidth(childNode);
				}
			}
		}
	}

	/**
	 * Sets the node's outBlockWidth and recomputes each ancestor up to the root. A non-leaf gets
	 * its leaf row plus every non-leaf child's width, each preceded by a margin except at index 0
	 * when there are no leaves. For example, with 80 px blocks and a 10 px margin, two leaves and
	 * one non-leaf child of width 170 give 170 + 10 + 170 = 350.
	 */
	private void updateNodeOutBlockWidth(OrgChartNode node) {
		int leafNodeWidth = 0;
		Hashtable childrenList = null;
		int outBlockWidth = 0;
		int width = 0;
		if (node.getParentNode() != null) {
			// An empty children table, as on a fresh leaf, means the node is one block wide.
			if (node.getNodeChildrenList().size() == 0) {
				node.setOutBlockWidth(this.blockWidth);
			}

			OrgChartNode parentNode = node.getParentNode();
			if (node.isLeafNode()) {
				// A leaf's width is fixed, so only its ancestors need recomputing.
				updateNodeOutBlockWidth(parentNode);
			} else {
				int leafNodeCount = node.getLeafNodeCount();

				leafNodeWidth = getOutBlockMainWidth(leafNodeCount);

				childrenList = node.getNodeChildrenList();
				outBlockWidth = 0;
				if ((childrenList != null) && (childrenList.size() > 0)) {
					for (int i = 0; i < childrenList.size(); i++) {
						OrgChartNode tmpNode = (OrgChartNode) childrenList.get(i);

						if (!tmpNode.isLeafNode()) {
							outBlockWidth += (leafNodeCount == 0 && i == 0 ? 0 : this.blockMargin)
									+ tmpNode.getOutBlockWidth();
						}
					}
				}
				width = leafNodeWidth + outBlockWidth;
				node.setOutBlockWidth(width);
			}

			updateNodeOutBlockWidth(parentNode);
		} else {
			// The root has no parent, so it is computed the same way and the upward walk stops
			// here.
			width = 0;

			int leafNodeCount = node.getLeafNodeCount();

			leafNodeWidth = getOutBlockMainWidth(leafNodeCount);

			childrenList = node.getNodeChildrenList();
			outBlockWidth = 0;
			if ((childrenList != null) && (childrenList.size() > 0)) {
				for (int i = 0; i < childrenList.size(); i++) {
					OrgChartNode tmpNode = (OrgChartNode) childrenList.get(i);

					if (!tmpNode.isLeafNode()) {
						outBlockWidth += (leafNodeCount == 0 && i == 0 ? 0 : this.blockMargin)
								+ tmpNode.getOutBlockWidth();
					}
				}
			}
			width = leafNodeWidth + outBlockWidth;
			node.setOutBlockWidth(width);
		}
	}

}
