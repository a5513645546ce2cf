package com.miroro.platform.scm.client.context.impl;

import com.miroro.platform.scm.client.context.Context;
import com.miroro.platform.services.scm.exceptions.UnresolvedException;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The consumer and scope are fixed here. These getters ignore the inherited service chain, so
 * setService and similar calls don't change what they return.
 */
public class ToolingContext extends BaseContext {

  private String consumer;
  private String scope;

  /**
   * Context with a fixed consumer and scope, copying the rest from the given
   * context.
   *
   * @param baseContext
   *          context to copy
   * @param consumer
   *          service name
   * @param scope
   *          scope to use
   */
  public ToolingContext(Context baseContext, String consumer, String scope) {
    super(baseContext);
    // The parent copy runs first, then both values must be non-blank.
    if (!(StringUtils.isBlank(consumer) || StringUtils.isBlank(scope))) {
      this.consumer = consumer;
      this.scope = scope;
    } else {
      throw new UnresolvedException(("Service name or scope cannot be null or blank"));
    }
  }

  @Override
  public String getConsumer() {
    return consumer;
  }

  @Override
  public String getService() {
    return consumer;
  }

  @Override
  public String getScope() {
    return scope;
  }

  @Override
  public List<String> getServiceNames() {
    // Returns a new fixed-size list on each call, so changes to it are not kept.
    return Arrays.asList(new String[] {consumer});
  }

}
