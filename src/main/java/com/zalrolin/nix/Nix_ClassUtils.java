/*
 * Reflection helpers that classify a class by its simple name and read or write an object's
 * properties through getter and setter methods named after its fields. Property access first finds
 * the declared field by name, then calls the method built from a prefix and the field name with
 * its first character capitalized. Lookup and invocation failures are caught and reported as null
 * or false.
 */
package com.zalrolin.nix;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class Nix_ClassUtils
{
    public static enum TypeClass
    {
        Integer, Float, Long, Double, String, Other, Boolean, Date
    }

    public static TypeClass typeClassSwitch(@SuppressWarnings("rawtypes") Class cls)
    {
        // Only the simple name is matched, so a class called Date or String in any package maps
        // the same way. A primitive class such as int has the simple name int and maps to Other.
        String typeName = cls.getSimpleName();

        if (typeName.equals("Float"))
            return TypeClass.Float;
        else if (typeName.equals("Integer"))
            return TypeClass.Integer;
        else if (typeName.equals("Double"))
            return TypeClass.Double;
        else if (typeName.equals("Float"))
            return TypeClass.Float;
        else if (typeName.equals("Long"))
            return TypeClass.Long;
        else if (typeName.equals("String"))
            return TypeClass.String;
        else if (typeName.equals("Boolean"))
            return TypeClass.Boolean;
        else if (typeName.equals("Date"))
            return TypeClass.Date;
        else
            return TypeClass.Other;
    }

    static public boolean isNumeric(@SuppressWarnings("rawtypes") Class cls)
    {
        // Integer, Float, Long and Double count as numeric; Boolean, Date, String and Other do
        // not.
        switch (typeClassSwitch(cls)) {
            case Integer:
            case Float:
            case Long:
            case Double:
                return true;

            default:
                return false;
        }
    }

    @Deprecated
    public static void setAttributesByHashMap(Object object, HashMap<String, Object> valueMap, boolean withSetPrefix)
    {
        // Each key is a property name; when one key fails, the loop moves on to the next.
        for (String name : valueMap.keySet()) {
            setAttributeByName(object, name, valueMap.get(name), withSetPrefix);
        }
    }

    @Deprecated
    public static Object getAttributeValueByField(Object object, Field field, boolean withGetterPrefix)
    {
        String getterPrefix = "";
        // A Boolean wrapper field named active is read through isActive, and a field named name
        // through getName. A primitive boolean field has the simple name boolean, maps to Other
        // and is read through getActive.
        if (withGetterPrefix)
            getterPrefix = (typeClassSwitch(field.getType()) == TypeClass.Boolean) ? "is" : "get";

        String method_name = getterPrefix + Nix_Utils.capitalizeFirstChar(field.getName());

        try
        {
            // getMethod finds only public methods, including inherited ones.
            Method method = object.getClass().getMethod(method_name);
            return method.invoke(object);
        }
        catch (NoSuchMethodException| IllegalAccessException| InvocationTargetException e) {}

        return null;
    }

    @Deprecated
    public static Field getFieldByName(Class cls, String strgName)
    {
        try
        {
            // getDeclaredField sees only fields declared in this exact class, so a field inherited
            // from a superclass gives null.
            return cls.getDeclaredField(strgName);
        }
        catch (SecurityException| NoSuchFieldException e) {}

        return null;
    }

    @Deprecated
    public static Object getValueByAttributeName(Object object, String name, boolean withGetterPrefix)
    {
        try
        {
            // A field missing from the runtime class yields null, the same result as a property
            // whose value is null.
            Field f = object.getClass().getDeclaredField(name);

            return getAttributeValueByField(object, f, withGetterPrefix);
        }
        catch (NoSuchFieldException e) {}

        return null;
    }

    @Deprecated
    public static boolean setAttributeByName(Object object, String name, Object value, boolean withSetPrefix)
    {
        String setter_prefix = "";
        if (withSetPrefix)
            setter_prefix = "set";

        String method_name = setter_prefix + Nix_Utils.capitalizeFirstChar(name);

        try
        {
            // The field is looked up only to learn the setter's parameter type; for example, a
            // field count of type int needs a public setCount(int).
            Field f = getFieldByName(object.getClass(), name);

            if (f == null)
                return false;

            Method method = object.getClass().getMethod(method_name, f.getType());
            if (method != null)
            {
                // invoke throws IllegalArgumentException when the value does not fit the parameter
                // type, and a null value for a primitive parameter fails the same way.
                method.invoke(object, value);
                return true;
            }
        }
        catch (IllegalAccessException| IllegalArgumentException| InvocationTargetException| NoSuchMethodException e) {}

        // Reached after any caught failure: the property name is logged and false is returned.
        Nlog.a("exception no set " + name);
        return false;
    }
}
