package com.ixlalor.utils;

/** Chinese two-character (compound) surnames. */
public class DoubleSurnameUtil {
    private static final String[] DOUBLE_SURNAMES = {
            "欧阳", "司马", "上官", "诸葛", "东方", "皇甫", "尉迟", "公孙", "慕容", "长孙",
            "宇文", "司徒", "令狐", "夏侯", "轩辕", "端木", "独孤", "南宫", "西门", "百里",
            "呼延", "万俟", "澹台", "公冶", "太史", "申屠", "钟离", "闻人", "赫连", "濮阳",
            "宗政", "拓跋", "第五", "闾丘", "司空", "东郭", "左丘", "公羊", "梁丘", "乐正"};

    /** The compound surname the name starts with, or null when it starts with none. */
    public static String getDoubleSurname(String name) {
        if (name == null) {
            return null;
        }
        for (String surname : DOUBLE_SURNAMES) {
            if (name.startsWith(surname)) {
                return surname;
            }
        }
        return null;
    }
}
