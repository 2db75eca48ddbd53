package com.lf.lfbase.common;

public class SessionAttributeListener {
    public void attributeAdded(String name) {
        SessionAttributes.attributes.put(name, "");
    }

    public void attributeRemoved(String name) {
        SessionAttributes.attributes.remove(name);
    }
}
