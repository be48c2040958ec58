/*
 * Maps cover preset ids to drawable resources and display names kept in two parallel arrays, both
 * indexed by id-1, so the two arrays must keep the same length and order.
 */
package com.ixronor.app;

public final class CoverPresetCatalog {
    private static final int[] RES = new int[]{
        R.drawable.cover_preset_01, R.drawable.cover_preset_02, R.drawable.cover_preset_03, R.drawable.cover_preset_04,
        R.drawable.cover_preset_05, R.drawable.cover_preset_06, R.drawable.cover_preset_07, R.drawable.cover_preset_08,
        R.drawable.cover_preset_09, R.drawable.cover_preset_10, R.drawable.cover_preset_11, R.drawable.cover_preset_12
    };
    private static final String[] NAMES = new String[]{"电路夜","海盐波纹","紫晶网格","珊瑚线条","森林节点","琥珀拼图","银灰拓扑","深蓝斜纹","霓虹圆点","青瓷方阵","暖砂几何","黑白星轨"};
    CoverPresetCatalog(){}
    public static int count(){return RES.length;}
    // Valid preset ids are 1..count(); anything else maps to 0 (default background)
    public static int normalize(int id){return id>=1&&id<=RES.length?id:0;}
    /**
     * For example, id 1 gives RES[0], while id 13 or -1 normalizes to 0 and returns 0 instead of a
     * drawable.
     */
    public static int resource(int id){int n=normalize(id);return n==0?0:RES[n-1];}
    /**
     * Out-of-range ids get the default-background label rather than throwing, matching resource().
     */
    public static String name(int id){int n=normalize(id);return n==0?"默认背景":NAMES[n-1];}
}
