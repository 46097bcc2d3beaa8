/*
 * Four kinds of device request; broadcasts carry the constant's name.
 */
package com.pelvalin.widget;

public enum ActionType {
  GET("get"),
  SET("set"),
  UNSUBSCRIBE("unsubscribe"),
  SUBSCRIBE("subscribe")
  ;

  ActionType(String actionType) {

  }
}
