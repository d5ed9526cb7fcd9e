/*
 * Writes a HashMap field as a JSON array of its values by copying them into an ArrayList and
 * handing that list to fastjson's ListSerializer. The keys are dropped, and element order follows
 * HashMap iteration.
 */
package com.evvalio.bpms.bpmn.engine.model.def.json;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ListSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 将MAP转为JSONArray,排除endEvents
 */
public class MapValueSerializer implements ObjectSerializer {
    @Override
    public void write(JSONSerializer jsonSerializer, Object object, Object fieldName, Type type, int features) throws IOException {
        // A field named endEvents, and any value that is not a HashMap, produce no output here.
        if("endEvents".equals(fieldName)){
            return;
        }
        if (object instanceof HashMap) {
            type = ArrayList.class;
            List olist = new ArrayList();
            Object[] eleArray = ((HashMap) object).values().toArray();
            for (Object ele : eleArray) {
                olist.add(ele);
            }
            ListSerializer.instance.write(jsonSerializer, olist, fieldName, type, features);
        }
    }
}
