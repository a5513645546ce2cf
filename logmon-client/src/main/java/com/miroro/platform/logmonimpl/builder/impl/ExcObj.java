/*
 * Mutable holder for the exception details in a log payload: names, code locations, the message,
 * the stack as a raw object and as text, and the chain of inner exceptions. The public fields and
 * the getter/setter pairs reach the same storage, so values set either way are seen either way.
 * The setters store what they are given without checks.
 */
package com.miroro.platform.logmonimpl.builder.impl;

/**
 * Exception details type
 */
public class ExcObj {

    /**
     * Exception class name
     */
    @Deprecated
    public String exceptionName;

    /**
     * Root exception class name
     */
    @Deprecated
    public String rootExceptionName;

    /**
     * Location in which exception was originally created
     */
    @Deprecated
    public String originLocation;

    /**
     * Location of the first tenant method in the chain from which exception was resulted from
     */
    @Deprecated
    public String tenantLocation;

    /**
     * Rethrow location of the exception
     */
    @Deprecated
    public String rethrowLocation;

    /**
     * True when the exception has already been logged
     */
    @Deprecated
    public boolean alreadyLogged;

    /**
     * Exception message
     */
    @Deprecated
    public String exceptionMessage;

    /**
     * Stack trace object
     */
    @Deprecated
    public Object exceptionStack;

    /**
     * Text representation of the stack trace
     */
    @Deprecated
    public String textStack;

    /**
     * Chaining of inner exceptions
      */
    @Deprecated
    public String chain;


    public String getChain() {
        return chain;
    }

    public void setChain(String chain) {
        this.chain = chain;
    }

    /**
     * The String field is returned typed as CharSequence, so callers that need a String must
     * convert it or cast it back.
     */
    public CharSequence getExceptionName() {
        return exceptionName;
    }

    public void setExceptionName(String exceptionName) {
        this.exceptionName = exceptionName;
    }

    public String getRootExceptionName() {
        return rootExceptionName;
    }

    public void setRootExceptionName(String rootExceptionName) {
        this.rootExceptionName = rootExceptionName;
    }

    public String getOriginLocation() {
        return originLocation;
    }

    public void setOriginLocation(String originLocation) {
        this.originLocation = originLocation;
    }

    public String getTenantLocation() {
        return tenantLocation;
    }

    public void setTenantLocation(String tenantLocation) {
        this.tenantLocation = tenantLocation;
    }

    public String getRethrowLocation() {
        return rethrowLocation;
    }

    public void setRethrowLocation(String rethrowLocation) {
        this.rethrowLocation = rethrowLocation;
    }

    public boolean isAlreadyLogged() {
        return alreadyLogged;
    }

    public void setAlreadyLogged(boolean alreadyLogged) {
        this.alreadyLogged = alreadyLogged;
    }

    /**
     * As with getExceptionName, the String message comes back typed as CharSequence.
     */
    public CharSequence getExceptionMessage() {
        return exceptionMessage;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    /**
     * Typed Object, so any stack representation can be stored; callers must know its runtime type
     * to use it.
     */
    public Object getExceptionStack() {
        return exceptionStack;
    }

    public void setExceptionStack(Object exceptionStack) {
        this.exceptionStack = exceptionStack;
    }


    public String getTextStack() {
        return textStack;
    }

    public void setTextStack(String textStack) {
        this.textStack = textStack;
    }

    /**
     * Leaves every reference field null and alreadyLogged false.
     */
    public ExcObj() {
    }

    /**
     * alreadyLogged arrives as a Boolean and is unboxed into the primitive field, so passing null
     * throws NullPointerException.
     */
    public ExcObj(String exceptionName,
                  String rootExceptionName,
                  String originLocation,
                  String tenantLocation,
                  String rethrowLocation,
                  Boolean alreadyLogged,
                  String exceptionMessage,
                  Object exceptionStack,
                  String textStack,
                  String chain
    ) {
        this.exceptionName = exceptionName;
        this.rootExceptionName = rootExceptionName;
        this.originLocation = originLocation;
        this.tenantLocation = tenantLocation;
        this.rethrowLocation = rethrowLocation;
        this.alreadyLogged = alreadyLogged;
        this.exceptionMessage = exceptionMessage;
        this.exceptionStack = exceptionStack;
        this.textStack = textStack;
        this.chain = chain;
    }
}
