package org.jitsi.videobridge.util;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class TimestampFormatter
{
    public static final TimestampFormatter INSTANCE = new TimestampFormatter();

    /**
     * Format the given {@code ZonedDateTime} to an ISO 8601 string with the {@code Z} offset (e.g.
     * 1970-01-01T00:00:00Z for Epoch time).
     */
    public String format(ZonedDateTime dateTime)
    {
        // ISO_INSTANT converts to UTC and drops the zone, e.g. 02:00+02:00 becomes 00:00Z.
        // Fractional seconds appear only when nonzero.
        return DateTimeFormatter.ISO_INSTANT.format(dateTime);
    }
}
