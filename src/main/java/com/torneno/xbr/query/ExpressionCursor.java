package com.torneno.xbr.query;

import com.torneno.record.data.query.Cursor;

import java.util.Objects;
import java.util.Optional;

/**
 * ExpressionCursor for an expression-backed record.
 */
public class ExpressionCursor implements Cursor {

    /**
     * All fields are final, so a cursor never changes after it is built. The constructors default
     * the source page to 1 and the offset to 0.
     */
    private final int sourcePageNumber;
    private final int pageOffset;
    private final String nextPage;
    private final Long lastSyncTimeMillis;

    /**
     * Starting cursor: offset 0, source page 1, with no next-page token and no last sync time.
     */
    public ExpressionCursor() {
        this(0, 1, null, null);
    }

    /**
     *
     * @param pageOffset the page offset
     */
    public ExpressionCursor(int pageOffset) {
        this(pageOffset, 1);
    }

    /**
     *
     * @param pageOffset the page offset
     * @param sourcePageNumber the source page number
     */
    public ExpressionCursor(int pageOffset, int sourcePageNumber) {
        // Arguments are pageOffset then sourcePageNumber, the reverse of the field order. Swapping
        // them still compiles, since both are int.
        this(pageOffset, sourcePageNumber, null, null);
    }

    /**
     *
     * @param pageOffset the page offset
     * @param sourcePageNumber the source page number
     * @param nextPage the next page
     */
    public ExpressionCursor(int pageOffset, int sourcePageNumber, String nextPage) {
        this(pageOffset, sourcePageNumber, nextPage, null);
    }

    /**
     *
     * @param lastSyncTimeMillis the last sync time millis
     */
    public ExpressionCursor(Long lastSyncTimeMillis) {
        // Time-based cursor with paging reset to offset 0, page 1.
        this(0, 1, null, lastSyncTimeMillis);
    }

    /**
     *
     * @param pageOffset the page offset
     * @param sourcePageNumber the source page number
     * @param nextPage the next page
     * @param lastSyncTimeMillis the last sync time millis
     */
    public ExpressionCursor(int pageOffset, int sourcePageNumber, String nextPage, Long lastSyncTimeMillis) {
        this.sourcePageNumber = sourcePageNumber;
        this.pageOffset = pageOffset;
        this.nextPage = nextPage;
        this.lastSyncTimeMillis = lastSyncTimeMillis;
    }

    /**
     *
     * @return the source page number
     */
    public int getSourcePageNumber() {
        return sourcePageNumber;
    }

    /**
     *
     * @return the page offset
     */
    public int getPageOffset() {
        return pageOffset;
    }

    /**
     *
     * @return the next page
     */
    public Optional<String> getNextPage() {
        // A null token is exposed as an empty Optional.
        return Optional.ofNullable(nextPage);
    }

    /**
     *
     * @return the last sync time millis
     */
    public Long getLastSyncTimeMillis() {
        // Null when the cursor was built without a sync time.
        return lastSyncTimeMillis;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because getClass is compared, a subclass instance is never equal to an ExpressionCursor.
        if (o == null || getClass() != o.getClass()) return false;
        ExpressionCursor that = (ExpressionCursor) o;
        return sourcePageNumber == that.sourcePageNumber && pageOffset == that.pageOffset
                && Objects.equals(nextPage, that.nextPage) && Objects.equals(lastSyncTimeMillis, that.lastSyncTimeMillis);
    }

    @Override
    public int hashCode() {
        // This must use the same four fields as equals so that equal cursors hash alike.
        return Objects.hash(sourcePageNumber, pageOffset, nextPage, lastSyncTimeMillis);
    }
}
