/*
 * Turns each #EXTINF chunk into a Channel, numbered by playlist order. Text after the first line
 * break becomes the trimmed stream URL, and the first line holds the attributes and title. The
 * name is the last comma-separated piece with no "=". Semicolon-separated key=value pairs set id,
 * category and thumb.
 */
package com.lorranix.hlstv.util;

import com.google.common.primitives.Ints;
import com.lorranix.hlstv.model.Channel;

public class M3uTextParser extends M3uParser {

  @Override
  protected Channel[] parseEntries(String[] playlistEntries) {
    Channel[] channels = new Channel[playlistEntries.length];
    for (int i = 0; i < playlistEntries.length; i++) {
      String channel = playlistEntries[i];
      channels[i] = new Channel();
      channels[i].setOrder(i);

      // Each chunk needs a line break. Without one, indexOf returns -1 and substring throws.
      channels[i].setUrl(channel.substring(channel.indexOf("\n")).trim());

      channel = channel.substring(0, channel.indexOf("\n"));

      String[] channelsCommas = channel.split(",");

      for (String tempChannel : channelsCommas) {
        if (!tempChannel.contains("=")) {
          channels[i].setName(tempChannel);
        }
      }

      if (channel.contains(";")) {
        String[] channelsSemicolons = channel.split(";");
        for (String temp : channelsSemicolons) {
          if (temp.contains("=")) {
            String prop = temp.substring(0, temp.indexOf("=")).trim();
            String value;

            // The comma that ends the last attribute also starts the title. For example,
            // "thumb=a.png,News" gives the value "a.png" and the name "News".
            if (temp.contains(",")) {
              String title = temp.substring(temp.indexOf(",") + 1, temp.length());
              channels[i].setName(title.trim());
              value = temp.substring(temp.indexOf("=") + 1, temp.indexOf(",")).trim();
            } else {
              value = temp.substring(temp.indexOf("=") + 1, temp.length()).trim();
            }

            switch (prop) {
              case "id":
                // Ints.tryParse yields null for an id that is not numeric.
                channels[i].setNumber(Ints.tryParse(value));
                break;
              case "category":
                channels[i].setCategory(value.toUpperCase());
                break;
              case "thumb":
                if (!value.isEmpty()) {
                  channels[i].setLogoUrl(value);
                }
                break;
            }
          }
        }
      }
    }
    return channels;
  }
}
