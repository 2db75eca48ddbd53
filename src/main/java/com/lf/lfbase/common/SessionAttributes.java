/*
 * Holds the single application-wide synchronized map of session attribute names that
 * SessionAttributeListener maintains.
 */
package com.lf.lfbase.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class SessionAttributes {

    public static Map attributes = Collections
            .synchronizedMap(new HashMap());
}
