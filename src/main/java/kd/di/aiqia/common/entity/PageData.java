package kd.di.aiqia.common.entity;

import java.util.List;

/**
 * One page of a paged query: the rows, the page number and size, and the total row count.
 */
public class PageData<T> {
    private List<T> data;
    private int currentPage;
    private int pageSize;
    private int totalCount;

    public PageData() {
    }

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
