/*
 * Pairs each status number with the label shown for it.
 */
package com.veltenia.ulike.book;

/**
 * The state of an ask, as the download list shows it. DOWNLOADING is never sent by the server.
 */
public enum BookStatus {
    WAITING(1, "等待分享"), DOWNLOAD(2, "下载"), COMMENT(3, "阅读"), DOWNLOADING(4, "取消");

    private final int status;
    private final String description;

    BookStatus(int status, String description) {
        this.status = status;
        this.description = description;
    }

    public int getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Unknown numbers fall back to WAITING, e.g. parse(9) gives WAITING, while parse(4) does give
     * DOWNLOADING.
     */
    public static BookStatus parse(int status) {
        for (BookStatus s : values()) {
            if (s.status == status) {
                return s;
            }
        }
        return WAITING;
    }
}
