/*
 * Stand-in for the Appnext SDK's reflection helper (an ad service, not rebuilt here): calls a
 * public method by name, on the receiver or, with a null receiver, statically in the given class.
 */
package com.appnext.appnextsdk;

import java.util.ArrayList;
import java.util.List;

class Reflection {

    static class MethodCall {
        private final Object receiver;
        private final String methodName;
        private Class<?> owner;
        private final List<Class<?>> argumentTypes = new ArrayList<>();
        private final List<Object> arguments = new ArrayList<>();

        MethodCall(Object receiver, String methodName) {
            this.receiver = receiver;
            this.methodName = methodName;
            this.owner = receiver == null ? null : receiver.getClass();
        }

        MethodCall inClass(Class<?> owner) {
            this.owner = owner;
            return this;
        }

        MethodCall withArgument(Class<?> type, Object value) {
            argumentTypes.add(type);
            arguments.add(value);
            return this;
        }

        Object invoke() throws Exception {
            return owner.getMethod(methodName, argumentTypes.toArray(new Class<?>[0]))
                    .invoke(receiver, arguments.toArray());
        }
    }
}
