/*
 * Gives Smack proxy settings whose address rotates through a host list, one host per
 * getProxyAddress call, while type, port and credentials stay fixed.
 */
package org.jitsi.videobridge.xmpp.muc;

import java.net.Proxy;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.proxy.ProxyInfo;

public class RoundRobinHostProxyInfo extends ProxyInfo
{

    private final List<String> hosts;

    private final AtomicInteger counter = new AtomicInteger(0);

    /**
     * Creates a new RoundRobinHostProxyInfo   */
    public RoundRobinHostProxyInfo(ProxyType pType, List<String> hosts, int pPort, String pUser, String pPass)
    {
        super(pType, null, pPort, pUser, pPass);
        this.hosts = hosts;
    }

    /**
     * Returns the next host from the list, cycling through them in order.
     */
    public String getProxyAddress()
    {
        // floorMod keeps the index valid after the shared counter wraps to negative. For example,
        // three hosts give indexes 0, 1, 2, 0. An empty list throws ArithmeticException.
        return hosts.get(Math.floorMod(counter.getAndIncrement(), hosts.size()));
    }

    public Proxy toJavaProxy()
    {
        throw new UnsupportedOperationException();

    }
}
