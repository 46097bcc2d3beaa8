/*
 * ObjectBox entity holding one integer widget id per record; its no-argument constructor serves
 * the library.
 */
package com.pelvalin.widget.storage;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

@Entity
public class WidgetID {
  @Id
  public long id;

  private int widgetId;

  // Needed for ObjectBox
  public WidgetID() {

  }

  public WidgetID(int widgetId) {
    this.widgetId = widgetId;
  }

  public int getWidgetId() {
    return widgetId;
  }
}
