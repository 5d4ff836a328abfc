/*
 * Runs the singleton MathSearcher against the test backend. One search page is parsed for its
 * result count, page count and entries and then filtered, and single entries are fetched by id.
 */
package com.jalrevex.sun.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalrevex.sun.AppTestCase;
import com.jalrevex.sun.module.ExamEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MathSearcherTest extends AppTestCase {

    @Test
    public void searchKeepsFreeMathsEntriesAndFillsThePageFromTheNext() throws Exception {
        MathSearcher searcher = MathSearcher.getInstance();
        // "的" is in q2 (maths), q4 (maths, VIP), q5 (physics) and, on page 2, q7 (maths).
        String page = searcher.search("的", 1, 3, "u1", "t1", MathSearcher.DT_PLAIN_TEXT);
        // Four matches at 3 per page give 2 pages, with 3 entries on page one.
        assertEquals(4, searcher.getResultCount(page));
        assertEquals(2, searcher.getTotalPage(page));
        assertEquals(3, searcher.getExamEntries(page).size());

        // Two entries survive filtering, in the order subject 20 then subject 10; per the test
        // name, the filter tops up the page from the next one.
        List<ExamEntry> kept = searcher.getFilteredExamEntries(page, "u1", "t1", MathSearcher.DT_PLAIN_TEXT);
        assertEquals(2, kept.size());
        assertEquals(20, kept.get(0).getSubjectID());
        assertEquals(10, kept.get(1).getSubjectID());
    }

    @Test
    public void entryByIdIsParsedOrNullWhenUnknown() throws Exception {
        ExamEntry entry = MathSearcher.getInstance().getEntryByID(30, "q4", "t1");
        assertEquals(30, entry.getSubjectID());
        assertEquals(1, entry.getVipLevel());
        // An unknown id yields null rather than an exception.
        assertNull(MathSearcher.getInstance().getEntryByID(30, "q99", "t1"));
    }
}
