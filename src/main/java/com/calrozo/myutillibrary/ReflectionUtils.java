/*
 * Copies property values from one object to another by reflection, pairing each public getter on
 * the source ("getX" or "isX") with a public "setX" on the destination. A pair is used only when
 * the setter's single parameter type exactly matches the getter's return type.
 */
package com.calrozo.myutillibrary;

import java.lang.reflect.Method;

public class ReflectionUtils {

    public static void cloneFields(Object source, Object destination) {

        // getMethods also returns inherited public methods such as getClass. Each one goes through
        // the same matching, and any failure, whether no setter, a getter that needs arguments, or
        // an invocation error, skips only that method.
        Method[] getterSetters = source.getClass().getMethods();

        for(Method m : getterSetters) {
            String mName = m.getName();
            try {
                if(mName.startsWith("get")) {
                    Method setter = destination
                            .getClass()
                            .getMethod(mName.replaceFirst("get", "set"), m.getReturnType());

                    Object value = m.invoke(source);

                    setter.invoke(destination, value);
                } else if(mName.startsWith("is")) {
                    Method setter = destination
                            .getClass()
                            .getMethod(mName.replaceFirst("is", "set"), m.getReturnType());

                    Object value = m.invoke(source);

                    setter.invoke(destination, value);
                }
            } catch (Exception e) {}
        }

    }
}
