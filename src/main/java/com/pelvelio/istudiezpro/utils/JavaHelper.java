/*
 * Reflection helpers that read fields, find and call no-argument methods and constructors by name,
 * and turn reflective failures into default or null results. Most lookups walk from the runtime
 * class up through its superclasses, bypassing access modifiers with setAccessible.
 * getValueFromObject looks only at the object's own class, and invokeCtor neither walks the
 * hierarchy nor calls setAccessible. Also flattens a set of ObjectProxy into their ptr() values
 * and searches arrays using equals.
 */
package com.pelvelio.istudiezpro.utils;

import com.pelvelio.istudiezpro.bridge.ObjectProxy;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;

public class JavaHelper
{
    /**
     * Reads the first field named fieldName, walking up the hierarchy, as an int. Any exception,
     * whether a missing field or a non-int-compatible type, moves the search to the superclass, so
     * a same-named superclass field can answer instead. defaultValue is returned when no class
     * succeeds, and a null target throws NullPointerException.
     */
    static public int getFieldInt(Object target, String fieldName, int defaultValue)
    {
        for (Class<?> complexity = target.getClass(); complexity != null; )
        {
            try
            {
                Field field = complexity.getDeclaredField(fieldName);
                field.setAccessible(true);
            
                return field.getInt(target);
            }
            catch (Exception e)
            {
                complexity = complexity.getSuperclass();
            }
        }
        
        return defaultValue;
    }
    
    static public Method findMethod(Object obj, String methodName)
    {
        Method method = null;
    
        // Matches only zero-parameter methods, and the most derived declaration wins whatever its
        // visibility.
        for (Class<?> complexity = obj.getClass(); complexity != null; complexity = complexity.getSuperclass())
        {
            try
            {
                Method testMethod = complexity.getDeclaredMethod(methodName);
                if (null != testMethod)
                {
                    method = testMethod;
                    break;
                }
            }
            catch ( Exception e )
            {
                // i give up, search method in superclass...
            }
        }
    
        return method;
    }
    
    /**
     * Returns false when no method is found or the call fails, including when the method itself
     * throws. Static methods are invoked too, in which case obj is ignored.
     */
    public static boolean invokeMethod(Object obj, String methodName)
    {
        Method method = findMethod(obj, methodName);
    
        if (null != method)
        {
            method.setAccessible(true);
        
            try
            {
                method.invoke(obj);
                return true;
            }
            catch (IllegalAccessException e)
            {
                return false;
            }
            catch (InvocationTargetException e)
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Invokes with a null receiver, so only static methods succeed; an instance method of that
     * name throws NullPointerException, which is caught, and the search moves on. A void method
     * and a failed search both yield null.
     */
    public static Object invokeStaticMethod(Class objClass, String methodName)
    {
        for (Class<?> complexity = objClass; complexity != null; complexity = complexity.getSuperclass())
        {
            try
            {
                Method method = complexity.getDeclaredMethod(methodName);
                if (null != method)
                {
                    method.setAccessible(true);
                    return method.invoke(null);
                }
            }
            catch (Exception e)
            {
                // not found or failed, search method in superclass...
            }
        }
    
        return null;
    }
    
    /**
     * Uses only objClass's own no-argument constructor without setAccessible, so a private or
     * missing constructor, or an abstract class, yields null.
     */
    public static Object invokeCtor(Class objClass)
    {
        Object result = null;
        
        try
        {
            Constructor ctor = objClass.getDeclaredConstructor();
            if (null != ctor)
            {
                result = ctor.newInstance();
            }
        }
        catch (Exception e)
        {
            return null;
        }
        
        return result;
    }
    
    /**
     * Tries the zero-argument method first, then the field, both declared on the runtime class
     * only, so inherited members are not seen. If the method throws, the field is still tried, but
     * a method that returns null ends the lookup with null. Primitive results come back boxed.
     */
    public static Object getValueFromObject(Object obj, String methodName, String fieldName)
    {
        if (null == obj)
        {
            return null;
        }
        
        Class objClass = obj.getClass();

        Method method = null;
        try
        {
            Method testMethod = objClass.getDeclaredMethod(methodName);
            if (null != testMethod)
            {
                method = testMethod;
            }
        }
        catch (Exception e)
        {
            // no such method, try the field
        }
        
        if (null != method)
        {
            method.setAccessible(true);
            try
            {
                return method.invoke(obj);
            } catch (Exception e)
            {
            
            }
        }
        
        Field field = null;
        try
        {
            Field testField = objClass.getDeclaredField(fieldName);
            if (null != testField)
            {
                field = testField;
            }
        }
        catch (Exception e)
        {
            // no such field
        }
    
        if (null != field)
        {
            field.setAccessible(true);
            try
            {
                return field.get(obj);
            } catch (Exception e)
            {
            
            }
        }
        
        return null;
    }
    
    public static long[] unpackHashSet(HashSet<ObjectProxy> set)
    {
        if (null == set)
        {
            return null;
        }
    
        // The array is sized from set.size() before iterating, so the set must not change
        // meanwhile; a null element throws NullPointerException at ptr().
        long[] result = new long[set.size()];
    
        int idx = 0;
        for (ObjectProxy ptr : set)
        {
            result[idx++] = ptr.ptr();
        }
    
        return result;
    }
    
    public static int indexOf(Object[] array, Object value)
    {
        // A null or empty array gives -1, the first equal element wins, and a null slot throws
        // NullPointerException at equals.
        final int length = array != null ? array.length : 0;
        for (int idx = 0; idx < length; ++idx)
        {
            if (array[idx].equals(value))
            {
                return idx;
            }
        }
        
        return -1;
    }
}
