/*
 * Reads the SIM operator name and operator code for a given slot. It finds TelephonyManager
 * methods by name at run time and calls them through reflection with the slot number as an int
 * argument. On API 22 and above the slot methods join the two results with "-", and below that
 * they return an empty string. Any reflection failure is printed and becomes null for that part.
 */
package com.zalrebex.zangi.core.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.zalrebex.zangi.ZangiApplication;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.lang.reflect.Method;

public class  CarrierUtils {


    /**
     * Searches the public methods of the runtime TelephonyManager class for one whose name
     * contains methodKey and that takes a single int, then calls it with simNumber. Because
     * matching uses contains, the key "getSimOperator" also matches getSimOperatorName(int), but
     * an exact getSimOperator(int) replaces that match if present. Returns null when nothing
     * matches or the call fails.
     */
    private static String findCarrierMethodName(final Context context, String methodKey, int simNumber) {
        String methodName = null;
        String simInfo = null;

        final TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            final Class<?> activityManagerServiceClass = Class.forName(telephony.getClass().getName());

            final Method[] methods = activityManagerServiceClass.getMethods();
            // an exact name match wins, otherwise the last matching method that takes a single int
            for (final Method method : methods) {
                final String name = method.getName();

                if (name.contains(methodKey)) {
                    final Class<?>[] paramTypes = method.getParameterTypes();
                    if (paramTypes.length == 1) {
                        final Class<?> type = paramTypes[0];

                        if (type.getName().equals("int")) {
                            if (methodName == null || !methodName.equals(methodKey)) {
                                methodName = name;
                            }
                        }
                    }
                }

            }
        } catch (final ClassNotFoundException e) {
            ThrowableExtension.printStackTrace(e);
        }

        if (methodName != null) {
            try {
                simInfo = invokeCarrierMethod(telephony, methodName,simNumber, false);
            } catch (final Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        return simInfo;
    }


    /**
     * A simNumber of -1 selects the no-argument overload. isPrivate picks getDeclaredMethod, which
     * sees non-public methods declared on that exact class, instead of getMethod, which sees
     * public ones including inherited ones. Returns the result's toString, or null when the result
     * is null or any exception occurs.
     */
    private static String invokeCarrierMethod(TelephonyManager telephony, String methodName, int simNumber, boolean isPrivate) {
        try {
            final Class<?> telephonyClass = Class.forName(telephony.getClass().getName());

            Class<?>[] parameter = new Class[1];
            parameter[0] = int.class;

            Object result = null;

            final Method method = (simNumber != -1) ? (isPrivate ? telephonyClass.getDeclaredMethod(methodName, parameter) : telephonyClass.getMethod(methodName, parameter)) : (isPrivate ? telephonyClass.getDeclaredMethod(methodName) : telephonyClass.getMethod(methodName));

            Object[] arguments = new Object[1];
            arguments[0] = simNumber;

            if (method != null) {
                result = (simNumber != -1) ? method.invoke(telephony, arguments) : method.invoke(telephony);
            }

            if (result != null) {
                result = result.toString();
            }

            Logger.d("ZangiCarrierUtils", "Result: " + result);

            return result == null ? null : result.toString();
        } catch (final Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }


    public static String getSimInfoSlot1(Context context) {
        if(ZangiApplication.getSDKVersion()>= 22) {
            // String concatenation turns a null part into "null", so two failed lookups give
            // "null-null".
            return findCarrierMethodName(context, "getSimOperatorName",1) + "-" + findCarrierMethodName(context, "getSimOperator", 1);
        }
        else if(ZangiApplication.getSDKVersion()>= 21) {
            return "";
        }
        else {
            return "";
        }
    }

    public static String getSimInfoSlot2(Context context) {
        if(ZangiApplication.getSDKVersion()>= 22) {
            // Works the same way as slot 1 but passes 2 as the slot argument to both lookups.
            return findCarrierMethodName(context, "getSimOperatorName",2) + "-" + findCarrierMethodName(context, "getSimOperator", 2);
        }
        else if(ZangiApplication.getSDKVersion()>= 21) {
            return "";
        }
        else {
            return "";
        }
    }

}
