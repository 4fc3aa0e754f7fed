package com.lorranix.hlstv.util;

import com.lorranix.hlstv.model.Channel;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class M3uParser {

  public ParsedPlaylist parse(String playlist) {
    ArrayList<String> temp = new ArrayList<>(Arrays.asList(playlist.split("#EXTINF:")));
    temp.remove(0);
    Channel[] played =
        parseEntries(temp.toArray(new String[temp.size()]));
    return new ParsedPlaylist(played);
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
