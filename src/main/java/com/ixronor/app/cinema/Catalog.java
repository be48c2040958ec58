/*
 * Serves a fixed, in-memory set of twelve Movie records that are built once when the class loads
 * and never change size. Callers read them in one of four ways: the whole array, one entry by id,
 * the entries of one category, or a free-text search. Each lookup is a linear scan over the same
 * array. The two list methods return a new ArrayList on every call, while all() hands out the
 * backing array itself.
 */
package com.ixronor.app.cinema;

import com.ixronor.app.R;

import java.util.ArrayList;
import java.util.List;

public final class Catalog {
    /**
     * Public constant for other classes to use; no method in this class reads it.
     */
    public static final String DEMO_VIDEO = "https://storage.googleapis.com/gtv-videos-bucket/sample/ForBiggerBlazes.mp4";
    /**
     * Ids run from 1 to 12 with no repeats, so byId can match at most one entry. The first entry
     * also doubles as byId's fallback result, so it has to stay first.
     */
    private static final Movie[] MOVIES = new Movie[] {
        new Movie(1, "\u7eb8\u9875\u4e4b\u95f4", "\u7535\u89c6\u5267", "\u66f4\u65b0\u81f312\u96c6", "2026", "\u4e2d\u56fd\u5927\u9646", "\u6797\u5c7f\u3001\u987e\u5b81", "\u4e24\u4f4d\u6027\u683c\u8fe5\u5f02\u7684\u9752\u5e74\u5728\u65e7\u56fe\u4e66\u9986\u76f8\u9047\uff0c\u4ece\u4e00\u672c\u6ca1\u6709\u7f72\u540d\u7684\u624b\u7a3f\u91cc\uff0c\u627e\u5230\u4e86\u5f7c\u6b64\u4eba\u751f\u4e2d\u9057\u5931\u7684\u7b54\u6848\u3002", R.drawable.poster_01, 12),
        new Movie(2, "\u591c\u57ce\u534f\u8bae", "\u7535\u89c6\u5267", "\u516818\u96c6", "2026", "\u4e2d\u56fd\u5927\u9646", "\u5468\u6829\u3001\u7a0b\u91ce", "\u7a0b\u5e8f\u5458\u5728\u96e8\u591c\u6536\u5230\u4e00\u6bb5\u6765\u81ea\u672a\u6765\u7684\u4ee3\u7801\uff0c\u57ce\u5e02\u7684\u6bcf\u4e00\u6b21\u505c\u7535\uff0c\u90fd\u8ba9\u771f\u76f8\u79bb\u4ed6\u66f4\u8fd1\u4e00\u6b65\u3002", R.drawable.poster_02, 18),
        new Movie(3, "\u957f\u5b89\u706f\u5f71", "\u7535\u89c6\u5267", "\u516824\u96c6", "2025", "\u4e2d\u56fd\u5927\u9646", "\u9646\u6c89\u3001\u6c88\u781a", "\u706f\u5e02\u8fde\u73af\u5947\u6848\u7275\u51fa\u4e00\u6869\u5c18\u5c01\u65e7\u4e8b\uff0c\u5e74\u8f7b\u63a8\u5b98\u8e0f\u7740\u6708\u8272\uff0c\u5728\u957f\u5b89\u5df7\u964c\u5bfb\u627e\u6700\u540e\u7684\u8bc1\u4eba\u3002", R.drawable.poster_03, 24),
        new Movie(4, "\u96ea\u7ebf\u8425\u6551", "\u7535\u5f71", "1080P", "2026", "\u4e2d\u56fd\u5927\u9646", "\u97e9\u5cb3\u3001\u82cf\u79be", "\u66b4\u98ce\u96ea\u5c01\u9501\u5c71\u8c37\uff0c\u4e00\u652f\u6c11\u95f4\u6551\u63f4\u961f\u5728\u9ec4\u91d1\u65f6\u95f4\u5185\u9006\u98ce\u6500\u767b\uff0c\u53ea\u4e3a\u63a5\u56de\u5931\u8054\u7684\u79d1\u8003\u5c0f\u7ec4\u3002", R.drawable.poster_04, 1),
        new Movie(5, "\u661f\u5149\u68ee\u6797", "\u52a8\u6f2b", "\u516820\u96c6", "2026", "\u4e2d\u56fd\u5927\u9646", "\u5c0f\u6ee1\u3001\u963f\u91d1", "\u5144\u59b9\u4fe9\u8ddf\u968f\u4f1a\u8bf4\u8bdd\u7684\u91d1\u8272\u5c0f\u718a\u8fdb\u5165\u53d1\u5149\u68ee\u6797\uff0c\u5e2e\u52a9\u52a8\u7269\u670b\u53cb\u627e\u56de\u56db\u5b63\u7684\u989c\u8272\u3002", R.drawable.poster_05, 20),
        new Movie(6, "\u53cc\u661f\u5f7c\u5cb8", "\u7535\u5f71", "4K", "2026", "\u4e2d\u56fd\u5927\u9646", "\u7941\u8fdc\u3001\u9646\u9065", "\u5b64\u72ec\u7684\u6df1\u7a7a\u63a2\u9669\u5bb6\u5728\u53cc\u661f\u8fb9\u7f18\u53d1\u73b0\u53e4\u8001\u4fe1\u53f7\uff0c\u5e76\u505a\u51fa\u6539\u53d8\u4eba\u7c7b\u822a\u5411\u7684\u9009\u62e9\u3002", R.drawable.poster_06, 1),
        new Movie(7, "\u6d77\u4e0a\u65e7\u68a6", "\u7535\u5f71", "1080P", "2025", "\u4e2d\u56fd\u5927\u9646", "\u6c5f\u665a\u3001\u95fb\u821f", "\u4e00\u4f4d\u5973\u4fa6\u63a2\u6765\u5230\u591c\u96e8\u4e2d\u7684\u65e7\u4e0a\u6d77\uff0c\u8ffd\u67e5\u5931\u8e2a\u6848\u65f6\u610f\u5916\u63ed\u5f00\u5bb6\u65cf\u9690\u79d8\u3002", R.drawable.poster_07, 1),
        new Movie(8, "\u751f\u547d\u65f6\u901f", "\u7535\u89c6\u5267", "\u66f4\u65b0\u81f316\u96c6", "2026", "\u4e2d\u56fd\u5927\u9646", "\u53f6\u5c9a\u3001\u8bb8\u5ddd", "\u6025\u8bca\u4e2d\u5fc3\u91cc\uff0c\u6bcf\u4e00\u5206\u949f\u90fd\u662f\u65b0\u7684\u8003\u9a8c\u3002\u5e74\u8f7b\u533b\u62a4\u5728\u53d6\u820d\u4e4b\u95f4\u7406\u89e3\u751f\u547d\u7684\u91cd\u91cf\u3002", R.drawable.poster_08, 16),
        new Movie(9, "\u6df1\u84dd\u9057\u8ff9", "\u7eaa\u5f55\u7247", "\u51686\u96c6", "2026", "\u4e2d\u56fd\u5927\u9646", "\u987e\u884c\u3001\u7eaa\u84dd", "\u8003\u53e4\u56e2\u961f\u6f5c\u5165\u6df1\u6d77\u9057\u8ff9\uff0c\u5728\u6d0b\u6d41\u4e0e\u65f6\u95f4\u7684\u7f1d\u9699\u91cc\u5bfb\u627e\u5931\u843d\u6587\u660e\u7684\u822a\u6d77\u8bb0\u5f55\u3002", R.drawable.poster_09, 6),
        new Movie(10, "\u76db\u590f\u540c\u684c", "\u7535\u89c6\u5267", "\u516816\u96c6", "2025", "\u4e2d\u56fd\u5927\u9646", "\u590f\u4e88\u3001\u6797\u6f84", "\u76db\u590f\u6811\u836b\u4e0b\u7684\u4e00\u6b21\u5076\u9047\uff0c\u8ba9\u4e24\u4e2a\u539f\u672c\u5e73\u884c\u7684\u9752\u6625\u62e5\u6709\u4e86\u5171\u540c\u7684\u65b9\u5411\u3002", R.drawable.poster_10, 16),
        new Movie(11, "\u4e91\u4e0a\u95ee\u5251", "\u52a8\u6f2b", "\u66f4\u65b0\u81f328\u96c6", "2026", "\u4e2d\u56fd\u5927\u9646", "\u95fb\u98ce\u3001\u9752\u7fbd", "\u5c11\u5e74\u6267\u5251\u7a7f\u8fc7\u4e91\u6d77\uff0c\u53ea\u4e3a\u5151\u73b0\u4e0e\u5e08\u7236\u7684\u7ea6\u5b9a\uff0c\u4e5f\u5728\u65c5\u9014\u4e2d\u91cd\u65b0\u8ba4\u8bc6\u4fa0\u4e49\u3002", R.drawable.poster_11, 28),
        new Movie(12, "\u672a\u6765\u642d\u6863", "\u52a8\u6f2b", "\u516812\u96c6", "2026", "\u4e2d\u56fd\u5927\u9646", "\u4e50\u4e50\u3001Q\u4ed4", "\u7231\u95ef\u7978\u7684\u5b69\u5b50\u4e0e\u795e\u79d8\u4f19\u4f34\u610f\u5916\u6210\u4e3a\u642d\u6863\uff0c\u5728\u672a\u6765\u57ce\u5e02\u5c55\u5f00\u8f7b\u677e\u70ed\u95f9\u7684\u5192\u9669\u3002", R.drawable.poster_12, 12)
    };
    /**
     * The package-private constructor keeps code outside the package from creating instances;
     * every member is static.
     */
    Catalog() { }
    /**
     * Returns the backing array rather than a copy, so a caller that writes into it changes what
     * byId, category and search see afterwards.
     */
    public static Movie[] all() { return MOVIES; }
    /**
     * Never returns null: an id with no match falls back to the first entry. For example, byId(99)
     * or any id in HomeApi's 200000-based range returns the entry with id 1.
     */
    public static Movie byId(int id) { for (int i = 0; i < MOVIES.length; i++) if (MOVIES[i].id == id) return MOVIES[i]; return MOVIES[0]; }
    /**
     * Uses exact, case-sensitive equality on the category field, and c must not be null because
     * equals is called on it. An unknown category yields an empty list, not null.
     */
    public static List<Movie> category(String c) { java.util.ArrayList<Movie> out = new java.util.ArrayList<Movie>(); for (int i = 0; i < MOVIES.length; i++) if (c.equals(MOVIES[i].category)) out.add(MOVIES[i]); return out; }
    /**
     * A null or blank query becomes an empty key, which matches every movie, so the full catalog
     * is returned. Otherwise the key is trimmed and lower-cased and looked for as a substring in
     * title, category, actors and summary joined with no separator. Because of that, a key can
     * match text that spans the end of one field and the start of the next.
     */
    public static List<Movie> search(String q) { java.util.ArrayList<Movie> out = new java.util.ArrayList<Movie>(); String k = q == null ? "" : q.trim().toLowerCase(); for (int i = 0; i < MOVIES.length; i++) { Movie m = MOVIES[i]; String text = new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(m.title).append(m.category).toString()).append(m.actors).toString()).append(m.summary).toString(); if (k.length() == 0 || text.toLowerCase().indexOf(k) >= 0) out.add(m); } return out; }
}
