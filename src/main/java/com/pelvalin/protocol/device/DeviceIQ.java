/*
 * Builds an IQ that carries device feature data and writes that data as attributes of the IQ's
 * child element. Feature constructors name the child element after the feature. The two list
 * constructors use the pubsub items element name instead. Every constructor except the
 * DeviceData-list one fills data, while that one fills only dataList. getTimestamp copes with
 * either case.
 */
package com.pelvalin.protocol.device;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.pubsub.PubSubElementType;

/**
 * Device IQ carrying device feature data
 */
public class DeviceIQ extends IQ {

  /**
   * single device feature data
   */
  private DeviceData data;

  /**
   * list of device feature data
   */
  private List<DeviceData> dataList;

  public DeviceIQ(String feature, String namespace) {
    super(feature, namespace);
    this.data = new DeviceData(feature, namespace);
  }

  public DeviceIQ(List<String> items, String namespace) {
    // Each item string becomes a DeviceExtension added to this IQ as an extension under the items
    // element.
    super(PubSubElementType.ITEMS.getElementName(), namespace);

    List<ExtensionElement> list = new ArrayList<>();

    for (String item : items) {
      list.add(new DeviceExtension(item, namespace));
    }

    // The feature is null because the IQ stands for several items, and the namespace is kept for
    // getDeviceFeatureNamespace and for serialization.
    this.data = new DeviceData(null, namespace);

    addExtensions(list);

  }

  public DeviceIQ(String feature, String namespace, String value, String passcode, Map<String, String> attributes, String timestamp) {
    super(feature, namespace);
    // DeviceData takes passcode before value, the reverse of this constructor's parameter order,
    // and the timestamp string is converted by DeviceData.convertTimestamp before it is stored.
    this.data = new DeviceData(feature, namespace, passcode, value, attributes, DeviceData.convertTimestamp(timestamp));
  }

  /**
   * @param data instance containing device feature data
   */
  public DeviceIQ(DeviceData data) {
    super(data.getFeature(), data.getNamespace());
    this.data = data;
  }

  /**
   * @param dataList instance containing a list of device feature data
   */
  public DeviceIQ(List<DeviceData> dataList) {
    // The IQ namespace is taken from the first entry only; an empty list gives none. data stays
    // null here.
    super(PubSubElementType.ITEMS.getElementName(), dataList.isEmpty() ? null : dataList.get(0).getNamespace());
    this.dataList = dataList;

  }

  public DeviceData getData() {
    return data;
  }

  public List<DeviceData> getDataList() {
    return dataList;
  }

  public String getDeviceFeatureNamespace() {
    return data.getNamespace();
  }

  public String getDeviceFeature() {
    return data.getFeature();
  }

  @Override
  protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {

    // When only dataList is set, this method writes none of it and just closes the opening tag.
    if (this.data != null) {
      if (this.data.getValue() != null) {
        xml.attribute("value", this.data.getValue());
      }
      if (this.data.getPasscode() != null) {
        xml.attribute("passcode", this.data.getPasscode());
      }
      // Attributes go out in the map's key order, so a map of level to 5 writes level="5". With no
      // map, the namespace is written under the xmlns:ns declaration instead.
      if (this.data.getAttributes() != null) {
        for (String key : this.data.getAttributes().keySet()) {
          xml.attribute(key, this.data.getAttributes().get(key));
        }
      } else {
        xml.attribute("xmlns:ns", this.data.getNamespace());
      }
    }

    // The builder needs the opening tag ended before the child element's content and closing tag
    // follow.
    xml.rightAngleBracket();

    return xml;
  }

  public Date getTimestamp() {
    // data is null when the IQ was built from a DeviceData list, so no timestamp is available
    // then.
    if (data != null) {
      return data.getTimestamp();
    }
    return null;
  }
}
