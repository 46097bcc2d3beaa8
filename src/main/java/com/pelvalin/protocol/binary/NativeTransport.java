/*
 * Holds the attributes of a native transport element: priority, rate, role, address, port and
 * token. Every field is a boxed or reference type so null marks an absent attribute, and both
 * writers skip null fields. EndpointData fills an instance through the package-private constructor
 * and the setters while parsing.
 */
package com.pelvalin.protocol.binary;

public class NativeTransport
{
    public static final String KEY_ELEMENT_NAME = "native";
    public static final String KEY_PRIORITY = "priority";
    private Integer priority;
    public static final String KEY_RATE = "rate";
    private Integer rate;
    public static final String KEY_ROLE = "role";
    private Role role;
    public static final String KEY_ADDRESS = "address";
    private String address;
    public static final String KEY_PORT = "port";
    private Integer port;
    public static final String KEY_TOKEN = "token";
    private String token;

    /**
     * The parser starts from an empty instance and sets only the attributes it finds.
     */
    NativeTransport(){}

    public NativeTransport(Integer priority, Integer rate, Role role, String address, Integer port, String token)
    {
        this.priority = priority;
        this.rate = rate;
        this.role = role;
        this.address = address;
        this.port = port;
        this.token = token;
    }

    public enum Role{
        ACCEPTOR("acceptor"),
        INITIATOR("initiator");

        private final String role;

        private Role(String role)
        {
            this.role = role;
        }

        /**
         * Needs an exact lowercase match; any other text returns null, leaving the role unset.
         */
        public static Role parse(String role)
        {
            switch (role){
                case"acceptor":
                    return ACCEPTOR;

                case "initiator":
                    return INITIATOR;
            }
            return null;
        }

        public String getValue()
        {
            return role;
        }
    }

    public Integer getPriority() {
        return priority;
    }

    /**
     * The int parameter is autoboxed, so priority, rate and port setters cannot set a field back
     * to null; only the six-argument constructor can.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Integer getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
