/*
 * Models a doorphone IQ in its own namespace whose child element carries an id, camera and switch
 * addresses, a title and a state, all as attributes. The nested enum gives each state the
 * lowercase text that serialization writes and the provider matches. The two-argument constructor
 * leaves camera, switch and title null.
 */
package com.pelvalin.protocol.doorphone;

import org.jivesoftware.smack.packet.IQ;

public class DoorphoneIQ extends IQ {

  public enum State {

    RINGING("ringing"),
    ACKNOWLEDGE("acknowledge"),
    ACKNOWLEDGED("acknowledged");

    private final String state;

    State(String state) {
      this.state = state;
    }

    /**
     * Returns the wire text, so RINGING gives ringing, which is the exact string the provider
     * compares against.
     */
    @Override
    public String toString() {
      return state;
    }
  }
  public static final String ELEMENT_NAME = "doorphone";

  public static final String NAMESPACE = "urn:hermess:doorphone";

  private final String id;

  private final State state;

  private String cameraJid;

  private String switchJid;

  private String title;

  public DoorphoneIQ(String id, String cameraJid, String switchJid, String title, State state) {
    super(ELEMENT_NAME, NAMESPACE);
    this.id = id;
    this.cameraJid = cameraJid;
    this.switchJid = switchJid;
    this.title = title;
    this.state = state;
  }

  public DoorphoneIQ(String id, State state) {
    super(ELEMENT_NAME, NAMESPACE);
    this.id = id;
    this.state = state;
  }

  public String getDoorphoneId() {
    return id;
  }

  public String getCameraJid() {
    return cameraJid;
  }

  public String getSwitchJid() {
    return switchJid;
  }

  public String getTitle() {
    return title;
  }

  public State getDoorphoneState() {
    return state;
  }

  @Override
  protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {

    // Each attribute is written only when non-null, so an IQ from the two-argument constructor
    // carries just id and state.
    if (id != null) {
      xml.attribute("id", id);
    }

    if (cameraJid != null) {
      xml.attribute("camera", cameraJid);
    }

    if (switchJid != null) {
      xml.attribute("switch", this.switchJid);
    }

    if (title != null) {
      xml.attribute("title", this.title);
    }

    if (state != null) {
      xml.attribute("state", state.toString());
    }

    // Ends the opening tag after all attributes, which the builder needs before the element can be
    // closed.
    xml.rightAngleBracket();

    return xml;
  }
}
