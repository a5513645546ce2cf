/*
 * Fills configuration beans from a Configuration by reflection, then calls the bean's lifecycle
 * callback. createBean creates the instance, caches per-class field defaults through
 * ensureDefaultValues, and hands over to populateBean. populateBean walks every non-final field
 * not marked @CCMIgnore up the class hierarchy, derives a property name, reads a typed value
 * through getValue, and falls back to the cached default or null; refreshBean runs the same pass
 * on an existing bean. The Type enum, looked up through SUPPORTED_TYPES, picks the converter:
 * string-to-number, char, boolean, array or list. Defaults are taken from the instance's initial
 * field values, so they must be cached before any field is overwritten.
 */
package com.miroro.platform.scm.client.impl;

import com.miroro.platform.scm.client.Configuration;
import com.miroro.platform.scm.client.annotation.CCMIgnore;
import com.miroro.platform.scm.client.annotation.CCMProperty;
import com.miroro.platform.scm.client.annotation.DefaultValue;
import com.miroro.platform.scm.client.annotation.PostInit;
import com.miroro.platform.scm.client.annotation.PostRefresh;
import com.miroro.platform.scm.client.context.Context;
import com.miroro.platform.scm.client.listener.ChangeLog;
import com.miroro.platform.services.scm.exceptions.UnresolvedException;
import com.miroro.platform.services.scm.logging.Logger;
import com.miroro.platform.services.scm.logging.LoggerFactory;
import com.miroro.platform.services.scm.util.CommonUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The unchecked suppression covers the casts of reflective results to T, Class<T> and T[] in the
 * generic helpers below.
 */
@SuppressWarnings("unchecked")
public class TypeUtil {
    
    private static final Logger LOG = LoggerFactory.getLogger(TypeUtil.class);
    
    public static final boolean DEF_BOOLEAN = false;
    public static final char DEF_CHAR = '\0';
    public static final byte DEF_BYTE = (byte) 0;
    public static final short DEF_SHORT = (short) 0;
    public static final int DEF_INT = 0;
    public static final long DEF_LONG = 0L;
    public static final float DEF_FLOAT = 0.0f;
    public static final double DEF_DOUBLE = 0.0d;
    
    /**
     * Maps the wrapper and the primitive class of each scalar type to one Type, e.g. int.class and
     * Integer.class both to INTEGER, so primitive and boxed members share one conversion path. It
     * is built once, in the static block at the end of the class.
     */
    private static final Map<Class<?>, Type> SUPPORTED_TYPES;
    
    private static final String ANOT_VALUE = "value";
    /**
     * Accessor patterns for interface methods. The capital letter required after the prefix keeps
     * names such as "island" or "getaway" from being stripped, so those are used unchanged as
     * property names.
     */
    private static final String METHOD_IS = "is[A-Z].*";
    private static final String METHOD_GET = "get[A-Z].*";
    
    /**
     * For each bean class, the default of each field, filled once by ensureDefaultValues and read
     * by populateBean; a field with no default is simply absent from the inner map. Entries are
     * never removed in this class, and the stored objects are reused as they are, so every bean of
     * a class that falls back to a default receives the same instance.
     */
    private static Map<Class<?>, Map<Field, Object>> fieldDefaultValues = new ConcurrentHashMap<>();
    
    /**
     * Static helpers only; no instances.
     */
    private TypeUtil() { }
        
    /**
     * Needs an accessible no-argument constructor. ensureDefaultValues runs on the fresh instance
     * before populateBean, so the initializer values are cached as defaults before configuration
     * values overwrite them. Checked reflection failures become IllegalArgumentException.
     */
    public static <T> T createBean(Configuration configuration, Class<T> clazz) {
        try {
            T bean = clazz.newInstance();
            
            ensureDefaultValues(bean);
            
            return populateBean(configuration, bean, null, false);
        } catch (InstantiationException | IllegalAccessException ex) {
            throw new IllegalArgumentException("Unable to instantiate the bean : " + clazz, ex);
        }
    }
    
    public static <T> T refreshBean(Configuration configuration, T bean, List<ChangeLog> changeLogs) {
        return populateBean(configuration, bean, changeLogs, true);
    }
    
    /**
     * Resolves a field's value from its declared and generic type; the generic type lets a List
     * field pick its element class.
     */
    public static Object getValue(Configuration configuration, String propertyName, Field f) {
        return getValue(configuration, propertyName, f, MemberType.FIELD, f.getType(), f.getGenericType());
    }
    
    /**
     * Same resolution for an interface accessor, typed by the method's return type, so a void
     * method yields null.
     */
    public static Object getValue(Configuration configuration, String propertyName, Method m) {
        return getValue(configuration, propertyName, m, MemberType.METHOD, m.getReturnType(), m.getGenericReturnType());
    }
    
    public static Object getDefaultValue(Field f) {
        return getDefaultValue(f, MemberType.FIELD, f.getType(), f.getGenericType(), f.getDeclaredAnnotations());
    }
    
    /**
     * Annotation default for an accessor method, typed by its return type.
     */
    public static Object getDefaultValue(Method m) {
        return getDefaultValue(m, MemberType.METHOD, m.getReturnType(), m.getGenericReturnType(), m.getDeclaredAnnotations());
    }
    
    public static String getPropertyName(Member member) {
        boolean isInterface = member.getDeclaringClass().isInterface();
        boolean isField = Field.class.isAssignableFrom(member.getClass());
        boolean isMethod = Method.class.isAssignableFrom(member.getClass());
        
        // Field and Method both extend AccessibleObject, and that class is what exposes
        // getAnnotation here.
        CCMProperty ccmProperty = AccessibleObject.class.cast(member).getAnnotation(CCMProperty.class);
        
        if(ccmProperty != null) {
            // E.g. an annotated field of a class passes, while an annotated method of a class or
            // field of an interface reaches the else branch and throws.
            if((isField && !isInterface) || (isMethod && isInterface)) {
                if(StringUtils.isNotBlank(ccmProperty.propertyName()))
                    return ccmProperty.propertyName();
            } else {
                throw new IllegalArgumentException("CCMProperty annotation is not allowed at : " + 
                        member + " of class : " + member.getDeclaringClass() + 
                        "\nCCMProperty annotation must be defined at field level only for" +
                        " a class and at method level only for an interface");
            }
        }
        
        if(isField && !isInterface)
            return member.getName();
       
        if(isMethod && isInterface) {
            Method m = (Method) member;
            
            // Unusable accessors are skipped with a warning instead of failing the whole bean.
            if(void.class.equals(m.getReturnType())) {
                LOG.warn("Ignoring the the member : {} of class : {} as void return types are not supported for CCM Resolution", 
                        m, m.getDeclaringClass());
                return null;
            }
            
            if(m.getParameterCount() > 0) {
                LOG.warn("Ignoring the the member : {} of class : {} as no method with one or more parameters are not supported"
                        + " for CCM Resolution", m, m.getDeclaringClass());
                return null;
            }
            
            String mName = member.getName();

            // The "is" test comes first. "isEnabled" passes "Enabled" to CommonUtil.toCamelCase,
            // and "getTimeout" passes "Timeout" the same way.
            if (mName.length() > 2 && mName.matches(METHOD_IS)) {
                return CommonUtil.toCamelCase(mName.substring(2));
            } else if (mName.length() > 3 && mName.matches(METHOD_GET)) {
                return CommonUtil.toCamelCase(mName.substring(3));
            }
        
            // A method with neither prefix, such as timeout(), is looked up under its own name.
            return mName;
        }
        
        return null;
    }
    
    /**
     * Works for wrappers too, because SUPPORTED_TYPES maps both classes: Integer.class gives 0 and
     * boolean.class gives false, while String, List, array and unsupported classes give null.
     */
    public static Object getPrimitiveDefault(Class<?> clazz) {
        return getClassType(clazz).getPrimitiveDefault();
    }
    
    /**
     * Precedence for each field: the configuration value, then the cached default, then null. The
     * lifecycle callback runs only after every field is set.
     */
    private static <T> T populateBean(Configuration configuration, T bean, List<ChangeLog> changeLogs, boolean refresh) {
        try {
            //Get the fields for which values needs to be resolved.
            Class<?> configClass = bean.getClass();
            List<Field> fields = new ArrayList<>();
            findAllFields(configClass, fields);
            Map<Field, Object> fieldDefaults = fieldDefaultValues.get(configClass);
            // Reached only when the class has no cached entry, e.g. refreshBean on a bean not made
            // by createBean. The defaults are then taken from whatever values the bean holds at
            // this moment.
            if(fieldDefaults == null) {
                fieldDefaults = ensureDefaultValues(bean);
            }
            
            //Set all the properties
            for (Field field : fields) {
                // Makes private and protected fields readable and writable; the reflective get and
                // set below would otherwise throw IllegalAccessException.
                field.setAccessible(true);
                
                String propertyName = getPropertyName(field);
                if(propertyName == null)
                    continue;
                Object defValue = fieldDefaults.get(field);
                Object fldValue = field.get(bean);
                
                Object ccmValue = getValue(configuration, propertyName, field);
                // Writes only when the value differs. Arrays compare by identity under equals, so
                // a freshly converted array always counts as different and is written.
                if (ccmValue != null) {
                    if (!ccmValue.equals(fldValue)) {
                        field.set(bean, ccmValue);
                    }
                } else if(defValue != null) {
                    if(!defValue.equals(fldValue)) {
                        field.set(bean, defValue);
                    }
                } else {
                    // Normally only reference fields reach here: ensureDefaultValues boxes a
                    // primitive field's initial value, which is never null, so a primitive field
                    // has a cached default unless reading it failed.
                    field.set(bean, null);
                }
            }
            
            // The callback sees the fully populated bean because it is invoked only after the
            // loop.
            if(refresh){
                //call the post refresh method
                invokePostRefreshMethod(bean, configuration.getName(), changeLogs, configuration.getContext());
            } else {
            	 //call the post init method
                invokePostInitMethod(bean, configuration.getName(), configuration.getContext());
            }
            
            return bean;
        } catch(RuntimeException ex) {
            throw ex;
        } catch(Exception ex) {
            throw new UnresolvedException("Exception while populating data for bean : " +
                    bean.getClass(), ex);
        }
    }
    
    /**
     * Scalars are read with a null default, so an absent property comes back as null and
     * populateBean can fall back. Any type outside the enum, such as a Map, an enum or an
     * ArrayList member, throws and aborts the whole population pass.
     */
    private static Object getValue(Configuration configuration, String propertyName, Member member, MemberType memberType, 
            Class<?> memberClass, java.lang.reflect.Type genericType) {
        if(void.class.equals(memberClass))
            return null;
        
        Type classType = getClassType(memberClass);
        
        switch(classType) {
            case STRING:
                return configuration.getString(propertyName);
            case BOOLEAN:
                return configuration.getBoolean(propertyName, null);
            case CHARACTER:
                return configuration.getCharacter(propertyName, null);
            case BYTE:
                return configuration.getByte(propertyName, null);
            case SHORT:
                return configuration.getShort(propertyName, null);
            case INTEGER:
                return configuration.getInteger(propertyName, null);
            case LONG:
                return configuration.getLong(propertyName, null);
            case FLOAT:
                return configuration.getFloat(propertyName, null);
            case DOUBLE:
                return configuration.getDouble(propertyName, null);
            case LIST:
                return toListValue(configuration, propertyName, member, memberType, memberClass, genericType);
            case ARRAY:
                return toArrayValue(configuration, propertyName, member, memberType, memberClass, genericType);
            default:
                throw new IllegalArgumentException("Unsupported type for " + memberType + " : " + member);
        } 
    }
    
    /**
     * Scans the member's annotations for the first whose type is declared inside DefaultValue (or
     * a supertype of it), e.g. DefaultValue.Array or DefaultValue.List, and reads its value
     * element. It returns on that first match, so later annotations are not examined.
     */
    private static Object getDefaultValue(Member member, MemberType memberType, Class<?> memberClass, 
            java.lang.reflect.Type genericType, Annotation[] annotations) {
        if(void.class.equals(memberClass) || annotations == null || annotations.length == 0)
            return null;
        
        try {
            for(Annotation eachAnot : annotations) {
                Class<? extends Annotation> anotType = eachAnot.annotationType();
                if(anotType.getEnclosingClass() != null && 
                        anotType.getEnclosingClass().isAssignableFrom(DefaultValue.class)) {
                    Method m = anotType.getMethod(ANOT_VALUE);
                    Object defValue = m.invoke(eachAnot);
                    Type classType = getClassType(memberClass);
                    
                    switch(classType) {
                        case LIST:
                            // List and array members carry a String[] value that the matching
                            // helper converts element by element.
                            return toListDefault(member, memberType, memberClass, genericType, anotType, defValue);
                        case ARRAY:
                            return toArrayDefault(member, memberType, memberClass, genericType, anotType, defValue);
                        case UNSUPPORTED:
                            throw new IllegalArgumentException("Unsupported @DefaultValue type used for " + memberType + 
                                    " : " + member);
                        default:
                            // For scalar types the value must be an instance of the wrapper class.
                            // The reflective read boxes it, so an Integer value fits both int and
                            // Integer members, while a String value on an int member throws.
                            if(defValue != null && !classType.getWrapperClass().isAssignableFrom(defValue.getClass()))
                                throw new IllegalArgumentException("Invalid annotation @DefaultValue used for " + memberType + 
                                    " : " + member);
                            return defValue;
                    }                                       
                }
            }
        } catch(IllegalArgumentException ex) {
            throw ex;
        } catch(Exception ex) {
            throw new UnresolvedException("Unable to extract @DefaultValue for " + memberType + " : " +
                    member, ex);
        }
        
        return null;
    }
    
    /**
     * Public entry point for caching a class's defaults. The map it returns is the one stored in
     * fieldDefaultValues and shared by all beans of that class. A null bean yields a new empty map
     * that is not cached.
     */
    public static <T> Map<Field, Object> ensureDefaultValues(T bean) {
        if(bean == null)
            return new ConcurrentHashMap<>();
        
        Class<?> beanClass = bean.getClass();
        // On a cache hit the given bean's own values are ignored, so defaults reflect only the
        // first instance that was seen.
        Map<Field, Object> defValueMap = fieldDefaultValues.get(beanClass);

        if(defValueMap != null)
            return defValueMap;
        
        // Two threads can build a map for the same class at once; each builds a complete map, and
        // the later put replaces the earlier one.
        defValueMap = new ConcurrentHashMap<>();

        List<Field> fields = new ArrayList<>();
        findAllFields(beanClass, fields);
        // Annotation defaults win over initializer values. E.g. `int timeout = 30` with no
        // annotation caches Integer 30, and a String field left null gets no entry. A
        // @DefaultValue of the wrong type throws from here, so createBean fails before any
        // population.
        for(Field field : fields) {
            field.setAccessible(true);
            Object defValue = getDefaultValue(field);
            if(defValue != null) {
                defValueMap.put(field, defValue);
            } else {
                //fall back to the value the field was initialized with
                try {
                    defValue = field.get(bean);
                    if(defValue != null) {
                        defValueMap.put(field, defValue);
                    }
                } catch(Exception ex) {
                    // A field that cannot be read is logged and left without a default.
                    LOG.warn(ex, "Unable to find the fields default value : {}", field);
                }
            }
        }
        // Published only once filled, so other threads never see a partial map.
        fieldDefaultValues.put(beanClass, defValueMap);
        return defValueMap;
    }
    
    private static <T> void invokePostInitMethod(T bean, String configName, Context context) {
        try {
            Method postInitMethod = null;
            Class<T> configClass = (Class<T>) bean.getClass();
            
            Method[] methods = configClass.getMethods();
            
            for (Method method : methods) {
                //Make the method accessible
                method.setAccessible(true);
                
                PostInit piAnot = method.getAnnotation(PostInit.class);
                if (piAnot != null) {
                    // The check fires when the second annotated method is met, so the message
                    // names both methods.
                    if (postInitMethod != null) {
                        throw new IllegalArgumentException("Only one @PostInit annotation allowed per class first : " + 
                                postInitMethod + ", second : " + method);
                    }
                    
                    //Verify return type
                    Class<?> returnType = method.getReturnType();
                    if(!void.class.equals(returnType))
                        throw new IllegalArgumentException("Method with @PostInit annotation can't have any return type except void : " +
                                method);
                    
                    
                    //Verify the parameters
                    String errorMessage = "Method with @PostInit annotation does not match parameters : " + method +
                            "\nSee @PostInit documentation for more details";
                    Parameter[] params = method.getParameters();
                    if(params.length != 2)
                        throw new IllegalArgumentException(errorMessage);
                    // Parameter types are compared with equals, so a subtype of Context or an
                    // Object parameter is rejected.
                    if(!params[0].getType().equals(String.class)) 
                        throw new IllegalArgumentException(errorMessage);
                    if(!params[1].getType().equals(Context.class))
                        throw new IllegalArgumentException(errorMessage);
                        
                    postInitMethod = method;
                }   
            }
            
            if(postInitMethod != null) {
                postInitMethod.setAccessible(true);
                postInitMethod.invoke(bean, configName, context);
            }
        } catch(RuntimeException ex) {
            throw ex;
        } catch(Exception ex) {
            throw new UnresolvedException("Exception while calling @PortInit method on bean : " + 
                    bean.getClass(), ex);
        }
    }
    
    private static <T> void invokePostRefreshMethod(T bean, String configName, List<ChangeLog> changeLogs,
            Context context) {
        try {
            Method postRefreshMethod = null;
            Class<T> configClass = (Class<T>) bean.getClass();
            
            Method[] methods = configClass.getDeclaredMethods();
            
            for (Method method : methods) {
                //Make the method accessible
                method.setAccessible(true);
                
                PostRefresh prAnot = method.getAnnotation(PostRefresh.class);
                
                if (prAnot != null) {
                    if (postRefreshMethod != null) {
                        throw new IllegalArgumentException("Only one @PostRefresh annotation allowed per class first : " + 
                                postRefreshMethod + ", second : " + method + "\nSee @PostRefresh documentation for more details");
                    }
                    
                    //Verify return type
                    Class<?> returnType = method.getReturnType();
                    if(!void.class.equals(returnType))
                        throw new IllegalArgumentException("Method with @PostRefresh annotation can't have any return type except void : " +
                                method + "\nSee @PostRefresh documentation for more details");
                    
                    //Verify the parameters
                    String errorMessage = "Method with @PostRefresh annotation does not match parameters : " + method +
                            "\nSee @PostRefresh documentation for more details";
                    Parameter[] params = method.getParameters();
                    if(params.length != 3)
                        throw new IllegalArgumentException(errorMessage);
                    if(!params[0].getType().equals(String.class)) 
                        throw new IllegalArgumentException(errorMessage);
                    if(!params[1].getType().equals(List.class))
                        throw new IllegalArgumentException(errorMessage);
                    // A raw List parameter makes getParameterizedType return a plain Class, so
                    // this cast throws ClassCastException, which the catch below passes on
                    // unchanged.
                    java.lang.reflect.Type[] genericParams = ((ParameterizedType) params[1].getParameterizedType()).getActualTypeArguments();
                    // The type argument must be exactly ChangeLog; List<Object> or a wildcard is
                    // rejected.
                    if(genericParams.length != 1 || !genericParams[0].equals(ChangeLog.class))
                        throw new IllegalArgumentException(errorMessage);
                    if(!params[2].getType().equals(Context.class))
                        throw new IllegalArgumentException(errorMessage);
                        
                    postRefreshMethod = method;
                }
            }
            
            if(postRefreshMethod != null) {
                postRefreshMethod.invoke(bean, configName, changeLogs, context);
            }
        } catch(RuntimeException ex) {
            throw ex;
        } catch(Exception ex) {
            throw new UnresolvedException("Exception while calling @PortRefresh method on bean : " + 
                    bean.getClass(), ex);
        }
    }
    
    /**
     * Trims before parsing. Null input, or text that BooleanUtils.toBooleanObject does not
     * recognise such as "maybe", returns defaultValue. E.g. " Yes " becomes "Yes" and yields TRUE.
     */
    private static Boolean toBoolean(String value, Boolean defaultValue) {
        Boolean bValue = BooleanUtils.toBooleanObject(value == null ? null : value.trim());
        return bValue != null ? bValue : defaultValue;
    }
    
    /**
     * A null input array returns null. An element that fails to parse takes defValue, or throws
     * when defValue is null: {"true","x"} gives {true,false} with defValue false and throws with
     * null. toArrayValue turns that throw into a null result, while toArrayDefault lets it escape.
     */
    private static boolean[] toBooleanArray(String[] values, Boolean defValue) {
        if (values == null) {
            return null;
        }
        boolean[] arrValue = new boolean[values.length];
        for (int i = 0; i < values.length; i++) {
            Boolean value = toBoolean(values[i], null);
            if (value == null) {
                if (defValue == null) {
                    throw new IllegalArgumentException("Unable to convert " + values[i] + "to boolean");
                } else {
                    value = defValue;
                }
            }
            arrValue[i] = value;
        }
        return arrValue;
    }
    
    /**
     * Strict boxed variant used by convertArrayType: every element must parse, there is no
     * fallback, and both the array and its elements must be non-null because each element is
     * trimmed.
     */
    private static Boolean[] toBooleanWArray(String[] sArray) {
        Boolean[] array = new Boolean[sArray.length];
        for(int i = 0; i < sArray.length; i++) {
            Boolean e = toBoolean(sArray[i].trim(), null);
            if (e == null) {
                throw new IllegalArgumentException(
                    "Unable to convert String value '" + sArray[i] + "' to a Boolean value"
                );
            }
            array[i] = e;
        }
        return array;
    }
    
    /**
     * No trimming is done, so " a" has length 2. null stays null, "" becomes '\0' (DEF_CHAR), two
     * or more characters return defaultValue, and a single character returns that character. E.g.
     * "ab" with defaultValue null gives null.
     */
    private static Character toCharacter(String value, Character defaultValue) {
        if (value == null) {
            return null;
        } else if (value.length() == 0) {
            return DEF_CHAR;
        } else if (value.length() > 1) {
            return defaultValue;
        }
        return value.charAt(0);
    }
    
    /**
     * Empty strings give '\0' rather than a failure; only strings longer than one character fall
     * to defValue or the exception. E.g. {"a","","bc"} with defValue 'z' gives {'a','\0','z'}.
     */
    private static char[] toCharArray(String[] values, Character defValue) {
        if (values == null) {
            return null;
        }
        char[] arrValue = new char[values.length];
        for (int i = 0; i < values.length; i++) {
            Character value = toCharacter(values[i], null);
            if (value == null) {
                if (defValue == null) {
                    throw new IllegalArgumentException("Unable to convert " + values[i] + "to char");
                } else {
                    value = defValue;
                }
            }
            arrValue[i] = value;
        }
        return arrValue;
    }
    
    /**
     * Unlike the numeric variants, elements are not trimmed here, so " x" fails and throws.
     */
    private static Character[] toCharWArray(String[] sArray) {
        Character[] array = new Character[sArray.length];
        for(int i = 0; i < sArray.length; i++) {
            Character e = toCharacter(sArray[i], null);
            if (e == null) {
                throw new IllegalArgumentException(
                    "Unable to convert String value '" + sArray[i] + "' to a Character value"
                );
            }
            array[i] = e;
        }
        return array;
    }
    
    /**
     * Null or empty input returns defaultValue. Anything else is trimmed and parsed, so
     * out-of-range text such as "300" or blank text such as "  " is logged and also returns
     * defaultValue.
     */
    private static Byte toByte(String value, Byte defaultValue) {
        if (value == null || value.isEmpty()) {
            return defaultValue;
        } else {
            try {
                return Byte.valueOf(value.trim());
            } catch (NumberFormatException ex) {
                LOG.warn("Unable to convert '{}' to Byte", value);
            }
            return defaultValue;
        }
    }
    
    /**
     * E.g. {"1","128"} throws with defValue null because 128 exceeds the byte range; with defValue
     * 0 it gives {1,0}.
     */
    private static byte[] toByteArray(String[] values, Byte defValue) {
        if (values == null) {
            return null;
        }
        byte[] arrValue = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            Byte value = toByte(values[i], null);
            if (value == null) {
                if (defValue == null) {
                    throw new IllegalArgumentException("Unable to convert " + values[i] + "to byte");
                } else {
                    value = defValue;
                }
            }
            arrValue[i] = value;
        }
        return arrValue;
    }
    
    /**
     * Each element is trimmed here and again inside toByte; any element that still fails to parse
     * throws immediately.
     */
    private static Byte[] toByteWArray(String[] sArray) {
        Byte[] array = new Byte[sArray.length];
        for(int i = 0; i < sArray.length; i++) {
            Byte e = toByte(sArray[i].trim(), null);
            if (e == null) {
                throw new IllegalArgumentException(
                    "Unable to convert String value '" + sArray[i] + "' to a Byte value"
                );
            }
            array[i] = e;
        }
        return array;
    }
    
    /**
     * Same rules as toByte within the short range: "40000" is logged and returns defaultValue.
     */
    private static Short toShort(String value, Short defaultValue) {
        if (value == null || value.isEmpty()) {
            return defaultValue;
        } else {
            try {
                return Short.valueOf(value.trim());
            } catch (NumberFormatException ex) {
                LOG.warn("Unable to convert '{}' to Short", value);
            }
            return defaultValue;
        }
    }
    
    /**
     * E.g. {"7"," 8 "} gives {7,8}, since toShort trims each element.
     */
    private static short[] toShortArray(String[] values, Short defValue) {
        if (values == null) {
            return null;
        }
        short[] arrValue = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            Short value = toShort(values[i], null);
            if (value == null) {
                if (defValue == null) {
                    throw new IllegalArgumentException("Unable to convert " + values[i] + "to short");
                } else {
                    value = defValue;
                }
            }
            arrValue[i] = value;
        }
        return arrValue;
    }
    
    /**
     * Strict boxed short variant for convertArrayType: the first unparseable element throws.
     */
    private static Short[] toShortWArray(String[] sArray) {
        Short[] array = new Short[sArray.length];
        for(int i = 0; i < sArray.length; i++) {
            Short e = toShort(sArray[i].trim(), null);
            if (e == null) {
                throw new IllegalArgumentException(
                    "Unable to convert String value '" + sArray[i] + "' to a Short value"
                );
            }
            array[i] = e;
        }
        return array;
    }
    
    /**
     * Integer.valueOf accepts a leading sign, so "-5" and "+5" parse, while "5.0" and "3000000000"
     * are logged and return defaultValue.
     */
    private static Integer toInteger(String value, Integer defaultValue) {
        if (value == null || value.isEmpty()) {
            return defaultValue;
        } else {
            try {
                return Integer.valueOf(value.trim());
            } catch (NumberFormatException ex) {
                LOG.warn("Unable to convert '{}' to Integer", value);
            }
            return defaultValue;
        }
    }
    
    /**
     * E.g. {"1","x","3"} gives {1,0,3} with defValue 0 and throws on "x" with defValue null.
     */
    private static int[] toIntArray(String[] values, Integer defValue) {
        if (values == null) {
            return null;
        }
        int[] arrValue = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            Integer value = toInteger(values[i], null);
            if (value == null) {
                if (defValue == null) {
                    throw new IllegalArgumentException("Unable to convert " + values[i] + "to int");
                } else {
                    value = defValue;
                }
            }
            arrValue[i] = value;
        }
        return arrValue;
    }
    
    /**
     * Strict boxed int variant for convertArrayType: no element fallback.
     */
    private static Integer[] toIntWArray(String[] sArray) {
        Integer[] array = new Integer[sArray.length];
        for(int i = 0; i < sArray.length; i++) {
            Integer e = toInteger(sArray[i].trim(), null);
            if (e == null) {
                throw new IllegalArgumentException(
                    "Unable to convert String value '" + sArray[i] + "' to an Integer value"
                );
            }
            array[i] = e;
        }
        return array;
    }
    
    /**
     * A type suffix is not accepted: "10L" is logged and returns defaultValue, while "10" parses.
     */
    private static Long toLong(String value, Long defaultValue) {
        if (value == null || value.isEmpty()) {
            return defaultValue;
        } else {
            try {
                return Long.valueOf(value.trim());
            } catch (NumberFormatException ex) {
                LOG.warn("Unable to convert '{}' to Long", value);
            }
            return defaultValue;
        }
    }
    
    /**
     * Same per-element fallback as toIntArray, within the long range.
     */
    private static long[] toLongArray(String[] values, Long defValue) {
        if (values == null) {
            return null;
        }
        long[] arrValue = new long[values.length];
        for (int i = 0; i < values.length; i++) {
            Long value = toLong(values[i], null);
            if (value == null) {
                if (defValue == null) {
                    throw new IllegalArgumentException("Unable to convert " + values[i] + "to long");
                } else {
                    value = defValue;
                }
            }
            arrValue[i] = value;
        }
        return arrValue;
    }
    
    /**
     * Strict boxed long variant for convertArrayType.
     */
    private static Long[] toLongWArray(String[] sArray) {
        Long[] array = new Long[sArray.length];
        for(int i = 0; i < sArray.length; i++) {
            Long e = toLong(sArray[i].trim(), null);
            if (e == null) {
                throw new IllegalArgumentException(
                    "Unable to convert String value '" + sArray[i] + "' to a Long value"
                );
            }
            array[i] = e;
        }
        return array;
    }
    
    /**
     * Float.valueOf accepts forms such as "1e3" (1000.0) and "NaN", so those parse rather than
     * returning defaultValue.
     */
    private static Float toFloat(String value, Float defaultValue) {
        if (value == null || value.isEmpty()) {
            return defaultValue;
        } else {
            try {
                return Float.valueOf(value.trim());
            } catch (NumberFormatException ex) {
                LOG.warn("Unable to convert '{}' to Float", value);
            }
            return defaultValue;
        }
    }
    
    /**
     * Same per-element fallback as the other primitive converters.
     */
    private static float[] toFloatArray(String[] values, Float defValue) {
        if (values == null) {
            return null;
        }
        float[] arrValue = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            Float value = toFloat(values[i], null);
            if (value == null) {
                if (defValue == null) {
                    throw new IllegalArgumentException("Unable to convert " + values[i] + "to float");
                } else {
                    value = defValue;
                }
            }
            arrValue[i] = value;
        }
        return arrValue;
    }
    
    /**
     * Strict boxed float variant for convertArrayType.
     */
    private static Float[] toFloatWArray(String[] sArray) {
        Float[] array = new Float[sArray.length];
        for(int i = 0; i < sArray.length; i++) {
            Float e = toFloat(sArray[i].trim(), null);
            if (e == null) {
                throw new IllegalArgumentException(
                    "Unable to convert String value '" + sArray[i] + "' to a Float value"
                );
            }
            array[i] = e;
        }
        return array;
    }
    
    /**
     * StringUtils.isEmpty covers the same null-or-empty cases as the other parsers, so the
     * behaviour matches them.
     */
    private static Double toDouble(String value, Double defaultValue) {
        if (value == null || StringUtils.isEmpty(value)) {
            return defaultValue;
        } else {
            try {
                return Double.valueOf(value.trim());
            } catch (NumberFormatException ex) {
                LOG.warn("Unable to convert '{}' to Double", value);
            }
            return defaultValue;
        }
    }
    
    /**
     * Same per-element fallback as the other primitive converters.
     */
    private static double[] toDoubleArray(String[] values, Double defValue) {
        if (values == null) {
            return null;
        }
        double[] arrValue = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            Double value = toDouble(values[i], null);
            if (value == null) {
                if (defValue == null) {
                    throw new IllegalArgumentException("Unable to convert " + values[i] + "to double");
                } else {
                    value = defValue;
                }
            }
            arrValue[i] = value;
        }
        return arrValue;
    }
    
    /**
     * Strict boxed double variant for convertArrayType.
     */
    private static Double[] toDoubleWArray(String[] sArray) {
        Double[] array = new Double[sArray.length];
        for(int i = 0; i < sArray.length; i++) {
            Double e = toDouble(sArray[i].trim(), null);
            if (e == null) {
                throw new IllegalArgumentException(
                    "Unable to convert String value '" + sArray[i] + "' to a Double value"
                );
            }
            array[i] = e;
        }
        return array;
    }
    
    /**
     * Builds an array of clazz and fills it by calling the public single-String constructor on
     * each untrimmed element. A missing constructor, or any failure while calling it, becomes
     * IllegalArgumentException naming the class.
     */
    private static <T> T[] toArray(String[] sArray, Class<T> clazz) {
        try {
        	Constructor<T> constructor = clazz.getConstructor(String.class);
        	T[] tArray = (T[])Array.newInstance(clazz, sArray.length);
        	for(int i = 0; i < sArray.length; i++) {
        	    tArray[i] = constructor.newInstance(sArray[i]);
        	}
        	
        	return tArray;
        } catch (NoSuchMethodException ex) {
            throw new IllegalArgumentException("Class does not support constructor with single String argument : "
                    + clazz.getName(), ex);
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            throw new IllegalArgumentException("Error while calling string argument constructor of class : "
                    + clazz.getName(), ex);
        }
    }
    
    /**
     * The annotation must be DefaultValue.Array, and its value is treated as String[]. Primitive
     * components convert strictly, with no element fallback: {"1","2"} gives int[]{1,2} and
     * {"1","x"} throws. A boxed component such as Integer[] gets Integer[]{1,2} from the same
     * strings through convertArrayType.
     */
    private static Object toArrayDefault(Member member, MemberType memberType, Class<?> memberClass, 
            java.lang.reflect.Type genericType, Class<? extends Annotation> anotType, Object defValue) {
        if(anotType != DefaultValue.Array.class)
            throw new IllegalArgumentException("Annotation @DefaultValue must be of type 'Array' for " + memberType +
                        " : " + member);
            
        Class<?> aClass = memberClass.getComponentType();
        if(aClass.isPrimitive()) {
            switch(getClassType(aClass)) {
                case BOOLEAN:
                    return toBooleanArray((String[]) defValue, null);
                case CHARACTER:
                    return toCharArray((String[]) defValue, null);
                case BYTE:
                    return toByteArray((String[]) defValue, null);
                case SHORT:
                    return toShortArray((String[]) defValue, null);
                case INTEGER:
                    return toIntArray((String[]) defValue, null);
                case LONG:
                    return toLongArray((String[]) defValue, null);
                case FLOAT:
                    return toFloatArray((String[]) defValue, null);
                case DOUBLE:
                    return toDoubleArray((String[]) defValue, null);
                default:
                    throw new IllegalArgumentException("Unsupported field type for " + memberType + " : " + member);
            }
        } else {
            switch(getClassType(aClass)) {
                case LIST:
                case ARRAY:
                case UNSUPPORTED:
                    throw new IllegalArgumentException("Unsupported field type for " + memberType + " : " + member);
                default:
                    return convertArrayType((String[]) defValue, aClass);
            }
        }
    }
    
    private static Object toArrayValue(Configuration configuration, String propertyName, Member member, MemberType memberType, 
            Class<?> memberClass, java.lang.reflect.Type genericType) {
        String arrDelimiter = getDelimiter(member);
        boolean arrUseElementDefault = shouldUseElementDefault(member);
        Class<?> aClass = memberClass.getComponentType();
        
        if(aClass.isPrimitive()) {
            // Separates the unsupported-type error, which must escape, from element conversion
            // errors, which the catch below swallows.
            boolean throwException = false;
            String[] values = configuration.getArray(propertyName, null, String.class, arrDelimiter);
            try {
                switch(getClassType(aClass)) {
                    case BOOLEAN:
                        // E.g. "1,x,3" for an int[] member gives {1,0,3} with useElementDefaults.
                        // Without it, toIntArray throws, the catch returns null, and populateBean
                        // falls back to the default.
                        return toBooleanArray(values, arrUseElementDefault ? DEF_BOOLEAN : null);
                    case CHARACTER:
                        return toCharArray(values, arrUseElementDefault ? DEF_CHAR : null);
                    case BYTE:
                        return toByteArray(values, arrUseElementDefault ? DEF_BYTE : null);
                    case SHORT:
                        return toShortArray(values, arrUseElementDefault ? DEF_SHORT : null);
                    case INTEGER:
                        return toIntArray(values, arrUseElementDefault ? DEF_INT : null);
                    case LONG:
                        return toLongArray(values, arrUseElementDefault ? DEF_LONG : null);
                    case FLOAT:
                        return toFloatArray(values, arrUseElementDefault ? DEF_FLOAT : null);
                    case DOUBLE:
                        return toDoubleArray(values, arrUseElementDefault ? DEF_DOUBLE : null);
                    default:
                        throwException = true;
                        throw new IllegalArgumentException("Unsupported field type for " + memberType + " : " + member);
                }
            } catch(IllegalArgumentException ex) {
                if(throwException)
                    throw ex;
                else
                    return null;
            } 
        } else {
            switch(getClassType(aClass)) {
                case STRING:
                    // String arrays are returned as the configuration gives them, without the
                    // null-element scan.
                    return configuration.getArray(propertyName, String.class, arrDelimiter);
                case LIST:
                case ARRAY:
                case UNSUPPORTED:
                    throw new IllegalArgumentException("Unsupported Array type for " + memberType + " : " + member);
                default:
                    // Without element defaults, any null element in the configured array discards
                    // the whole array, so the field takes its default; with element defaults the
                    // nulls are kept.
                    Object[] array = configuration.getArray(propertyName, aClass, arrDelimiter);
                    if(array != null && !shouldUseElementDefault(member)) {
                        for(Object value : array) {
                            if(value == null)
                                return null;
                        }
                    }
                    return array;
            }
        }
    }
    
    /**
     * The annotation must be DefaultValue.List. A raw List member gets a List<String>. Otherwise
     * the first type argument is cast to Class, so it must be a plain class such as Integer; a
     * wildcard or nested generic fails the cast. The result comes from Arrays.asList and is
     * fixed-size, so add or remove on it throws UnsupportedOperationException.
     */
    private static Object toListDefault(Member member, MemberType memberType, Class<?> memberClass, java.lang.reflect.Type genericType, 
            Class<? extends Annotation> anotType, Object defValue) {
                
        if(anotType != DefaultValue.List.class)
            throw new IllegalArgumentException("Annotation @DefaultValue must be of type 'List' for " + memberType +
                " : " + member);
                
        if(!ParameterizedType.class.isAssignableFrom(genericType.getClass())) {
            return Arrays.asList(convertArrayType((String[]) defValue, String.class));
        }
        java.lang.reflect.Type[] pTypes = ((ParameterizedType) genericType).getActualTypeArguments();
        if(pTypes.length == 0)
            throw new IllegalArgumentException("Unsupported type for " + memberType + " : " + member);
                        
        Class<?> pClass = (Class<?>) pTypes[0];
                        
        switch(getClassType(pClass)) {
            case LIST:
            case ARRAY:
            case UNSUPPORTED:
                throw new IllegalArgumentException("Unsupported field type for " + memberType + " : " + member);
            default:
                return Arrays.asList(convertArrayType((String[]) defValue, pClass));
        }
    }
    
    /**
     * Mirrors the boxed path of toArrayValue. A raw List or List<String> reads strings; other
     * element types are converted by the configuration, and a null element discards the whole list
     * unless element defaults are on.
     */
    private static Object toListValue(Configuration configuration, String propertyName, Member member, MemberType memberType, 
            Class<?> memberClass, java.lang.reflect.Type genericType) {
        String lstDelimiter = getDelimiter(member);
            
        if(!ParameterizedType.class.isAssignableFrom(genericType.getClass())) {
            return configuration.getList(propertyName, String.class, lstDelimiter);
        }
        java.lang.reflect.Type[] pTypes = ((ParameterizedType) genericType).getActualTypeArguments();
        if(pTypes.length == 0)
            throw new IllegalArgumentException("Unsupported type for " + memberType + " : " + member);
                        
        Class<?> pClass = (Class<?>) pTypes[0];
                        
        switch(getClassType(pClass)) {
            case STRING:
                return configuration.getList(propertyName, String.class, lstDelimiter);
            case LIST:
            case ARRAY:
            case UNSUPPORTED:
                throw new IllegalArgumentException("Unsupported List type for " + memberType + " : " + member);
            default:
                List<?> list = configuration.getList(propertyName, pClass, lstDelimiter);
                if(list != null && !shouldUseElementDefault(member)) {
                    for(Object value : list) {
                        if(value == null)
                            return null;
                    }
                }
                return list;
        }
    }
    
    /**
     * Null passes through as null. For String the same array is returned, not a copy; wrapper
     * types use the strict boxed converters; any other class goes through its String constructor.
     */
    private static <T> T[] convertArrayType(String[] sArray, Class<T> clazz) {
        if(sArray == null) return null;
                
        // T[] has to be an object array, so primitive element classes are rejected.
        if(clazz.isPrimitive())
            throw new IllegalArgumentException("Array of primitives is not supported : " + clazz);
                
        Type classType = getClassType(clazz);
        
        switch(classType) {
            case STRING:
                return (T[]) sArray;
            case BOOLEAN:
                return (T[]) toBooleanWArray(sArray);
            case CHARACTER:
                return (T[]) toCharWArray(sArray);
            case BYTE:
                return (T[]) toByteWArray(sArray);
            case SHORT:
                return (T[]) toShortWArray(sArray);
            case INTEGER:
                return (T[]) toIntWArray(sArray);
            case LONG:
                return (T[]) toLongWArray(sArray);
            case FLOAT:
                return (T[]) toFloatWArray(sArray);
            case DOUBLE:
                return (T[]) toDoubleWArray(sArray);
            default:
                return toArray(sArray, clazz);
        }
    }
    
    private static boolean shouldUseElementDefault(Member member) {
        boolean useElementDefault = false;
        CCMProperty ccmProperty = AccessibleObject.class.cast(member).getAnnotation(CCMProperty.class);
        if(ccmProperty != null){
            useElementDefault = ccmProperty.useElementDefaults();
        }
        return useElementDefault;
    }
    
    private static String getDelimiter(Member member) {
        String delimiter = ",";
        CCMProperty ccmProperty = AccessibleObject.class.cast(member).getAnnotation(CCMProperty.class);
        if(ccmProperty != null){
            if(StringUtils.isNotBlank(ccmProperty.delimiter())){
                delimiter = ccmProperty.delimiter();
            }
        }
        return delimiter;
    }
    
    private static void findAllFields(Class<?> clazz, List<Field> allFields) {
        if(Object.class.equals(clazz))
            return;
        
        Field[] fields = clazz.getDeclaredFields();
        
        for(Field field : fields) {
            if(field.getAnnotation(CCMIgnore.class) == null) {
                //Don't submit final fields
                int modifiers = field.getModifiers();
                if(Modifier.isFinal(modifiers)){
                    LOG.warn("Ignoring final field which is not marked with @CCMIgnore annotation as CCM can't manage it : {}",
                        field);
                } else {
                    allFields.add(field);
                }    
            }
        }
        
        findAllFields(clazz.getSuperclass(), allFields);
    }
    
    /**
     * Arrays are tested before the map lookup because array classes are never keys. The lookup is
     * by exact class, so a member typed ArrayList or an enum maps to UNSUPPORTED.
     */
    private static Type getClassType(Class<?> clazz) {
        if(clazz == null) {
            return Type.UNSUPPORTED;
        }
        
        if(clazz.isArray())
            return Type.ARRAY;
        
        Type type = SUPPORTED_TYPES.get(clazz);
        return type == null ? Type.UNSUPPORTED : type;
    }
    
    /**
     * Each constant names the wrapper and primitive classes registered for it and the primitive
     * zero value. STRING and LIST name one class; UNSUPPORTED and ARRAY name none, and ARRAY is
     * chosen through isArray instead.
     */
    private static enum Type {
        UNSUPPORTED(null, null, null),
        CHARACTER(Character.class, char.class, TypeUtil.DEF_CHAR),
        STRING(String.class, null, null),
        BYTE(Byte.class, byte.class, TypeUtil.DEF_BYTE),
        SHORT(Short.class, short.class, TypeUtil.DEF_SHORT),
        INTEGER(Integer.class, int.class, TypeUtil.DEF_INT),
        LONG(Long.class, long.class, TypeUtil.DEF_LONG),
        FLOAT(Float.class, float.class, TypeUtil.DEF_FLOAT),
        DOUBLE(Double.class, double.class, TypeUtil.DEF_DOUBLE),
        BOOLEAN(Boolean.class, boolean.class, TypeUtil.DEF_BOOLEAN),
        LIST(List.class, null, null),
        ARRAY(null, null, null);
        
        Class<?> wrapperClass;
        Class<?> primitiveClass;
        Object primitiveDefaultValue;
        
        Type(Class<?> wrapperClass, Class<?> primitiveClass, Object primitiveDefaultValue) {
            this.wrapperClass = wrapperClass;
            this.primitiveClass = primitiveClass;
            this.primitiveDefaultValue = primitiveDefaultValue;
        }
        
        Class<?> getWrapperClass() {
            return wrapperClass;
        }
        
        Class<?> getPrimitiveClass() {
            return primitiveClass;
        }
        
        Class<?>[] getMappedClasses() {
            return new Class<?>[] {wrapperClass, primitiveClass};
        }
        
        Object getWrapperDefault() {
            return null;
        }
        
        Object getPrimitiveDefault() {
            return primitiveDefaultValue;
        }
    }
    
    /**
     * Lower-case names shown in error messages, e.g. "Unsupported type for field : ...".
     */
    private static enum MemberType {
        FIELD("field"),
        METHOD("method");
        
        String displayName;
        
        private MemberType(String displayName) {
            this.displayName = displayName;
        }
        
        @Override
        public String toString() {
            return displayName;
        }
    }
    
    static {
        // Registers each constant's wrapper and primitive classes. Constants with a missing class
        // also store a null key, which getClassType never looks up because it returns UNSUPPORTED
        // for null first.
        Map<Class<?>, Type> map = new HashMap<>();
        
        for(Type type : Type.values()) {
            if(type.getMappedClasses() != null) {
                for(Class<?> clazz : type.getMappedClasses()) {
                    map.put(clazz, type);
                }
            }
        }
        
        // Read-only from here on; getClassType only reads it.
        SUPPORTED_TYPES = Collections.unmodifiableMap(map);
    }
}
