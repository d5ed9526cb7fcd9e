/*
 * Maps a designer element type string to the properties-panel object that renders it, then stamps
 * that object with the request's type, operate type, app id and active tab id. Several keys share
 * one class. Timer, signal and message variants pass a subtype constant to tell them apart.
 * Compensate variants, error variants, and the keys "gateway" and "parallelGateway" reach the same
 * class with no such argument. An unrecognised key yields null with nothing configured, so callers
 * must check the result before use.
 */
package com.evvalio.bpms.bpmn.modeler.designer.properties.factory;

import com.evvalio.bpms.bpmn.modeler.designer.properties.base.BasePropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.designer.properties.impl.BusinessRuleTaskPropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.designer.properties.impl.CallActivityPropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.designer.properties.impl.CompensateEventPropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.designer.properties.impl.ComplexGatewayPropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.designer.properties.impl.EndEventPropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.designer.properties.impl.ErrorEventPropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.designer.properties.impl.EventBasedGatewayPropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.designer.properties.impl.ExclusiveGatewayPropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.designer.properties.impl.InclusiveGatewayPropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.designer.properties.impl.ManualTaskPropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.designer.properties.impl.MessageEventPropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.designer.properties.impl.ParallelGatewayPropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.designer.properties.impl.ProcessPropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.designer.properties.impl.ReceiveTaskPropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.designer.properties.impl.ScriptTaskPropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.designer.properties.impl.SendTaskPropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.designer.properties.impl.SequenceFlowPropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.designer.properties.impl.ServiceTaskPropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.designer.properties.impl.SignalEventPropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.designer.properties.impl.StartEventPropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.designer.properties.impl.SubProcessPropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.designer.properties.impl.TerminateEndEventPropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.designer.properties.impl.TimerEventPropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.designer.properties.impl.UserTaskPropertiesWeb;
import com.evvalio.bpms.server.UserContext;

public class PropertiesWebFactory {
	/**
	 * propertyType must not be null, since equals is called on it and a null throws
	 * NullPointerException; matching is exact and case-sensitive, and the first branch that
	 * matches wins. The other arguments are passed to the setters unchecked.
	 */
	public static BasePropertiesWeb creator(UserContext me,String appId,String propertyType,String operateType,String activeTabId) {
		// bpw stays null only on the final else path, which returns at once, so the setter calls
		// at the end always act on a real object.
		BasePropertiesWeb bpw = null;
		if (propertyType.equals("process")) {
			bpw = new ProcessPropertiesWeb(me);
		} else if (propertyType.equals("startEvent")) {
			bpw = new StartEventPropertiesWeb(me);
		} else if (propertyType.equals("endEvent")) {
			bpw = new EndEventPropertiesWeb(me);
		} else if (propertyType.equals("terminateEndEvent")) {
			bpw = new TerminateEndEventPropertiesWeb(me);
		} else if (propertyType.equals("userTask")) {
			bpw = new UserTaskPropertiesWeb(me);
		}else if (propertyType.equals("manualTask")) {
			bpw = new ManualTaskPropertiesWeb(me);
		}else if (propertyType.equals("scriptTask")) {
			bpw = new ScriptTaskPropertiesWeb(me);
		}else if (propertyType.equals("serviceTask")) {
			bpw = new ServiceTaskPropertiesWeb(me);
		}else if (propertyType.equals("businessRuleTask")) {
			bpw = new BusinessRuleTaskPropertiesWeb(me);
		}else if (propertyType.equals("sendTask")) {
			bpw = new SendTaskPropertiesWeb(me);
		}else if (propertyType.equals("receiveTask")) {
			bpw = new ReceiveTaskPropertiesWeb(me);
		}else if (propertyType.equals("callActivityCallingProcess")) {
			bpw = new CallActivityPropertiesWeb(me);
		}else if (propertyType.equals("subProcess")) {
			bpw = new SubProcessPropertiesWeb(me);
		}else if (propertyType.equals("gateway")) {
			bpw = new ParallelGatewayPropertiesWeb(me);
		}else if (propertyType.equals("linker")) {
			bpw = new SequenceFlowPropertiesWeb(me);
		}else if (propertyType.equals("exclusiveGateway")) {
			bpw = new ExclusiveGatewayPropertiesWeb(me);
		}else if (propertyType.equals("inclusiveGateway")) {
			bpw = new InclusiveGatewayPropertiesWeb(me);
		}else if (propertyType.equals("parallelGateway")) {
			bpw = new ParallelGatewayPropertiesWeb(me);
		}else if (propertyType.equals("eventBasedGateway")) {
			bpw = new EventBasedGatewayPropertiesWeb(me);
		}else if (propertyType.equals("complexGateway")) {
			bpw = new ComplexGatewayPropertiesWeb(me);
		}else if (propertyType.equals("timerStartEvent")) {
			bpw = new TimerEventPropertiesWeb(me,TimerEventPropertiesWeb.TYPE_START);
		}else if (propertyType.equals("timerBoundaryInterrputingEvent")) {
			bpw = new TimerEventPropertiesWeb(me,TimerEventPropertiesWeb.TYPE_BOUNDARY);
		}else if (propertyType.equals("timerIntermediateCatchEvent")) {
			bpw = new TimerEventPropertiesWeb(me,TimerEventPropertiesWeb.TYPE_INTERMEDIATE);
		} else if (propertyType.equals("compensateIntermediateThrowingEvent")) {
			bpw = new CompensateEventPropertiesWeb(me);
		} else if (propertyType.equals("compensateEndEvent")) {
			bpw = new CompensateEventPropertiesWeb(me);
		} else if (propertyType.equals("compensateBoundaryInterrputingEvent")) {
			bpw = new CompensateEventPropertiesWeb(me);
		} else if (propertyType.equals("errorEndEvent")) {
			bpw = new ErrorEventPropertiesWeb(me);
		}else if (propertyType.equals("errorBoundaryInterrputingEvent")) {
			bpw = new ErrorEventPropertiesWeb(me);
		} else if (propertyType.equals("signalStartEvent")) {
			bpw = new SignalEventPropertiesWeb(me,SignalEventPropertiesWeb.TYPE_START);
		} else if (propertyType.equals("signalEndEvent")) {
			bpw = new SignalEventPropertiesWeb(me,SignalEventPropertiesWeb.TYPE_END);
		} else if (propertyType.equals("signalBoundaryInterrputingEvent")) {
			bpw = new SignalEventPropertiesWeb(me,SignalEventPropertiesWeb.TYPE_BOUNDARY);
		} else if (propertyType.equals("signalIntermediateCatchEvent")) {
			bpw = new SignalEventPropertiesWeb(me,SignalEventPropertiesWeb.TYPE_CATCH);
		} else if (propertyType.equals("signalIntermediateThrowingEvent")) {
			bpw = new SignalEventPropertiesWeb(me,SignalEventPropertiesWeb.TYPE_THROW);
		} else if (propertyType.equals("messageStartEvent")) {
			bpw = new MessageEventPropertiesWeb(me,MessageEventPropertiesWeb.TYPE_START);
		}else if (propertyType.equals("messageEndEvent")) {
			bpw = new MessageEventPropertiesWeb(me,MessageEventPropertiesWeb.TYPE_END);
		}
		else if (propertyType.equals("messageBoundaryInterrputingEvent")) {
			bpw = new MessageEventPropertiesWeb(me,MessageEventPropertiesWeb.TYPE_BOUNDARY);
		}
		else if (propertyType.equals("messageIntermediateCatchEvent")) {
			bpw = new MessageEventPropertiesWeb(me,MessageEventPropertiesWeb.TYPE_iCATCH);
		}
		else if (propertyType.equals("messageIntermediateThrowingEvent")) {
			bpw = new MessageEventPropertiesWeb(me,MessageEventPropertiesWeb.TYPE_iTHROW);
		}else {
			return null ;
		}
		// Configuration is done once after the chain, so every branch gets it. Storing the exact
		// key keeps keys that share a class, such as "errorEndEvent" and
		// "errorBoundaryInterrputingEvent", distinguishable.
		bpw.setPropertyType(propertyType);
		bpw.setOperateType(operateType);
		bpw.setAppId(appId);
		bpw.setActiveTabId(activeTabId);
		
		return bpw ;
	}

}
