package com.jalrevex.sun.module;

import java.io.Serializable;
import java.util.List;

/**
 * A favourite question as DBHelper stores it in the favorite table.
 */
public class FavoriteExam implements Serializable {

    public long id;
    public String questionId;
    public String questionContent;
    public List<String> options;
    public int category;
    public int subjectId;
    public String subjectName;
    public long favoriteTime;

    /** The same entry: FavoriteFragment finds a removed favourite in its lists this way. */
    @Override
    public boolean equals(Object o) {
        // Only questionId counts: id and favoriteTime are ignored. An entry without questionId
        // equals nothing, not even itself.
        return o instanceof FavoriteExam && questionId != null && questionId.equals(((FavoriteExam) o).questionId);
    }

    @Override
    public int hashCode() {
        // Kept in step with equals: equal entries share a questionId and so share a hash.
        return questionId == null ? 0 : questionId.hashCode();
    }
}
