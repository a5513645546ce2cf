/*
 * Holds one service's scope template and the named parameter values substituted into it.
 * BaseContext keeps one bean per service in a map, changes the template and parameters through the
 * setters, and uses clone to give a copied context its own instances.
 */
package com.miroro.platform.scm.client.context.impl;

import java.util.HashMap;
import java.util.Map;

public class ScopeTemplateBean {

  private String service;
  private String scopeTemplate;
  /**
   * Starts empty so callers can put parameters without a null check. The three-argument
   * constructor and the setter can replace it with any map, including null.
   */
  private Map<String, String> scopeParamValueMap = new HashMap<>();

  public ScopeTemplateBean() {
  }

  public ScopeTemplateBean(String service, String scopeTemplate, Map<String, String> scopeParamValueMap) {
    this.service = service;
    this.scopeTemplate = scopeTemplate;
    this.scopeParamValueMap = scopeParamValueMap;
  }

  public String getService() {
    return service;
  }

  public void setService(String service) {
    this.service = service;
  }

  public String getScopeTemplate() {
    return scopeTemplate;
  }

  public void setScopeTemplate(String scopeTemplate) {
    this.scopeTemplate = scopeTemplate;
  }

  public Map<String, String> getScopeParamValueMap() {
    return scopeParamValueMap;
  }

  public void setScopeParamValueMap(Map<String, String> scopeParamValueMap) {
    this.scopeParamValueMap = scopeParamValueMap;
  }

  @Override
  @SuppressWarnings("CloneDoesntDeclareCloneNotSupportedException")
  public ScopeTemplateBean clone() {
    ScopeTemplateBean clone = new ScopeTemplateBean();
    clone.setService(this.getService());
    clone.setScopeTemplate(this.getScopeTemplate());
    Map<String, String> scopeParamValueMap = new HashMap<>();
    for (Map.Entry<String, String> entry : this.getScopeParamValueMap().entrySet()) {
      scopeParamValueMap.put(entry.getKey(), entry.getValue());
    }
    clone.setScopeParamValueMap(scopeParamValueMap);
    return clone;
  }

}
