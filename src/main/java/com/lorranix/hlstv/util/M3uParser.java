/*
 * Splits M3U text into one chunk per #EXTINF tag. A subclass turns each chunk into a Channel, and
 * the result is wrapped in a ParsedPlaylist.
 */
package com.lorranix.hlstv.util;

import com.lorranix.hlstv.model.Channel;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class M3uParser {

  public ParsedPlaylist parse(String playlist) {
    ArrayList<String> entries = new ArrayList<>(Arrays.asList(playlist.split("#EXTINF:")));
    // Drops the text before the first tag, such as an #EXTM3U header. Input with no tag yields an
    // empty array.
    entries.remove(0);
    Channel[] channels =
        parseEntries(entries.toArray(new String[entries.size()]));
    return new ParsedPlaylist(channels);
  }

  protected abstract Channel[] parseEntries(String[] playlistEntries);

  public class ParsedPlaylist {

    private Channel[] entries;

    public ParsedPlaylist(Channel[] entries) {
      this.entries = entries;
    }

    public Channel[] getEntries() {
      return entries;
    }
  }
}
