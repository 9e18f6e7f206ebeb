/*
 * Callbacks for connection lifecycle events, each passing the affected TalkMucClient so one
 * listener can serve several clients.
 */
package org.jitsi.videobridge.xmpp.muc;

import org.jetbrains.annotations.NotNull;

public interface TalkConnectionStateListener
{
    void connected(@NotNull TalkMucClient mucClient);

    void closed(@NotNull TalkMucClient mucClient);

    void closedOnError(@NotNull TalkMucClient mucClient);

    void reconnecting(@NotNull TalkMucClient mucClient);

    void reconnectionFailed(@NotNull TalkMucClient mucClient);

    void pingFailed(@NotNull TalkMucClient mucClient);
}
