/*
 * Turns a JSON array field into a HashMap keyed by a per-field property of each element, such as a
 * task's id or a signal's name. It mirrors MapValueSerializer, which writes map values out as an
 * array. The parser first reads the array into an ArrayList. deserialze then derives each
 * element's key through toJavaBean, and the stored value stays the element as parsed.
 */
package com.evvalio.bpms.bpmn.engine.model.def.json;

import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ArtifactModel;
import com.evvalio.bpms.bpmn.engine.model.def.EventModel;
import com.evvalio.bpms.bpmn.engine.model.def.GatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.MessageModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDocumentModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessVarModel;
import com.evvalio.bpms.bpmn.engine.model.def.SequenceFlowModel;
import com.evvalio.bpms.bpmn.engine.model.def.SignalModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.ListenerModel;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.deserializer.MapDeserializer;
import com.alibaba.fastjson.serializer.CollectionCodec;
import com.alibaba.fastjson.util.TypeUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * 将JSONArray转为MAP（以数组节点的唯一键（如 ID）作为 Map 的key）
 *
 */
public class MapValueDeserializer extends CollectionCodec {
    @SuppressWarnings("unchecked")
    @Override
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        // The declared type is overridden so the input is always parsed as a list, whatever map
        // type the field declares.
        type = ArrayList.class;
        Collection list = TypeUtils.createCollection(type);
        Type itemType = TypeUtils.getCollectionItemType(type);
        try {
            parser.parseArray(itemType, list, fieldName);
        } catch (JSONException e) {
            // When the value is not an array, it is read as a plain JSON object into a HashMap. If
            // that fails too, an empty map is returned instead of an error.
            try {
                return (T) MapDeserializer.instance.deserialze(parser, HashMap.class, fieldName);
            } catch (JSONException e2) {
                return (T) new HashMap();
            }
        }

        Map map = new HashMap();
        Iterator its = list.iterator();
        String key = null;
        // i counts only non-null elements, because continue skips the increment. Under the default
        // case, [a, null, b] therefore gets the keys "0" and "1".
        int i = 0;
        while (its.hasNext()) {
            Object obj = its.next();
            if(obj==null){
                continue;
            }
            // The bean is built only to read its key; the map value is the original element.
            // Elements that share a key overwrite earlier ones, since HashMap.put keeps the last.
            switch (fieldName.toString()){
                case "gateways":key = ((GatewayModel) toJavaBean(obj, GatewayModel.class)).getId();break;
                case "groups":key = ((ArtifactModel) toJavaBean(obj, ArtifactModel.class)).getId();break;
                case "tasks":key = ((ActivityModel) toJavaBean(obj, ActivityModel.class)).getId();break;
                case "executionListeners":key = ((ListenerModel) toJavaBean(obj, ListenerModel.class)).getEvent();break;
                case "sequenceFlows":key = ((SequenceFlowModel) toJavaBean(obj, SequenceFlowModel.class)).getId();break;
                case "documentationModels":key = ((ProcessDocumentModel) toJavaBean(obj, ProcessDocumentModel.class)).getId();break;
                case "processVars":key = ((ProcessVarModel) toJavaBean(obj, ProcessVarModel.class)).getVariableName();break;
                case "events":key = ((EventModel) toJavaBean(obj, EventModel.class)).getId();break;
                case "messages":key = ((MessageModel) toJavaBean(obj, MessageModel.class)).getName();break;
                case "signals":key = ((SignalModel) toJavaBean(obj, SignalModel.class)).getName();break;
                default: key = i+"";
            }
            map.put(key,obj);
            i++;
        }
        return (T) map;
    }

    @Override
    public int getFastMatchToken() {
        return 0;
    }

    /**
     * Signals are assembled field by field from name and type, and type is parsed as a QName only
     * when it is non-empty. Other JSON objects go through fastjson bean conversion, and anything
     * else is returned unchanged.
     */
    private Object toJavaBean(Object obj,Class clazz){
        if(SignalModel.class.equals(clazz)){
            //信号节点按属性逐个构造SignalModel
            JSONObject objJson = (JSONObject)obj;
            SignalModel signalModel = new SignalModel();
            signalModel.setName(objJson.getString("name"));
            if(UtilString.isNotEmpty(objJson.getString("type"))){
                signalModel.setType(QName.valueOf(objJson.getString("type")));
            }
            return signalModel;
        }else if(obj instanceof JSONObject){
            return JSONObject.toJavaObject((JSONObject) obj,clazz);
        }
        return obj;
    }
}
