/*
 * Servlet listener that copies each session attribute name into the shared
 * SessionAttributes.attributes map when it is added and drops it when it is removed. It also hooks
 * OnlineSessionRegistry into the session lifecycle.
 */
package com.lf.lfbase.common;

import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SessionAttributeListener implements HttpSessionListener, HttpSessionAttributeListener {
    /**
     * The map is keyed by name alone across all sessions, so removing an attribute in one session
     * drops the name even if other sessions still hold it.
     */
    public void attributeAdded(String name) {
        SessionAttributes.attributes.put(name, "");
    }

    public void attributeRemoved(String name) {
        SessionAttributes.attributes.remove(name);
    }

    // 容器的会话事件：登录（设置 login 属性）时登记在线会话，会话结束时注销
    public void sessionCreated(HttpSessionEvent se) {
    }

    public void sessionDestroyed(HttpSessionEvent se) {
        OnlineSessionRegistry.unregister(se.getSession());
    }

    public void attributeAdded(HttpSessionBindingEvent se) {
        attributeAdded(se.getName());
        if ("login".equals(se.getName())) {
            OnlineSessionRegistry.register(se.getSession());
        }
    }

    /**
     * Removing login leaves the session registered; only sessionDestroyed unregisters it.
     */
    public void attributeRemoved(HttpSessionBindingEvent se) {
        attributeRemoved(se.getName());
    }

    /**
     * Replacing an attribute, including login, changes neither the map nor the registry.
     */
    public void attributeReplaced(HttpSessionBindingEvent se) {
    }
}
