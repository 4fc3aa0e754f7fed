/*
 * Maps one guide entry from JSON with id, title, category and start and stop times. Channel
 * compares the start and stop values with the current time divided by 1000, so they are treated as
 * epoch seconds. Both are boxed Long values and are unboxed in those comparisons.
 */
package com.lorranix.hlstv.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Program {
    @SerializedName("id")
    @Expose
    private int programId;
    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("category")
    @Expose
    private String category;

    @SerializedName("start_at")
    @Expose
    private Long startAt;

    @SerializedName("stop_at")
    @Expose
    private Long stopAt;

    public String getTitle() {
        return title;
    }

    public Long getStartAt() {
        return startAt;
    }

    public String getCategory() {
        return category;
    }

    public Long getStopAt() {
        return stopAt;
    }

    @Override
    public String toString() {
        return "Program{" +
                "programId=" + programId +
                ", title='" + title + '\'' +
                ", category='" + category + '\'' +
                ", startAt=" + startAt +
                ", stopAt=" + stopAt +
                '}';
    }
}
