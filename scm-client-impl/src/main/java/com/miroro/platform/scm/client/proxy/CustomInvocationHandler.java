/*
 * Turns a Gson JsonObject into a live implementation of a getter-only interface. invokeRecursively
 * builds a dynamic proxy whose handler holds the JSON object and a map from each bean read method
 * to its property name. Each getter call then looks up that key in invoke and converts the value
 * by the method's return type. Nested objects, and the interface elements of lists, maps and
 * arrays, become further proxies built the same way. The map is filled in only by
 * invokeRecursively, so handlers must be created through it rather than through the constructor
 * alone.
 */
package com.miroro.platform.scm.client.proxy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.miroro.platform.scm.client.exception.ClientRuntimeException;
import com.miroro.platform.services.scm.logging.Logger;
import com.miroro.platform.services.scm.logging.LoggerFactory;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomInvocationHandler implements InvocationHandler {

  private static final Logger LOG = LoggerFactory.getLogger(CustomInvocationHandler.class);
  /**
   * These are the prefixes that Type.toString puts before a class or interface name. Stripping
   * them leaves a name loadClass accepts, e.g. "interface com.x.Item" becomes "com.x.Item".
   */
  private static final String INTERFACE = "interface ";
  private static final String CLASS = "class ";

  public CustomInvocationHandler(JsonObject obj) {
    this.obj = obj;
  }

  private JsonObject obj;
  /**
   * Maps each getter of the proxied interface to its JSON key. invokeRecursively sets it after
   * construction, so a handler made only through the constructor throws ClientRuntimeException for
   * every call except toString.
   */
  private Map<Method, String> propertyNames = new HashMap<>();
  
  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    // toString is not a bean property, so it is answered before the key lookup
    if ("toString".equalsIgnoreCase(method.getName())) {
      return obj.toString();
    }

    String jsonKey = propertyNames.get(method);

    if (jsonKey == null) {
      throw new ClientRuntimeException("Could not find json key for method " + method.getName());
    }

    // A missing key or a JSON null reads as null, whatever the return type.
    JsonElement value = obj.get(jsonKey);
    if (value == null || value.isJsonNull()) {
      return null;
    }
    // The return type picks the conversion. Any type not matched below is treated as a nested
    // interface and wrapped in another proxy over the member object.
    String methodReturnType = method.getReturnType().getName();
    if (method.getReturnType() == String.class) {
      return obj.has(jsonKey) ? obj.get(jsonKey).getAsString() : null;
    } else if (method.getReturnType() == Integer.class || method.getReturnType() == int.class) {
      return handleIntReturnType(jsonKey);
    } else if (method.getReturnType() == Double.class || method.getReturnType() == double.class) {
      return handleDoubleReturnType(jsonKey);
    } else if (method.getReturnType() == Long.class || method.getReturnType() == long.class) {
      return handleLongReturnType(jsonKey);
    } else if (method.getReturnType() == Boolean.class || method.getReturnType() == boolean.class) {
      return handleBooleanReturnType(jsonKey);
    } else if (method.getReturnType() == List.class) {
      return handleListReturnType(method, jsonKey);
    } else if (method.getReturnType() == Map.class) {
      return handleMapReturnType(method, jsonKey);
    } else if (method.getReturnType().isArray()) {
      return handleArrayReturnType(method, jsonKey);
    } else if (method.getReturnType().isEnum()) {
      return handleEnumReturnType(method, jsonKey);
    } else {
      // getAsJsonObject throws ClassCastException when the member is a primitive or array rather
      // than an object.
      JsonObject memberJsonObj = obj.getAsJsonObject(jsonKey);
      Class<?> methodType = loadClass(methodReturnType);
      return invokeRecursively(memberJsonObj,methodType);
    }
  }

  /**
   * Creates a proxy of the interface clazz backed by a fresh handler over obj. Each Introspector
   * read method is keyed to its property name, e.g. getFirstName to firstName and isActive to
   * active. Any failure is logged and null is returned rather than thrown.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public <T> T invokeRecursively(JsonObject obj,Class<T> clazz ) {
    try {
      CustomInvocationHandler myHandler = new CustomInvocationHandler(obj);
      Class<?> proxy = Proxy.getProxyClass(clazz.getClassLoader(), clazz);
      BeanInfo beanInfo = Introspector.getBeanInfo(clazz);
      PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
      Map<Method, String> propNames = new HashMap<>();
      for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
        Method method = propertyDescriptor.getReadMethod();
        String propertyName = propertyDescriptor.getName();
        propNames.put(method, propertyName);
      }
      myHandler.propertyNames = propNames;
      return clazz.cast(proxy.getConstructor(InvocationHandler.class)
              .newInstance(myHandler));
    } catch (Exception e) {
      LOG.error(e, e.getMessage());
    }
    return null;
  }

  /**
   * Builds a HashMap keyed by the JSON member names. Every value must be a JSON object and becomes
   * a proxy of the map's second type argument.
   */
  private <T> Object handleMapReturnType(Method method, String jsonKey) throws ClassNotFoundException {
    JsonObject jsonObj = obj.getAsJsonObject(jsonKey);
    String paramType = getMapParamType(method);
    Map<String,Object> map = new HashMap<>();
    for(Map.Entry<String, JsonElement> entry:jsonObj.entrySet()){
      JsonObject paramTypeObj = entry.getValue().getAsJsonObject();
      map.put(entry.getKey(),invokeRecursively(paramTypeObj, loadClass(paramType)));
    }
    return map;
  }

  /**
   * Converts each element by the list's element type: strings are taken as is, interfaces become
   * proxies and enums go through valueOf. Any other element type, numbers included, throws
   * UnsupportedOperationException.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private Object handleListReturnType(Method method, String jsonKey) throws ClassNotFoundException {
    String paramType = getListParamType(method);
    Class<?> c = loadClass(paramType);
    JsonArray array = obj.getAsJsonArray(jsonKey);
    List<Object> returnList = new ArrayList<>();
    for (int i = 0; i < array.size(); i++) {
      JsonElement element = array.get(i);
      if (element == null) {
        returnList.add(null);
      } else if (c == String.class) {
        returnList.add(element.getAsString());
      } else if (c.isInterface()) {
        returnList.add(invokeRecursively(element.getAsJsonObject(), c));
      } else if (c.isEnum()) {
        Object enumValue = getEnumValue(element.getAsString(), (Class) c);
        returnList.add(enumValue);
      } else {
        throw new UnsupportedOperationException();
      }

    }
    return returnList;
  }

  /**
   * Follows the list rules but fills an array of the return type's component type. A null element
   * leaves its slot at the array default.
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  private Object handleArrayReturnType(Method method, String jsonKey) throws ClassNotFoundException {
    Class clazz = method.getReturnType().getComponentType();
    String paramType = clazz.getName();
    JsonArray jsonArray = obj.getAsJsonArray(jsonKey);
    Class<?> c = loadClass(paramType);
    Object o = Array.newInstance(c, jsonArray.size());
    for (int i = 0; i < jsonArray.size(); i++) {
      JsonElement element = jsonArray.get(i);
      if (element != null) {
        if (c == String.class) {
          Array.set(o, i, element.getAsString());
        } else if (c.isInterface()) {
          Array.set(o, i, invokeRecursively(element.getAsJsonObject(), c));
        } else if (c.isEnum()) {
          Object enumValue = getEnumValue(element.getAsString(), c);
          Array.set(o, i, enumValue);
        } else {
          throw new UnsupportedOperationException();
        }

      }
    }

    return o;
  }

  /**
   * Reads the member as a string and maps it to a constant of the declared enum return type.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private Object handleEnumReturnType(Method method, String jsonKey) throws ClassNotFoundException {
    JsonElement element = obj.get(jsonKey);
    String val = element == null ? null : element.getAsString();
    String methodReturnType = method.getReturnType().getName();
    Class clazz = loadClass(methodReturnType);
    return getEnumValue(val, clazz);
  }

  /**
   * Calls the enum's static valueOf reflectively, so matching is exact and case-sensitive. An
   * unknown name, such as "red" for a constant RED, ends in a logged exception and null.
   */
  private <T> T getEnumValue(String val, Class<T> clazz) {
    try {
      Method m = clazz.getMethod("valueOf", String.class);
      return clazz.cast(m.invoke(clazz, val));
    } catch (Exception e) {
      LOG.error(e, e.getMessage());
    }
    return null;
  }

  /**
   * getAsInt and the sibling getters below throw when the member is not convertible, e.g. a
   * non-numeric string.
   */
  private Object handleIntReturnType(String jsonKey) {
    JsonElement element = obj.get(jsonKey);
    return element == null ? null : element.getAsInt();
  }

  private Object handleDoubleReturnType(String jsonKey) {
    JsonElement element = obj.get(jsonKey);
    return element == null ? null : element.getAsDouble();
  }

  private Object handleLongReturnType(String jsonKey) {
    JsonElement element = obj.get(jsonKey);
    return element == null ? null : element.getAsLong();
  }

  private Object handleBooleanReturnType(String jsonKey) {
    JsonElement element = obj.get(jsonKey);
    return element == null ? null : element.getAsBoolean();
  }

  /**
   * Returns the name of the first type argument, e.g. the Item class name for List<Item>. A raw
   * List yields null.
   */
  private String getListParamType(Method method) {
    Type t = method.getGenericReturnType();
    if (t instanceof ParameterizedType) {
      ParameterizedType pt = (ParameterizedType) t;
      Type paramType = pt.getActualTypeArguments()[0];
      return paramType.toString().replace(INTERFACE, "").replace(CLASS, "");
    } else {
      return null;
    }
  }

  /**
   * Uses the second type argument, e.g. Map<String, Item> yields the Item name. Keys are always
   * the JSON member names.
   */
  private String getMapParamType(Method method) {
    Type t = method.getGenericReturnType();
    if (t instanceof ParameterizedType) {
      ParameterizedType pt = (ParameterizedType) t;
      Type paramType = pt.getActualTypeArguments()[1];
      return paramType.toString().replace(INTERFACE, "").replace(CLASS, "");
    } else {
      return null;
    }
  }

  /**
   * Resolves names through the calling thread's context class loader, not this class's own loader.
   */
  private Class<?> loadClass(String className) throws ClassNotFoundException {
    return Thread.currentThread().getContextClassLoader().loadClass(className);
  }
}
