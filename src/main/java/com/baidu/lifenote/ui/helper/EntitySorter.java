package com.baidu.lifenote.ui.helper;

/**
 * 条目排序器接口
 * 所有排序的实现都需继承该接口, 实现接口中的获取排序索引加以排序
 */
public interface EntitySorter {
    /**
     * Grouping mode returned by getGroupType; GROUP_BY_NONE means entries are not split into
     * groups.
     */
    enum GroupType {
        GROUP_BY_NONE,  // 不分组
        GROUP_BY_DATE,  // 按日期来进行分组
        GROUP_BY_ALPHA, // 按首字母来进行分组
        GROUP_BY_STRING // 按字符串来进行分组
    }

    /**
     * 获取排序字段
     */
    String getSortKey();

    /**
     * 获取分组字段
     */
    String getGroupName();

    /**
     * 获取分组类型
     */
    GroupType getGroupType();
}
