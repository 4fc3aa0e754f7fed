/*
 * Maps one channel's program guide from JSON, where the keys channel_id, timeshift and list fill
 * the fields. Channel reads the program list to find current and next programs. The list field
 * starts as an empty list, so a guide whose JSON has no list key yields no programs.
 */
package com.lorranix.hlstv.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Epg {

    @SerializedName("channel_id")
    @Expose
    private int channelId;

    @SerializedName("timeshift")
    @Expose
    private String timeshift;

    @SerializedName("list")
    @Expose
    private ArrayList<Program> programs =new ArrayList<>();

    public int getChannelId() {
        return channelId;
    }

    public ArrayList<Program> getPrograms() {
        return programs;
    }

    @Override
    public String toString() {
        return "Epg{" +
                "channelId=" + channelId +
                ", programsList=" + programs +
                ", timeshift='" + timeshift + '\'' +
                '}';
    }
}
