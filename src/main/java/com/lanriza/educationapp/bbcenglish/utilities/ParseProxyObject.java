package com.lanriza.educationapp.bbcenglish.utilities;

import com.parse.ParseObject;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A serializable copy of a ParseObject's id and string fields, so a lesson can travel as an
 * Intent extra.
 */
public class ParseProxyObject implements Serializable {

    private static final long serialVersionUID = 1L;
    private String objectId;
    private HashMap<String, String> values = new HashMap<String, String>();

    public ParseProxyObject(ParseObject object) {
        objectId = object.getObjectId();
        for (String key : object.keySet()) {
            Object value = object.get(key);
            if (value instanceof String) {
                values.put(key, (String) value);
            }
        }
    }

    public String getString(String key) {
        return values.get(key);
    }

    public String getObjectId() {
        return objectId;
    }
}
