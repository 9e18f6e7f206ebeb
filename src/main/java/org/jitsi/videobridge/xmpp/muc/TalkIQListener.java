/*
 * An IQ handler whose client-aware overload falls back to the plain one, which returns null by
 * default.
 */
package org.jitsi.videobridge.xmpp.muc;

import org.jivesoftware.smack.packet.IQ;

public interface TalkIQListener
{
    default IQ handleIq(IQ iq){
        return null;}

    default IQ handleIq(IQ iq, TalkMucClient mucClient){
        return handleIq(iq);
    }
}
