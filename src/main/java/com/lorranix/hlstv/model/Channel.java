/*
 * Holds one playlist channel and works out which program is on now and which comes next from its
 * attached Epg, comparing program start and stop values with the current time in epoch seconds.
 * Equality and hashing use only name and number, so entries that differ only in url, category or
 * flags count as the same channel. The nested comparators sort by number, name or order. AppPrefs
 * keys favorites and locks by number, and falls back to url when number is null.
 */
package com.lorranix.hlstv.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Iterator;

/**
 * logoUrl and epg are transient, so both Java serialization and Gson skip them, and a playlist
 * restored from prefs comes back without them. The stored playlist keeps its keys "logo", "adult"
 * and "index".
 */
public class Channel  implements Serializable{


    private transient String logoUrl;


    @SerializedName("logo")
    private String category;

    private  String name;

    private String url;

    /**
     * Boxed, so it can be null; equals treats two null numbers as equal, while numberComparator
     * unboxes and needs both non-null.
     */
    private Integer number;

    @SerializedName("adult")
    private boolean favorite;

    private transient Epg epg;

    /**
     * Set only through setOrder and read only by orderComparator, defaulting to 0 when never set.
     */
    private  int order;

    @SerializedName("index")
    private int aspectRatio;

    public String getUrl() {
        return url;
    }

    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setEpg(Epg epg) {
        this.epg = epg;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getName() {
        return name;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Integer getNumber() {
        return number;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Channel channel = (Channel) o;

        // Url, favorite, order and the other fields are ignored, so two channels with the same
        // name and both numbers null are equal.
        if (!getName().equals(channel.getName())) return false;
        return getNumber() != null ? getNumber().equals(channel.getNumber()) : channel.getNumber() == null;

    }

    public boolean isFavorite() {
        return favorite;
    }

    public int getAspectRatio() {
        return aspectRatio;
    }

    public Program getCurrentProgram() {
        // The division gives seconds, matching the program start and stop values; the loop below
        // walks programs in list order and relies on them being sorted by start.
        long currentMillis=System.currentTimeMillis() / 1000;
        if (epg!=null) {
            for (Program program : epg.getPrograms()) {
                // A program is current when start < now <= stop: at now=1000 a program 900–1000
                // matches but one starting at 1000 does not, and the first program starting after
                // now ends the search because later ones start later still.
                if (program.getStartAt() < currentMillis && program.getStopAt() >= currentMillis) {
                    return program;
                } else if (program.getStartAt() > currentMillis) {
                    return null;
                }
            }
        }

        return null;
    }

    @Override
    public int hashCode() {
        // Name and number, as in equals; the name must be non-null here.
        int result = getName().hashCode();
        result = 31 * result + (getNumber() != null ? getNumber().hashCode() : 0);
        return result;
    }

    public Program getNextProgram(){
        long currentMillis=System.currentTimeMillis() / 1000;
        if (epg!=null) {
            for (Program program : epg.getPrograms()) {
                // The first program starting at or after now wins, so at now=1000 a program
                // starting at 1000 is next rather than current; without an epg the result is null.
                if (program.getStartAt() >= currentMillis) {
                    return program;
                }
            }
        }
        return null;
    }

    public static class ChannelComparators{
        public static final Comparator<Channel> numberComparator=new Comparator<Channel>() {
            @Override
            public int compare(Channel lhs, Channel rhs) {
                // Both numbers are unboxed, so each compared channel needs a non-null number.
                return lhs.number-rhs.number;
            }
        };

        public static final Comparator<Channel> nameComparator =new Comparator<Channel>() {
            @Override
            public int compare(Channel lhs, Channel rhs) {
                // Uses natural String ordering, which is case-sensitive, and needs non-null names
                // on both sides.
                return lhs.name.compareTo(rhs.name);
            }
        };

        public static final Comparator<Channel> orderComparator=new Comparator<Channel>() {
            @Override
            public int compare(Channel lhs, Channel rhs) {
                return lhs.order-rhs.order;
            }
        };
    }

}
