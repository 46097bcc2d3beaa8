package com.pelvalin.stubs.mdns;

import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Stand-in for what a home's network has: its server announced by mDNS (DNS-SD), with the served jmdns. It announces,
 * from an address of this machine, a service of the type and name that the app's sign-in looks for (the first label
 * of the user's domain) at the port of the REST stand-in's TLS listener.
 * <pre>Announcer &lt;address&gt; &lt;service type, such as _https._tcp&gt; &lt;name&gt; &lt;port&gt;</pre>
 * It runs until it is stopped.
 */
public final class Announcer {

    private Announcer() {
    }

    public static void main(String[] args) throws Exception {
        JmDNS jmdns = JmDNS.create(InetAddress.getByName(args[0]), "stand-in");
        jmdns.registerService(ServiceInfo.create(args[1] + ".local.", args[2], Integer.parseInt(args[3]),
                "the REST stand-in"));
        System.out.println("Announced " + args[2] + "." + args[1] + ".local. at " + args[0] + ":" + args[3]);
        Thread.currentThread().join();
    }
}
