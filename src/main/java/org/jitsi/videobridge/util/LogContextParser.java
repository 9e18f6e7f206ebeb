package org.jitsi.videobridge.util;

import java.util.HashMap;
import java.util.Map;

public class LogContextParser
{
    /**
     * Expects one enclosing bracket on each side and at least one key=value item; e.g. "[a=1 b=x
     * y]" gives a=1 and b="x y". A value containing '=' keeps only the text before its next '='.
     */
    public static Map<String, String> parseContext(String context)
    {
        // Remove brackets
        context = context.substring(1, context.length() - 1);
        // Split the individual items. Note that some of these may be invalid: for string-valued items with spaces
        // inside, the string will contain spaces.
        String[] split = context.split("\\s");

        // Discard invalid elements: iterate the array, but recombine elements that don't have an '=' sign
        // inside, until we get to one that does.
        Map<String, String> result = new HashMap<>();
        String buffer = null;
        // Stops one short because each step looks at the next item; the last item is handled after
        // the loop.
        for (int i = 0; i < split.length - 1; i++)
        {
            String current = split[i];
            String next = split[i + 1];
            if (!next.contains("="))
            {
                if (buffer == null)
                {
                    buffer = current;
                }
                buffer += " ";
                buffer += next;
            }
            else
            {
                String entry = buffer == null ? current : buffer;
                String[] entrySplit = entry.split("=");
                result.put(entrySplit[0], entrySplit[1]);
                buffer = null;
            }
        }

        // A pending buffer already includes the last item, so it must not be parsed a second time.
        if (buffer != null)
        {
            String[] entrySplit = buffer.split("=");
            result.put(entrySplit[0], entrySplit[1]);
        }
        else
        {
            String entry = split[split.length - 1];
            String[] entrySplit = entry.split("=");
            result.put(entrySplit[0], entrySplit[1]);
        }

        return result;
    }
}
