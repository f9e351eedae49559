/*
 * Paging info: whether more items exist, and the overall item count.
 */
package com.talvavia.network.beans;

/**
 * 分页数据
 */
public class MetaData {
    public boolean has_more;
    public int total_count;
}
