/*
 * Serializable record of one title, with episode lists kept per source. The full constructor
 * builds a one-source demo set, while the empty constructor leaves every field to be filled in one
 * by one when saved data is restored.
 */
package com.ixronor.app.cinema;

import java.io.Serializable;

public class Movie implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String title;
    public String category;
    public String remark;
    public String year;
    public String area;
    public String actors;
    public String summary;
    public int posterRes;
    public String posterUrl;
    public String sourceName;
    /**
     * episodeNames and episodeUrls hold the current source's lists; the constructor makes them the
     * very same array objects as sourceEpisodeNames[0] and sourceEpisodeUrls[0].
     */
    public String[] episodeNames;
    public String[] episodeUrls;
    public String[] sourceNames;
    public String[][] sourceEpisodeNames;
    public String[][] sourceEpisodeUrls;

    public Movie(
            int id,
            String title,
            String category,
            String remark,
            String year,
            String area,
            String actors,
            String summary,
            int posterRes,
            int episodeCount) {
        this.id = id;
        this.title = title;
        this.category = category;
        this.remark = remark;
        this.year = year;
        this.area = area;
        this.actors = actors;
        this.summary = summary;
        this.posterRes = posterRes;
        this.posterUrl = "";
        this.sourceName = "演示线路";
        // An episode count of zero or less still gives one entry. A single entry gets the one
        // feature label; otherwise labels are numbered from 1 with two digits, so a count of 12
        // gives 01 to 12, all pointing at Catalog.DEMO_VIDEO.
        int count = Math.max(1, episodeCount);
        episodeNames = new String[count];
        episodeUrls = new String[count];
        for (int i = 0; i < count; i++) {
            episodeNames[i] = count == 1 ? "正片" : "第" + twoDigits(i + 1) + "集";
            episodeUrls[i] = Catalog.DEMO_VIDEO;
        }
        sourceNames = new String[]{sourceName};
        sourceEpisodeNames = new String[][]{episodeNames};
        sourceEpisodeUrls = new String[][]{episodeUrls};
    }

    public Movie() {
    }

    /**
     * Pads only values below 10: 7 becomes "07", while 12 and 100 stay as they are.
     */
    private static String twoDigits(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }
}
