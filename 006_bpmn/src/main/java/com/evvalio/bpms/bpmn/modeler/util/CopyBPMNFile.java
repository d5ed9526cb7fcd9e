/*
 * Clones a stored BPMN process definition under a new process id, optionally into another app, and
 * registers the clone with the engine cache. The source file is copied into the target app's
 * repository directory. The copy is parsed with XMLBeans, and each id-bearing element is given a
 * fresh id while every reference to the old id is rewritten: diagram shapes and edges, lane node
 * lists, sequence-flow ends, node incoming/outgoing lists, gateway defaults and extension
 * attributes. The private helpers all look up references by the old id across the shared
 * TDefinitions tree and collect locked diagram elements into one JSON array. After saving, a
 * background thread draws a thumbnail and the new model is placed in ProcessDefCache.
 */
package com.evvalio.bpms.bpmn.modeler.util;

import cn.com.evvalio.bpmn.TComment;
import cn.com.evvalio.bpmn.TConditionItem;
import cn.com.evvalio.bpmn.TElementSchema;
import cn.com.evvalio.bpmn.TExtendProcess;
import cn.com.evvalio.bpmn.TExtendTaskMonitoring;
import cn.com.evvalio.bpmn.TExtendUserTask;
import cn.com.evvalio.bpmn.TLinkerExtension;
import cn.com.evvalio.bpmn.TNodeExtension;
import cn.com.evvalio.bpmn.TNotifyPolicy;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.dao.ProcessDef;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIO;
import com.evvalio.bpms.bpmn.modeler.io.helper.BPMNFile;
import com.evvalio.bpms.bpmn.modeler.io.in.BpmnToJson;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.util.draw.ChartGraphicsThread;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.exception.BPMNDefException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.omg.spec.bpmn.x20100524.di.BPMNDiagram;
import org.omg.spec.bpmn.x20100524.di.BPMNEdge;
import org.omg.spec.bpmn.x20100524.di.BPMNPlane;
import org.omg.spec.bpmn.x20100524.di.BPMNShape;
import org.omg.spec.bpmn.x20100524.model.DefinitionsDocument;
import org.omg.spec.bpmn.x20100524.model.TActivity;
import org.omg.spec.bpmn.x20100524.model.TArtifact;
import org.omg.spec.bpmn.x20100524.model.TBoundaryEvent;
import org.omg.spec.bpmn.x20100524.model.TCategory;
import org.omg.spec.bpmn.x20100524.model.TCategoryValue;
import org.omg.spec.bpmn.x20100524.model.TCollaboration;
import org.omg.spec.bpmn.x20100524.model.TCompensateEventDefinition;
import org.omg.spec.bpmn.x20100524.model.TComplexGateway;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TEndEvent;
import org.omg.spec.bpmn.x20100524.model.TEventDefinition;
import org.omg.spec.bpmn.x20100524.model.TExclusiveGateway;
import org.omg.spec.bpmn.x20100524.model.TExtensionElements;
import org.omg.spec.bpmn.x20100524.model.TFlowElement;
import org.omg.spec.bpmn.x20100524.model.TFlowNode;
import org.omg.spec.bpmn.x20100524.model.TGateway;
import org.omg.spec.bpmn.x20100524.model.TGroup;
import org.omg.spec.bpmn.x20100524.model.THumanPerformer;
import org.omg.spec.bpmn.x20100524.model.TInclusiveGateway;
import org.omg.spec.bpmn.x20100524.model.TIntermediateCatchEvent;
import org.omg.spec.bpmn.x20100524.model.TIntermediateThrowEvent;
import org.omg.spec.bpmn.x20100524.model.TLane;
import org.omg.spec.bpmn.x20100524.model.TLaneSet;
import org.omg.spec.bpmn.x20100524.model.TMessage;
import org.omg.spec.bpmn.x20100524.model.TMessageEventDefinition;
import org.omg.spec.bpmn.x20100524.model.TParticipant;
import org.omg.spec.bpmn.x20100524.model.TPotentialOwner;
import org.omg.spec.bpmn.x20100524.model.TProcess;
import org.omg.spec.bpmn.x20100524.model.TRootElement;
import org.omg.spec.bpmn.x20100524.model.TSequenceFlow;
import org.omg.spec.bpmn.x20100524.model.TSignal;
import org.omg.spec.bpmn.x20100524.model.TSignalEventDefinition;
import org.omg.spec.bpmn.x20100524.model.TStartEvent;
import org.omg.spec.bpmn.x20100524.model.TTextAnnotation;
import org.omg.spec.bpmn.x20100524.model.TUserTask;
import org.omg.spec.dd.x20100524.di.DiagramElement;

/**
 * Stateless; every call works only on its own parsed document and local variables, so one instance
 * can serve several copies.
 */
public class CopyBPMNFile {
	/**
	 * Returns the new process id. params may carry appId, processDefId, isClosed, the
	 * extendProcess fields handled in the key loop, and processGroupName/processGroupId; a missing
	 * key keeps the copied or default value. Any failure before the file is saved and drawn
	 * deletes the target directory and is rethrown wrapped in AWSException.
	 */
	public String copyBpmnFile(String processDefId,Map<String,String> params)throws AWSException{
				// These five values are declared outside the try block so that the cleanup in the
				// catch and the cache registration after it can still use them.
				String tplAppId="";
				String newProcessDefId=null;
				String newAppId=""; 
				String targetDir="";
				String targetFilePath="";
				try{
					// The source definition must already be in the cache; its app id decides where
					// the source file is read from.
					ProcessDefinition oldProcessDefinition = ProcessDefCache.getInstance().getModel(processDefId);
					if(oldProcessDefinition==null){
						throw new AWSObjectNotFindException("流程定义未发现，processDefId："+processDefId);
					}
					tplAppId = oldProcessDefinition.getAppId();
					// A non-empty appId in params makes the copy land in that app; an absent or
					// empty value copies within the source app.
					if(params.containsKey("appId")){
						newAppId = params.get("appId").toString();
					}
					if(UtilString.isEmpty(newAppId)){
						newAppId = tplAppId;
					}
					// The source file sits at <dir>/<processDefId>.bpmn; an empty directory path
					// means the app or process id does not resolve, so copying stops before any
					// file is written.
					String sourceFileDirPath = BPMNFileUtil.getBPMNFileRealpath(tplAppId, processDefId);
					if(UtilString.isEmpty(sourceFileDirPath)){
						throw new AWSObjectNotFindException("应用ID或流程ID错误");
					}
					String sourceFilePath =  sourceFileDirPath + File.separator + processDefId + ".bpmn";
					File sourceFile = new File(sourceFilePath);
					if(!sourceFile.exists()){
						throw new BPMNDefException("ERROR0020");
					}
					// A caller-supplied processDefId is used as given; otherwise a fresh object id
					// names the copy.
					if(params.get("processDefId")!=null){
						newProcessDefId = params.get("processDefId");
					}else{
						newProcessDefId = UUIDGener.getObjectId();
					}
					
					AppContext app = SDK.getAppAPI().getAppContext(newAppId);
					// Builds the copy path from the target app path, for example app path P and
					// new id N give P + "repository/process/N/N.bpmn".
					targetDir = app.getPath() + "repository/process" + File.separator + newProcessDefId;
					targetFilePath = targetDir + File.separator + newProcessDefId + ".bpmn";

					File targetFile = new File(targetFilePath);
					// The raw file is copied first and then edited in place, so every later step
					// reads and writes the copy and never the source.
					UtilFile.copyFile(sourceFile, targetFile);
					
					// Line numbers are recorded while loading, including at element ends, and the
					// file is read as UTF-8.
					XmlOptions parseOptions = new XmlOptions();
					parseOptions.setLoadLineNumbers();
					parseOptions.setLoadLineNumbers("LOAD_LINE_NUMBERS_END_ELEMENT");
					parseOptions.setCharacterEncoding("UTF-8");
					
					// Shared accumulator passed to updateBPMNShapeID and updateBPMNEdge; each
					// locked element they meet adds {bpmnName, old, new}, and the whole array is
					// stored on the process once renaming ends.
					JSONArray lockedInfo = new JSONArray();
					DefinitionsDocument definitionsDocument = DefinitionsDocument.Factory.parse(targetFile, parseOptions);
					// Validated once before editing and again before saving, so an invalid source
					// is rejected before any id is touched.
					BPMNFile.validateBPMN(definitionsDocument);
					TDefinitions tDefinitions = definitionsDocument.getDefinitions();	
					
					// Root elements are handled one by one in document order; the branches below
					// cover processes, categories, collaborations, signals and messages, and other
					// root types are left as they are.
					TRootElement[] tRootElements = tDefinitions.getRootElementArray();
					for(int i=0; i<tRootElements.length; i++){
						if(tRootElements[i] instanceof TProcess){
							TProcess tProcess = (TProcess)tRootElements[i];
							// The process takes the new definition id, and the diagram plane and
							// the collaboration participants are pointed at this same id further
							// down.
							tProcess.setId(newProcessDefId);
							// isClosed is parsed with Boolean.valueOf, so any value other than a
							// case-insensitive "true" sets it to false.
							if(params.containsKey("isClosed")){
								tProcess.setIsClosed(Boolean.valueOf(params.get("isClosed")));
							}
							
							// Node extensions under diagram shapes that name the old process id as
							// parentId are moved to the new id.
							XmlObject[] neXmlObjects = tDefinitions.selectPath("declare namespace bpmndi='http://www.omg.org/spec/BPMN/20100524/DI'; declare namespace di='http://www.omg.org/spec/DD/20100524/DI'; declare namespace aws='http://www.evvalio.com.cn/bpmn'; bpmndi:BPMNDiagram/bpmndi:BPMNPlane/bpmndi:BPMNShape/di:extension/aws:nodeExtension[@parentId='"+processDefId+"']");
							if(neXmlObjects!=null && neXmlObjects.length!=0){
								TNodeExtension[] tNodeExtensions = (TNodeExtension[])neXmlObjects;
								for(TNodeExtension tNodeExtension:tNodeExtensions){
									tNodeExtension.setParentId(newProcessDefId);
								}
							}
							
							// Same rewrite for linker extensions under diagram edges.
							XmlObject[] leXmlObjects = tDefinitions.selectPath("declare namespace bpmndi='http://www.omg.org/spec/BPMN/20100524/DI'; declare namespace di='http://www.omg.org/spec/DD/20100524/DI'; declare namespace aws='http://www.evvalio.com.cn/bpmn'; bpmndi:BPMNDiagram/bpmndi:BPMNPlane/bpmndi:BPMNEdge/di:extension/aws:linkerExtension[@parentId='"+processDefId+"']");
							if(leXmlObjects!=null && leXmlObjects.length!=0){
								TLinkerExtension[] tLinkerExtensions = (TLinkerExtension[])leXmlObjects;
								for(TLinkerExtension tLinkerExtension:tLinkerExtensions){
									tLinkerExtension.setParentId(newProcessDefId);
								}
							}
							
							// Only when the process extensions hold exactly one extendProcess
							// entry are its version and audit fields reset and the params applied.
							TExtendProcess tExtendProcess = null;
							TExtensionElements tExtensionElements = tProcess.getExtensionElements();
							XmlObject[] epXmlObjects = tExtensionElements.selectPath("declare namespace aws='http://www.evvalio.com.cn/bpmn'; aws:extendProcess");
							if(epXmlObjects!=null && epXmlObjects.length==1){
								tExtendProcess = (TExtendProcess)epXmlObjects[0];
								// Defaults for a fresh copy: its own version root, version 1,
								// status 0, no history, created now by the current user if one is
								// in context, and not released.
								tExtendProcess.setVersionId(newProcessDefId);
								tExtendProcess.setHistoryMaxVersion(0);
								tExtendProcess.setVersionStatus(0);
								tExtendProcess.setProcessVer(1);
								if(DispatcherRequest.getUserContext()!=null){
									tExtendProcess.setCreateUser(DispatcherRequest.getUserContext().getUID());
								}
								tExtendProcess.setCreateTime(UtilDate.datetimeFormat(new Date()));
								tExtendProcess.setReleaseUser("");
								tExtendProcess.setReleaseTime("");	
								// The key loop runs after the defaults above, so any matching key
								// in params overrides them, for example a versionId key replaces
								// the new process id as version root.
								if(params!=null){
									for(String paramKey:params.keySet()){
										if("processName".equals(paramKey)){
											tProcess.setName((params.get(paramKey)));
										}else if("isTpl".equals(paramKey)){//是否模板
											// isTpl is compared case-insensitively, so "TRUE" and
											// "true" both set it.
											tExtendProcess.setIsTpl(params.get(paramKey).toString().toLowerCase().equals("true"));
										}else if("tplSource".equals(paramKey)){//模板来源
											tExtendProcess.setTplSource(params.get(paramKey));
										}else if("tplUpdateLog".equals(paramKey)){//模板更新日志
											tExtendProcess.setTplUpdateLog(params.get(paramKey));
										}else if("versionId".equals(paramKey)){//流程版本父节点
											tExtendProcess.setVersionId((params.get(paramKey)));
										}else if("categoryName".equals(paramKey)){ 		//流程分类
											tExtendProcess.setCategoryName((params.get(paramKey)));
									    }else if("versionNo".equals(paramKey)){
											// A non-numeric versionNo throws
											// NumberFormatException, which reaches the outer catch
											// and deletes the target directory.
											tExtendProcess.setProcessVer((Integer.parseInt(params.get(paramKey))));
									    }else if("versionStatus".equals(paramKey)){
									    	// Unlike versionNo, a bad versionStatus falls back to
									    	// 0 and the copy goes on.
									    	try{
									    		tExtendProcess.setVersionStatus(Integer.parseInt(params.get(paramKey)));
									    	}catch(Exception e){
									    		tExtendProcess.setVersionStatus(0);
									    	}
									    }else if("processAdministrator".equals(paramKey)){
									    	 tExtendProcess.setProcessAdministrator(params.get(paramKey));
						                }else if("createUser".equals(paramKey)){
									    	 tExtendProcess.setCreateUser(params.get(paramKey));
						                }else if("createTime".equals(paramKey)){
						                	 tExtendProcess.setCreateTime(params.get(paramKey));
						                }else if("updateUser".equals(paramKey)){
						                	 tExtendProcess.setUpdateUser(params.get(paramKey));
						                }else if("updateTime".equals(paramKey)){
						                	 tExtendProcess.setUpdateTime(params.get(paramKey));
						                }else if("historyMaxVersion".equals(paramKey)){
						                	 // A bad historyMaxVersion also falls back to 0
						                	 // instead of failing.
						                	 try{
						                		 tExtendProcess.setHistoryMaxVersion(Integer.parseInt(params.get(paramKey)));
						                	 }catch(Exception e){
							                     tExtendProcess.setHistoryMaxVersion(0);
						                	 }
						                	 
						                }else if("releaseUser".equals(paramKey)){
						                	 tExtendProcess.setReleaseUser(params.get(paramKey));
						                }else if("releaseTime".equals(paramKey)){
						                	 tExtendProcess.setReleaseTime(params.get(paramKey));   	
						                }else if("messageDigest".equals(paramKey)){
						                	 tExtendProcess.setMessageDigest(params.get(paramKey));  	
						                }else if("isManaged".equals(paramKey)){
						                	// isManaged is true only for the exact string "true";
						                	// "TRUE" leaves it false here although isTpl would
						                	// accept it.
						                	boolean managed = false;
						                	if("true".equals(params.get(paramKey))){
						                		managed = true;				                		
						                	}
						                	tExtendProcess.setIsManaged(managed);
						                } 	
									}
									//流程分组调整
									if(params.containsKey("processGroupName")){
										String processGroupId = "";
										String tmpProcessGroupId =  params.containsKey("processGroupId") ?params.get("processGroupId").toString(): "";
										String tmpProcessGroupName =params.get("processGroupName").toString();
										List<ProcessDefinition> plist = null;
										if(tmpProcessGroupId.equals("")){
											plist =ProcessDefCache.getInstance().getListOfGroupName(newAppId, tmpProcessGroupName);
										}else{
											plist = ProcessDefCache.getInstance().getListOfGroupId(newAppId, tmpProcessGroupId);
										}
										// No definition found in that group means a fresh group
										// id; otherwise the copy joins the group of the first
										// definition found, while the name is taken from params
										// either way.
										if(plist.size()==0)
										{
											processGroupId = UUIDGener.getObjectId();
										}else{
											processGroupId =plist.get(0).getProcessGroupId();
										}
										tExtendProcess.setProcessGroupId(processGroupId);
										tExtendProcess.setProcessGroupName(params.get("processGroupName"));
									}				
								}
							}
							
							// Each lane set and each lane gets a new id; lanes are not passed to
							// updateLaneFlowNodeRef because they hold flow node refs rather than
							// appearing in them.
							TLaneSet[] tLaneSets = tProcess.getLaneSetArray();
							for(TLaneSet tLaneSet:tLaneSets){
								tLaneSet.setId(UUIDGener.getObjectId());
								
								TLane[] tLanes = tLaneSet.getLaneArray();
								for(TLane tLane:tLanes){
									String oldLineId = tLane.getId();
									String newLineID = UUIDGener.getObjectId();
									
									tLane.setId(newLineID);
									
									// Renames the lane's diagram shape, then rewrites every node
									// extension whose children list contains the old lane id.
									updateBPMNShapeID(tDefinitions,oldLineId,newLineID,lockedInfo);
									updateParticipantChildren(tDefinitions,oldLineId,newLineID,lockedInfo);
								}
							}
							
							// Start events are renamed here, and the flow element loop below skips
							// them so they are not renamed twice.
							XmlObject[] startEvents = tProcess.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; //any:startEvent");
							if(startEvents.length>0){
								TStartEvent[] tStartEvents = (TStartEvent[])startEvents;
								if(tStartEvents!=null && tStartEvents.length!=0){
									for(TStartEvent tStartEvent:tStartEvents){
										String oldStartEventID = tStartEvent.getId();
										String newStartEventId = UUIDGener.getObjectId();
										tStartEvent.setId(newStartEventId);
										
										updateBPMNShapeID(tDefinitions,oldStartEventID,newStartEventId,lockedInfo);
										updateLaneFlowNodeRef(tDefinitions,oldStartEventID,newStartEventId);
										// A start event only has outgoing flows, so only
										// sequence-flow sourceRefs and linker "from" values are
										// rewritten.
										updateSourceSequenceFlowAndBPMNEdge(tDefinitions,oldStartEventID,newStartEventId);
									 
										TEventDefinition[] tEventDefinitions = tStartEvent.getEventDefinitionArray();
									    for(int j=0; j<tEventDefinitions.length; j++){
									        // The event definition id keeps its text up to and
									        // including the first underscore and takes the new
									        // event id as suffix, for example "def_123" with new
									        // id N becomes "def_N"; an id with no underscore gives
									        // an empty prefix and becomes just N.
									        String idPrefix= tEventDefinitions[j].getId().substring(0,tEventDefinitions[j].getId().indexOf("_")+1);
									        tEventDefinitions[j].setId(idPrefix+newStartEventId);
									    }
									}
								}
							}
							// End events mirror start events but only have incoming flows, so only
							// targetRefs and linker "to" values change.
							XmlObject[] endEvents = tProcess.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; //any:endEvent");
							if(endEvents.length>0){
								TEndEvent[] tEndEvents = (TEndEvent[]) endEvents;
								if(tEndEvents!=null && tEndEvents.length!=0){
									for(TEndEvent tEndEvent:tEndEvents){
										String oldEndEventID = tEndEvent.getId();
										String newEndEventId = UUIDGener.getObjectId();
										tEndEvent.setId(newEndEventId);
										
										updateBPMNShapeID(tDefinitions,oldEndEventID,newEndEventId,lockedInfo);
										updateLaneFlowNodeRef(tDefinitions,oldEndEventID,newEndEventId);
										updateTargetSequenceFlowAndBPMNEdge(tDefinitions,oldEndEventID,newEndEventId);
									 
										TEventDefinition[] tEventDefinitions = tEndEvent.getEventDefinitionArray();
									    for(int j=0; j<tEventDefinitions.length; j++){
									        String idPrefix= tEventDefinitions[j].getId().substring(0,tEventDefinitions[j].getId().indexOf("_")+1);
									        tEventDefinitions[j].setId(idPrefix+newEndEventId);
									    }
									}
								}
							}
							
							// Every remaining flow element gets a new id before its type is
							// checked. Elements that match none of the branches below only receive
							// the new id, and nothing that refers to them is rewritten.
							TFlowElement[] tFlowElements = tProcess.getFlowElementArray();
							if(tFlowElements!=null){
								for(TFlowElement tFlowElement:tFlowElements){
									// Lane sets, lanes, start events and end events were renamed
									// above; renaming them again would lose the links already
									// fixed.
									if(tFlowElement instanceof TLaneSet){
										continue;
									}else if(tFlowElement instanceof TLane){
										continue;
									}else if(tFlowElement instanceof TStartEvent){
										continue;
									}else if(tFlowElement instanceof TEndEvent){
										continue;
									}else{
										String oldFlowElementID = tFlowElement.getId();
										String newFlowElementID = UUIDGener.getObjectId();
										tFlowElement.setId(newFlowElementID);	
										
										// Activities can sit in a lane and have flows on both
										// ends, so all four reference helpers run.
										if(tFlowElement instanceof TActivity){
											
											updateBPMNShapeID(tDefinitions,oldFlowElementID,newFlowElementID,lockedInfo);
											updateLaneFlowNodeRef(tDefinitions,oldFlowElementID,newFlowElementID);
											updateSourceSequenceFlowAndBPMNEdge(tDefinitions,oldFlowElementID,newFlowElementID);
											updateTargetSequenceFlowAndBPMNEdge(tDefinitions,oldFlowElementID,newFlowElementID);
											
											// Boundary events attached to this activity are
											// re-pointed at the new id, written as a qualified
											// name in the BPMN model namespace.
											XmlObject[] xmlObjects = tProcess.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; //any:boundaryEvent[@attachedToRef='"+oldFlowElementID+"']");
											if(xmlObjects!=null && xmlObjects.length!=0){
												TBoundaryEvent[] tBoundaryEvents = (TBoundaryEvent[])xmlObjects;
												for(TBoundaryEvent tBoundaryEvent:tBoundaryEvents){
													tBoundaryEvent.setAttachedToRef(new QName("http://www.omg.org/spec/BPMN/20100524/MODEL", newFlowElementID));
												}
											}
											
											// Compensation event definitions that name this
											// activity follow it as well.
											xmlObjects = tProcess.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; //any:compensateEventDefinition[@activityRef='"+oldFlowElementID+"']");
											if(xmlObjects!=null && xmlObjects.length!=0){
												TCompensateEventDefinition[] tCompensateEventDefinitions = (TCompensateEventDefinition[])xmlObjects;
												for(TCompensateEventDefinition tCompensateEventDefinition:tCompensateEventDefinitions){
													tCompensateEventDefinition.setActivityRef(new QName("http://www.omg.org/spec/BPMN/20100524/MODEL", newFlowElementID));
												}
											}
											
											// User tasks carry extension data whose ids must also
											// be made unique or be kept in step with the task's
											// new id.
											if(tFlowElement instanceof TUserTask){
												TUserTask tUserTask = (TUserTask)tFlowElement;
												
												// Human performer and potential owner children only
												// need fresh ids; nothing in this code looks them up
												// by id.
												xmlObjects = tUserTask.selectChildren(new QName("http://www.omg.org/spec/BPMN/20100524/MODEL","humanPerformer"));
												if(xmlObjects!=null && xmlObjects.length!=0){
													for(XmlObject xmlObject:xmlObjects){
														THumanPerformer tHumanPerformer = (THumanPerformer)xmlObject;
														tHumanPerformer.setId(UUIDGener.getObjectId());
													}
												}

												xmlObjects = tUserTask.selectChildren(new QName("http://www.omg.org/spec/BPMN/20100524/MODEL","potentialOwner"));
												if(xmlObjects!=null && xmlObjects.length!=0){
													for(XmlObject xmlObject:xmlObjects){
														TPotentialOwner tPotentialOwner = (TPotentialOwner)xmlObject;
														tPotentialOwner.setId(UUIDGener.getObjectId());
													}
												}
												
												// Searched across every user task in the process,
												// because any task's jump list can name this one;
												// String.replace changes every occurrence of the old
												// id in the attribute.
												xmlObjects = tProcess.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; declare namespace aws='http://www.evvalio.com.cn/bpmn'; //any:userTask/any:extensionElements/aws:extendUserTask[contains(@dynamicJumpNums,'"+oldFlowElementID+"')]");
												if(xmlObjects!=null && xmlObjects.length!=0){
													TExtendUserTask[] tExtendUserTasks = (TExtendUserTask[])xmlObjects;
													for(TExtendUserTask tExtendUserTask:tExtendUserTasks){
														String dynamicJumpNums = tExtendUserTask.getDynamicJumpNums();
														tExtendUserTask.setDynamicJumpNums(dynamicJumpNums.replace(oldFlowElementID,newFlowElementID));
													}
												}
												
												TExtensionElements tExtensionElements2 = tUserTask.getExtensionElements();
												// Each comment under the task's extendUserTask gets
												// a new id, and condition items on sequence flows
												// that were named after the old comment id follow
												// it.
												xmlObjects = tExtensionElements2.selectPath("declare namespace aws='http://www.evvalio.com.cn/bpmn'; aws:extendUserTask/aws:comment");
												if(xmlObjects!=null && xmlObjects.length!=0){
													TComment[] tComments = (TComment[])xmlObjects;
													for(TComment tComment:tComments){
														String oldCommentId = tComment.getId();
														String newCommentId = UUIDGener.getObjectId();
														tComment.setId(newCommentId);
														
														xmlObjects = tProcess.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; declare namespace aws='http://www.evvalio.com.cn/bpmn'; //any:sequenceFlow/any:conditionExpression/any:extensionElements/aws:conditionItem[@name='"+oldCommentId+"']");
														if(xmlObjects!=null && xmlObjects.length!=0){
															TConditionItem[] tConditionItems = (TConditionItem[])xmlObjects;
															for(TConditionItem tConditionItem:tConditionItems){
																// Both the name and the resourceSet of a matching
																// condition item are set to the new comment id.
																tConditionItem.setName(newCommentId);
																tConditionItem.setResourceSet(newCommentId);
															}
														}
													}
												}
												
												// routeTxt holds JSON text, so the old id is matched
												// together with its key and quotes, for example
												// "activityId":"old" becomes "activityId":"new",
												// which leaves other fields holding the same id text
												// untouched.
												String activityIdMatch = "\"activityId\":\""+oldFlowElementID+"\"";
												String newActivityIdMacth = "\"activityId\":\""+newFlowElementID+"\"";
												
												// Selects the extendUserTask parents of route texts
												// that mention this task, so that their whole
												// routeTxt can be rewritten through the parent.
												XmlObject[] rtParentXmlObjects = tProcess.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; declare namespace aws='http://www.evvalio.com.cn/bpmn'; //any:userTask/any:extensionElements/aws:extendUserTask/aws:routeTxt[contains(text(),'"+activityIdMatch+"')]/parent::*");
												if(rtParentXmlObjects!=null && rtParentXmlObjects.length!=0){
													TExtendUserTask[] tExtendUserTasks = (TExtendUserTask[])rtParentXmlObjects;
													for(TExtendUserTask tExtendUserTask:tExtendUserTasks){
														String routeTxt = tExtendUserTask.getRouteTxt();
														tExtendUserTask.setRouteTxt(routeTxt.replace(activityIdMatch, newActivityIdMacth));
													}
												}

												// Notify policies whose range mentions this task get
												// a fresh id and have every occurrence of the old id
												// in the range replaced.
												XmlObject[] npParentXmlObjects = tProcess.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; declare namespace aws='http://www.evvalio.com.cn/bpmn'; //any:userTask/any:extensionElements/aws:extendUserTask/aws:notifyPolicy[contains(@range,'"+oldFlowElementID+"')]");
												if(npParentXmlObjects!=null && npParentXmlObjects.length!=0){
													TNotifyPolicy[] tNotifyPolicies = (TNotifyPolicy[]) npParentXmlObjects;
													for(TNotifyPolicy tNotifyPolicy:tNotifyPolicies){
														tNotifyPolicy.setId(UUIDGener.getObjectId());
														String range = tNotifyPolicy.getRange();
														tNotifyPolicy.setRange(range.replace(oldFlowElementID, newFlowElementID));
													}
												}
												
												// Task monitoring entries only need new ids; no
												// other element is rewritten to point at them here.
												TExtensionElements tExtensionElements3 = tUserTask.getExtensionElements();
												XmlObject[] etmXmlObjects = tExtensionElements3.selectPath("declare namespace aws='http://www.evvalio.com.cn/bpmn'; aws:extendUserTask/aws:extendTaskMonitoring");
												if(etmXmlObjects!=null && etmXmlObjects.length!=0){
													TExtendTaskMonitoring[] tExtendTaskMonitorings = (TExtendTaskMonitoring[]) etmXmlObjects;
													for(TExtendTaskMonitoring tExtendTaskMonitoring:tExtendTaskMonitorings){
														tExtendTaskMonitoring.setId(UUIDGener.getObjectId());
													}
												}
											}
										}else if(tFlowElement instanceof TGateway){
											
											// Gateways need the same shape, lane and both-end flow
											// updates as activities.
											updateBPMNShapeID(tDefinitions,oldFlowElementID,newFlowElementID,lockedInfo);
											updateLaneFlowNodeRef(tDefinitions,oldFlowElementID,newFlowElementID);
											updateSourceSequenceFlowAndBPMNEdge(tDefinitions,oldFlowElementID,newFlowElementID);
											updateTargetSequenceFlowAndBPMNEdge(tDefinitions,oldFlowElementID,newFlowElementID);
											
										}else if(tFlowElement instanceof TSequenceFlow){
											// A sequence flow is drawn as an edge, not a shape. A
											// missing edge is tolerated here, while a missing
											// shape fails in updateBPMNShapeID.
											updateBPMNEdge(tDefinitions,oldFlowElementID,newFlowElementID,lockedInfo);
											// The nodes at both ends list the flow by id in their
											// incoming and outgoing entries, so those lists are
											// rewritten too.
											updateIncoming(tProcess, oldFlowElementID, newFlowElementID);
											updateOutgoing(tProcess, oldFlowElementID, newFlowElementID);
											
											// Exclusive, inclusive and complex gateways that use
											// this flow as their default are re-pointed; each
											// gateway kind needs its own path query.
											XmlObject[] egXmlObjects = tProcess.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; //any:exclusiveGateway[@default='"+oldFlowElementID+"']");
											if(egXmlObjects!=null && egXmlObjects.length!=0){
												TExclusiveGateway[] tExclusiveGateways =  (TExclusiveGateway[])egXmlObjects;
												for(TExclusiveGateway tExclusiveGateway:tExclusiveGateways){
													tExclusiveGateway.setDefault(newFlowElementID);
												}
											}
											
											XmlObject[] igXmlObjects = tProcess.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; //any:inclusiveGateway[@default='"+oldFlowElementID+"']");
											if(igXmlObjects!=null && igXmlObjects.length!=0){
												TInclusiveGateway[] tInclusiveGateways =  (TInclusiveGateway[])igXmlObjects;
												for(TInclusiveGateway tInclusiveGateway:tInclusiveGateways){
													tInclusiveGateway.setDefault(newFlowElementID);
												}
											}
											
											XmlObject[] cgXmlObjects = tProcess.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; //any:complexGateway[@default='"+oldFlowElementID+"']");
											if(cgXmlObjects!=null && cgXmlObjects.length!=0){
												TComplexGateway[] tComplexGateways =  (TComplexGateway[])cgXmlObjects;
												for(TComplexGateway tComplexGateway:tComplexGateways){
													tComplexGateway.setDefault(newFlowElementID);
												}
											}
											
											// The diagram-side copy of a default flow, stored as
											// defaultLine in shape element schemas, is kept in
											// step with the gateway attribute.
											XmlObject[] xmlObjects = tDefinitions.selectPath("declare namespace bpmndi='http://www.omg.org/spec/BPMN/20100524/DI'; declare namespace di='http://www.omg.org/spec/DD/20100524/DI'; declare namespace aws='http://www.evvalio.com.cn/bpmn'; bpmndi:BPMNDiagram/bpmndi:BPMNPlane/bpmndi:BPMNShape/di:extension/aws:elementSchema[@defaultLine='"+oldFlowElementID+"']");
											if(xmlObjects!=null && xmlObjects.length!=0){
												for(XmlObject xmlObject:xmlObjects){
													TElementSchema tElementSchema = (TElementSchema)xmlObject;
													tElementSchema.setDefaultLine(newFlowElementID);
												}
											}
											
										}else if(tFlowElement instanceof TBoundaryEvent){

											// A boundary event has no incoming flows, so only
											// sourceRefs and "from" values are rewritten before
											// its event definition ids take the new suffix.
											updateBPMNShapeID(tDefinitions,oldFlowElementID,newFlowElementID,lockedInfo);
											updateLaneFlowNodeRef(tDefinitions,oldFlowElementID,newFlowElementID);
											updateSourceSequenceFlowAndBPMNEdge(tDefinitions,oldFlowElementID,newFlowElementID);
											
											TBoundaryEvent tBoundaryEvent = (TBoundaryEvent) tFlowElement;
											TEventDefinition[] tEventDefinitions = tBoundaryEvent.getEventDefinitionArray();
										    for(int j=0; j<tEventDefinitions.length; j++){
										        String idPrefix= tEventDefinitions[j].getId().substring(0,tEventDefinitions[j].getId().indexOf("_")+1);
										        tEventDefinitions[j].setId(idPrefix+newFlowElementID);
										    }
										}else if(tFlowElement instanceof TIntermediateCatchEvent){

											// Intermediate catch events can have flows on both
											// ends, so both directions are rewritten.
											updateBPMNShapeID(tDefinitions,oldFlowElementID,newFlowElementID,lockedInfo);
											updateLaneFlowNodeRef(tDefinitions,oldFlowElementID,newFlowElementID);
											updateSourceSequenceFlowAndBPMNEdge(tDefinitions,oldFlowElementID,newFlowElementID);
											updateTargetSequenceFlowAndBPMNEdge(tDefinitions,oldFlowElementID,newFlowElementID);
											
											TIntermediateCatchEvent tIntermediateCatchEvent = (TIntermediateCatchEvent) tFlowElement;
											TEventDefinition[] tEventDefinitions = tIntermediateCatchEvent.getEventDefinitionArray();
										    for(int j=0; j<tEventDefinitions.length; j++){
										        String idPrefix= tEventDefinitions[j].getId().substring(0,tEventDefinitions[j].getId().indexOf("_")+1);
										        tEventDefinitions[j].setId(idPrefix+newFlowElementID);
										    }
										}else if(tFlowElement instanceof TIntermediateThrowEvent){

											// Intermediate throw events are handled exactly like
											// catch events.
											updateBPMNShapeID(tDefinitions,oldFlowElementID,newFlowElementID,lockedInfo);
											updateLaneFlowNodeRef(tDefinitions,oldFlowElementID,newFlowElementID);
											updateSourceSequenceFlowAndBPMNEdge(tDefinitions,oldFlowElementID,newFlowElementID);
											updateTargetSequenceFlowAndBPMNEdge(tDefinitions,oldFlowElementID,newFlowElementID);
											
											TIntermediateThrowEvent tIntermediateThrowEvent = (TIntermediateThrowEvent) tFlowElement;
											TEventDefinition[] tEventDefinitions = tIntermediateThrowEvent.getEventDefinitionArray();
										    for(int j=0; j<tEventDefinitions.length; j++){
										        String idPrefix= tEventDefinitions[j].getId().substring(0,tEventDefinitions[j].getId().indexOf("_")+1);
										        tEventDefinitions[j].setId(idPrefix+newFlowElementID);
										    }
										}
									}							
								}
							}
							
							// Among artifacts only groups are renamed here; text annotations are
							// picked up under the collaboration branch.
							TArtifact[] tArtifacts = tProcess.getArtifactArray();
							for(TArtifact tArtifact:tArtifacts){
								if(tArtifact instanceof TGroup){
									String oldId = tArtifact.getId();
									String newId = UUIDGener.getObjectId();
									tArtifact.setId(newId);
									
									updateBPMNShapeID(tDefinitions,oldId,newId,lockedInfo);
									updateLaneFlowNodeRef(tDefinitions,oldId,newId);
									updateSourceSequenceFlowAndBPMNEdge(tDefinitions,oldId,newId);
									updateTargetSequenceFlowAndBPMNEdge(tDefinitions,oldId,newId);

								}
							}								
							// Stores the JSON of the locked entries Base64-encoded, for example
							// one locked task adds [{"bpmnName":…,"old":…,"new":…}] before
							// encoding.
							tExtendProcess.setTplLockedInfo(Base64Util.base64Encoder(lockedInfo.toString()));
						}else if(tRootElements[i] instanceof TCategory){
							// The category gets a new id, and each value gets a new one; groups
							// pointing at an old value are searched across the whole definitions
							// tree.
							TCategory tCategory = (TCategory)tRootElements[i];
							tCategory.setId(UUIDGener.getObjectId());
							
							TCategoryValue[] tCategoryValues = tCategory.getCategoryValueArray();
							if(tCategoryValues!=null){
								for(TCategoryValue tCategoryValue:tCategoryValues){
									String oldId = tCategoryValue.getId();
									String newId = UUIDGener.getObjectId();
									tCategoryValue.setId(newId);
									
									XmlObject[] xmlObjects = tDefinitions.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; //any:group[@categoryValueRef='"+oldId+"']");
									if(xmlObjects!=null && xmlObjects.length!=0){
										TGroup[] tGroups = (TGroup[])xmlObjects;
										for(TGroup tGroup:tGroups){
											tGroup.setCategoryValueRef(new QName("http://www.omg.org/spec/BPMN/20100524/MODEL", newId));
										}
									}
								}
							}
							
						}else if(tRootElements[i] instanceof TCollaboration){
							// The collaboration and each participant get new ids, and every
							// participant is pointed at the new process id.
							TCollaboration tCollaboration = (TCollaboration)tRootElements[i];
							String newId = UUIDGener.getObjectId();
							tCollaboration.setId(newId);
							
							TParticipant[] tParticipants = tCollaboration.getParticipantArray();
							for(TParticipant tParticipant:tParticipants){
								String oldParticipantId = tParticipant.getId();
								String newParticipantId = UUIDGener.getObjectId();
								tParticipant.setId(newParticipantId);
								
								tParticipant.setProcessRef(new QName("http://www.omg.org/spec/BPMN/20100524/MODEL", newProcessDefId));
								
								// The participant's pool shape is renamed, then node extensions
								// whose parent equals the old participant id are moved to the new
								// one.
								updateBPMNShapeID(tDefinitions,oldParticipantId,newParticipantId,lockedInfo);
								
								XmlObject[] neXmlObjects = tDefinitions.selectPath("declare namespace bpmndi='http://www.omg.org/spec/BPMN/20100524/DI'; declare namespace di='http://www.omg.org/spec/DD/20100524/DI'; declare namespace aws='http://www.evvalio.com.cn/bpmn'; bpmndi:BPMNDiagram/bpmndi:BPMNPlane/bpmndi:BPMNShape/di:extension/aws:nodeExtension[@parent='"+oldParticipantId+"']");
								if(neXmlObjects!=null && neXmlObjects.length!=0){
									TNodeExtension[] tNodeExtensions = (TNodeExtension[]) neXmlObjects;
									for(TNodeExtension tNodeExtension:tNodeExtensions){
										tNodeExtension.setParent(newParticipantId);
									}
								}
							}
								
							// Text annotations under the collaboration get new ids and the full
							// set of shape, lane and flow-end updates.
							XmlObject[] xmlObjects = tCollaboration.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; //any:textAnnotation");
							if(xmlObjects!=null && xmlObjects.length!=0){
								TTextAnnotation[] tTextAnnotations = (TTextAnnotation[])xmlObjects;
								for(TTextAnnotation tTextAnnotation:tTextAnnotations){
									String oldTextAnnotationId = tTextAnnotation.getId();
									String newTextAnnotationId = UUIDGener.getObjectId();
									tTextAnnotation.setId(newTextAnnotationId);
									
									updateBPMNShapeID(tDefinitions,oldTextAnnotationId,newTextAnnotationId,lockedInfo);
									updateLaneFlowNodeRef(tDefinitions,oldTextAnnotationId,newTextAnnotationId);
									updateSourceSequenceFlowAndBPMNEdge(tDefinitions,oldTextAnnotationId,newTextAnnotationId);
									updateTargetSequenceFlowAndBPMNEdge(tDefinitions,oldTextAnnotationId,newTextAnnotationId);
								}
							}								
						}else if(tRootElements[i] instanceof TSignal){
							// Signal and message ids are regenerated, and event definitions
							// referencing the old id anywhere in the definitions are re-pointed
							// with a qualified name.
							TSignal tSignal = (TSignal)tRootElements[i];
							String oldId = tSignal.getId();
							String newId = UUIDGener.getObjectId();
							tSignal.setId(newId);
							
							XmlObject[] sedXmlObjects = tDefinitions.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; //any:signalEventDefinition[@signalRef='"+oldId+"']");
							if(sedXmlObjects!=null && sedXmlObjects.length!=0){
								TSignalEventDefinition[] tSignalEventDefinitions = (TSignalEventDefinition[])sedXmlObjects;
								for(TSignalEventDefinition tSignalEventDefinition:tSignalEventDefinitions){
									tSignalEventDefinition.setSignalRef(new QName("http://www.omg.org/spec/BPMN/20100524/MODEL", newId));
								}
							}
						}else if(tRootElements[i] instanceof TMessage){
							TMessage tMessage = (TMessage)tRootElements[i];
							String oldId = tMessage.getId();
							String newId = UUIDGener.getObjectId();
							tMessage.setId(newId);									
							
							XmlObject[] medXmlObjects = tDefinitions.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; //any:messageEventDefinition[@messageRef='"+oldId+"']");
							if(medXmlObjects!=null && medXmlObjects.length!=0){
								TMessageEventDefinition[] tMessageEventDefinitions = (TMessageEventDefinition[])medXmlObjects;
								for(TMessageEventDefinition tMessageEventDefinition:tMessageEventDefinitions){
									tMessageEventDefinition.setMessageRef(new QName("http://www.omg.org/spec/BPMN/20100524/MODEL", newId));
								}
							}
						}						
					}
				
					//更新BPMNDiagram
					BPMNDiagram[] bpmnDiagrams = tDefinitions.getBPMNDiagramArray();
					// Each diagram gets a fresh id, and its plane is bound to the new process id,
					// with the plane id built as "AWS_" plus that id, matching the shape and edge
					// id pattern used by the helpers.
					for(BPMNDiagram bpmnDiagram:bpmnDiagrams){
						bpmnDiagram.setId(UUIDGener.getObjectId());	
						
						//更新BPMNPlane
						BPMNPlane bpmnPlane = bpmnDiagram.getBPMNPlane();
						bpmnPlane.setId("AWS_"+newProcessDefId);
						bpmnPlane.setBpmnElement(new QName("http://www.omg.org/spec/BPMN/20100524/MODEL", newProcessDefId));
						
					}
						
					//验证并保存
					XmlOptions saveOptions = new XmlOptions();
					saveOptions.setSavePrettyPrint();
					saveOptions.setUseDefaultNamespace();
					saveOptions.setUseCDataBookmarks();
					saveOptions.setCharacterEncoding("UTF-8");
												
					// Validates again after all edits, then overwrites the copied file in place.
					BPMNFile.validateBPMN(definitionsDocument);
					definitionsDocument.save(new File(targetFilePath),saveOptions); 
					//生成json
					Definitions definitions = BPMNIO.getDefinitions(newAppId, newProcessDefId);
					BpmnToJson bpmntojson = new BpmnToJson();
					String json =bpmntojson.getJsonString(definitions);	
					
					//生成流程图片
					String smallImageFilePath =BPMNFileUtil.getBPMNFileRealpath(newAppId, newProcessDefId)+newProcessDefId+"_small.png";
					ChartGraphicsThread chartGraphicsThread = new ChartGraphicsThread(json,smallImageFilePath);
					Thread drawThread =  new Thread(chartGraphicsThread);
					// The thread name carries the current user id (empty without a user context),
					// the app id and the process id.
					drawThread.setName("AWS-BPMN-DrawSmall-"+(DispatcherRequest.getUserContext()!=null?DispatcherRequest.getUserContext().getUID():"")+"-AppId:"+newAppId+"-processDefId:"+newProcessDefId);
					// Drawing runs on its own thread, so this method returns without waiting for
					// the image.
					drawThread.start();

				}catch(Exception e){
					e.printStackTrace();
					// Removes the target directory so no partial copy is left behind; a failure
					// while removing is only printed, and the original cause is still rethrown.
					try {
						UtilFile.removeFile(new File(targetDir));
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					throw new AWSException(e);
				}
		       //重新将模型设置引擎
				try{
					// Parses the saved copy, converts it to an engine model and caches it. Unlike
					// the block above, a failure here leaves the copied files in place.
					Definitions definitions= BPMNFile.getInstance(newAppId, newProcessDefId).parseBPMN();
					ProcessDefinition newProcessDefinition = new ProcessDef().bpmnIO2EngineModel(newAppId,definitions);
					ProcessDefCache.getInstance().putModel(newProcessDefinition);
				}catch(Exception e){
					e.printStackTrace();
					throw new AWSException(e);
				}
			    
				// The id returned is either the caller's processDefId or the generated one.
				return newProcessDefId;	
	}
	
	/**
	 * Renames the single diagram shape bound to oldId: its bpmnElement becomes newId and its id
	 * becomes "AWS_" + newId. Zero matches or several matches both throw, so every element passed
	 * here must have exactly one shape. Locked element schemas on that shape are appended to
	 * lockedInfo before the rename.
	 */
	private void updateBPMNShapeID(TDefinitions tDefinitions,String oldId,String newId,JSONArray lockedInfo) throws AWSException{
		try{
			BPMNShape[] bpmnShapes = (BPMNShape[])tDefinitions.selectPath("declare namespace bpmndi='http://www.omg.org/spec/BPMN/20100524/DI'; bpmndi:BPMNDiagram/bpmndi:BPMNPlane/bpmndi:BPMNShape[@bpmnElement='"+oldId+"']");
			if(bpmnShapes==null){
				throw new BPMNDefException("元素不存在BPMNShape描述："+oldId);
			}
			if(bpmnShapes.length!=1){
				throw new BPMNDefException("id不唯一："+oldId);
			}
			
			BPMNShape bpmnShape = bpmnShapes[0];
			
			DiagramElement.Extension extension = bpmnShape.getExtension();
			// Only elementSchema children of the shape extension are checked, and each locked one
			// adds an entry recording the old and new ids.
			XmlObject[] xmlObjects = extension.selectChildren(new QName("http://www.evvalio.com.cn/bpmn","elementSchema"));
			if(xmlObjects!=null && xmlObjects.length!=0){
				for(XmlObject xmlObject:xmlObjects){
					TElementSchema tElementSchema = (TElementSchema)xmlObject;
					if(tElementSchema.getLocked()){
						JSONObject locked = new JSONObject();
						locked.put("bpmnName", tElementSchema.getBpmnName());
						locked.put("old",oldId);
						locked.put("new",newId);
						lockedInfo.add(locked);
					}
				}
			}
			
			bpmnShape.setBpmnElement(new QName("http://www.omg.org/spec/BPMN/20100524/MODEL",newId));
			
			bpmnShape.setId("AWS_"+newId);
			
		}catch(Exception e){
			throw new AWSException(e);
		}
	}
	
	/**
	 * Rewrites child lists in node extensions that contain oldId. replaceAll reads oldId as a
	 * regular expression and replaces every match in the list, for example children "a,L1,b" with
	 * L1 renamed to L9 becomes "a,L9,b".
	 */
	private void updateParticipantChildren(TDefinitions tDefinitions,String oldId,String newId,JSONArray lockedInfo) throws AWSException{
		try{
			XmlObject[] neXmlObjects = tDefinitions.selectPath("declare namespace bpmndi='http://www.omg.org/spec/BPMN/20100524/DI'; declare namespace di='http://www.omg.org/spec/DD/20100524/DI'; declare namespace aws='http://www.evvalio.com.cn/bpmn'; bpmndi:BPMNDiagram/bpmndi:BPMNPlane/bpmndi:BPMNShape/di:extension/aws:nodeExtension[contains(@children,'"+oldId+"')]");
			if(neXmlObjects!=null && neXmlObjects.length!=0){
				TNodeExtension[] tNodeExtensions = (TNodeExtension[]) neXmlObjects;
				for(TNodeExtension tNodeExtension:tNodeExtensions){
					String newChildren = tNodeExtension.getChildren().replaceAll(oldId, newId);
					tNodeExtension.setChildren(newChildren);
				}
			}
			
		}catch (Exception e) {
			throw new AWSException(e);
		}
	}
	
	/**
	 * Replaces oldId in the one lane whose flowNodeRef list holds it, keeping its position: refs
	 * [x, old, y] become [x, new, y]. An element in no lane is left alone; one listed in several
	 * lanes throws. Only the first matching entry is replaced, because the method returns right
	 * after it.
	 */
	private void updateLaneFlowNodeRef(TDefinitions tDefinitions,String oldId,String newId) throws AWSException{
		try{
			XmlObject[] xmlObjects = tDefinitions.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; //any:flowNodeRef[text()='"+oldId+"']/parent::*");
			if(xmlObjects!=null && xmlObjects.length!=0){
				TLane[] tLanes = (TLane[])xmlObjects;
				if(tLanes.length!=1){
					throw new BPMNDefException("元素出现在多个泳道下："+oldId);
				}
				TLane tLane = tLanes[0];
				String[] flowNodeRefs = tLane.getFlowNodeRefArray();
				for(int i=0; i<flowNodeRefs.length; i++){
					if(oldId.equals(flowNodeRefs[i])){
						// Removing and inserting at the same index keeps the lane's ref order
						// unchanged.
						tLane.removeFlowNodeRef(i);
						tLane.insertFlowNodeRef(i, newId);
						return;
					}
				}
			}
			
		}catch (Exception e) {
			throw new AWSException(e);
		}
	}
	
	/**
	 * Re-points sequenceFlow sourceRefs equal to oldId, and in edge linker extensions replaces
	 * oldId inside every "from" value that contains it.
	 */
	private void updateSourceSequenceFlowAndBPMNEdge(TDefinitions tDefinitions,String oldId,String newId) throws AWSException{
		try{
			XmlObject[] sfXmlObjects = tDefinitions.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; //any:sequenceFlow[@sourceRef='"+oldId+"']");
			if(sfXmlObjects!=null && sfXmlObjects.length!=0){
				TSequenceFlow[] tSequenceFlows = (TSequenceFlow[])sfXmlObjects;
				for(TSequenceFlow tSequenceFlow:tSequenceFlows){
					tSequenceFlow.setSourceRef(newId);
				}
			}
			
			XmlObject[] xmlObjects = tDefinitions.selectPath("declare namespace bpmndi='http://www.omg.org/spec/BPMN/20100524/DI'; declare namespace di='http://www.omg.org/spec/DD/20100524/DI'; declare namespace aws='http://www.evvalio.com.cn/bpmn'; bpmndi:BPMNDiagram/bpmndi:BPMNPlane/bpmndi:BPMNEdge/di:extension/aws:linkerExtension[contains(@from,'"+oldId+"')]");
			if(xmlObjects!=null && xmlObjects.length!=0){
				TLinkerExtension[] tLinkerExtensions = (TLinkerExtension[])xmlObjects;
				for(TLinkerExtension tLinkerExtension:tLinkerExtensions){
					// replaceAll changes each match of oldId within "from", not only an exact
					// match of the whole value.
					String newFrom = tLinkerExtension.getFrom().replaceAll(oldId, newId);
					tLinkerExtension.setFrom(newFrom);
				}
			}
			
			
		}catch (Exception e) {
			throw new AWSException(e);
		}
	}
	
	/**
	 * Mirror of the source-side helper for targetRef attributes and linker "to" values.
	 */
	private void updateTargetSequenceFlowAndBPMNEdge(TDefinitions tDefinitions,String oldId,String newId) throws AWSException{
		try{
			XmlObject[] sfXmlObjects = tDefinitions.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; //any:sequenceFlow[@targetRef='"+oldId+"']");
			if(sfXmlObjects!=null && sfXmlObjects.length!=0){
				TSequenceFlow[] tSequenceFlows = (TSequenceFlow[])sfXmlObjects;
				for(TSequenceFlow tSequenceFlow:tSequenceFlows){
					tSequenceFlow.setTargetRef(newId);
				}
			}
			
			XmlObject[] xmlObjects = tDefinitions.selectPath("declare namespace bpmndi='http://www.omg.org/spec/BPMN/20100524/DI'; declare namespace di='http://www.omg.org/spec/DD/20100524/DI'; declare namespace aws='http://www.evvalio.com.cn/bpmn'; bpmndi:BPMNDiagram/bpmndi:BPMNPlane/bpmndi:BPMNEdge/di:extension/aws:linkerExtension[contains(@to,'"+oldId+"')]");
			if(xmlObjects!=null && xmlObjects.length!=0){
				TLinkerExtension[] tLinkerExtensions = (TLinkerExtension[])xmlObjects;
				for(TLinkerExtension tLinkerExtension:tLinkerExtensions){
					String newTo = tLinkerExtension.getTo().replaceAll(oldId, newId);
					tLinkerExtension.setTo(newTo);
				}
			}
		}catch(Exception e){
			throw new AWSException(e);
		}
	}
	
	/**
	 * Renames the one diagram edge bound to a sequence flow id and records its locked element
	 * schemas in lockedInfo. A flow with no edge is skipped, but several edges for one id throw.
	 */
	private void updateBPMNEdge(TDefinitions tDefinitions,String oldId,String newId,JSONArray lockedInfo) throws Exception{
		try{
			XmlObject[] xmlObjects = tDefinitions.selectPath("declare namespace bpmndi='http://www.omg.org/spec/BPMN/20100524/DI'; bpmndi:BPMNDiagram/bpmndi:BPMNPlane/bpmndi:BPMNEdge[@bpmnElement='"+oldId+"']");
			if(xmlObjects!=null && xmlObjects.length!=0){
				BPMNEdge[] bpmnEdges = (BPMNEdge[])xmlObjects;
				if(bpmnEdges.length!=1){
					throw new BPMNDefException("id不唯一："+oldId);
				}
				BPMNEdge bpmnEdge = bpmnEdges[0];
				
				bpmnEdge.setBpmnElement(new QName("http://www.omg.org/spec/BPMN/20100524/MODEL", newId));
				
				// Edge ids use the same "AWS_" + id pattern as shape ids.
				bpmnEdge.setId("AWS_"+newId);
				
				DiagramElement.Extension extension = bpmnEdge.getExtension();
				XmlObject[] objects = extension.selectChildren(new QName("http://www.evvalio.com.cn/bpmn","elementSchema"));
				if(objects!=null && objects.length!=0){
					for(XmlObject xmlObject:objects){
						TElementSchema tElementSchema = (TElementSchema)xmlObject;
						if(tElementSchema.getLocked()){
							JSONObject locked = new JSONObject();
							locked.put("bpmnName", tElementSchema.getBpmnName());
							locked.put("old",oldId);
							locked.put("new",newId);
							lockedInfo.add(locked);
						}
					}
				}
			}
			
		}catch(Exception e){
			throw new AWSException(e);
		}
	}
	
	/**
	 * Finds nodes listing oldId among their incoming flows and swaps each matching entry at its
	 * own index for a qualified newId, so the order of incoming flows is kept.
	 */
	private void updateIncoming(TProcess tProcess,String oldId,String newId) throws AWSException{
		try{
			XmlObject[] xmlObjects = tProcess.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; //any:incoming[.='"+oldId+"']/parent::*");
			if(xmlObjects!=null && xmlObjects.length!=0){
				TFlowNode[] tFlowNodes = (TFlowNode[])xmlObjects;
				for(TFlowNode tFlowNode:tFlowNodes){
					QName[] incomingArray = tFlowNode.getIncomingArray();
					for(int j=0; j<incomingArray.length; j++){
						// Only the local part is compared, so a stored reference matches whatever
						// namespace prefix it was written with.
						if(oldId.equals(incomingArray[j].getLocalPart())){
							tFlowNode.removeIncoming(j);
							tFlowNode.insertIncoming(j, new QName("http://www.omg.org/spec/BPMN/20100524/MODEL", newId));
						}
					}
				}
			}
			
		}catch(Exception e){
			throw new AWSException(e);
		}
	}
	
	/**
	 * Same replacement for outgoing entries, again keeping the order of each node's outgoing
	 * flows.
	 */
	private void updateOutgoing(TProcess tProcess,String oldId,String newId) throws AWSException{
		try{
			XmlObject[] xmlObjects = tProcess.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; //any:outgoing[.='"+oldId+"']/parent::*");
			if(xmlObjects!=null && xmlObjects.length!=0){
				TFlowNode[] tFlowNodes = (TFlowNode[])xmlObjects;
				for(TFlowNode tFlowNode:tFlowNodes){
					QName[] outgoingArray = tFlowNode.getOutgoingArray();
					for(int j=0; j<outgoingArray.length; j++){
						if(oldId.equals(outgoingArray[j].getLocalPart())){
							tFlowNode.removeOutgoing(j);
							tFlowNode.insertOutgoing(j, new QName("http://www.omg.org/spec/BPMN/20100524/MODEL", newId));
						}
					}
				}
			}
			
		}catch(Exception e){
			throw new AWSException(e);
		}
	}
}
