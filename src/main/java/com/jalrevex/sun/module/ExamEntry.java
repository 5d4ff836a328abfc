/*
 * Holds one question's fields, filled one at a time through setters while a search response is
 * read. Only the VIP level and subject ID have getters, so every other field can be set but not
 * read back through this class.
 */
package com.jalrevex.sun.module;

import java.util.Hashtable;
import java.util.List;

/**
 * One question entry of the question search service, as MathSearcher reads it.
 */
public class ExamEntry {

    private String id;
    private String content;
    private String method;
    private String analysis;
    private String discuss;
    /**
     * Degree and score take fractional values; the other numeric fields are whole numbers.
     */
    private double degree;
    private int cate;
    private String label;
    private int vipLevel;
    private int subjectID;
    private int seq;
    private double score;
    private String cateName;
    private String teacher;
    /**
     * Hashtable rejects null keys and values, so whoever fills these maps must leave absent
     * entries out.
     */
    private Hashtable<String, String> pointsMap;
    private Hashtable<String, String> topicsMap;
    /**
     * The setters store the given list and map references as they are, so later changes the caller
     * makes to them show up in this entry.
     */
    private List<String> options;
    private List<String> answers;
    private String star;
    private int point;

    public void setID(String id) {
        this.id = id;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setAnalysis(String analysis) {
        this.analysis = analysis;
    }

    public void setDiscuss(String discuss) {
        this.discuss = discuss;
    }

    public void setDegree(double degree) {
        this.degree = degree;
    }

    public void setCate(int cate) {
        this.cate = cate;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    public int getSubjectID() {
        return subjectID;
    }

    public void setSubjectID(int subjectID) {
        this.subjectID = subjectID;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public void setCateName(String cateName) {
        this.cateName = cateName;
    }

    public void setTeacher(String teacher) {
        this.teacher = teacher;
    }

    public void setPointsMap(Hashtable<String, String> pointsMap) {
        this.pointsMap = pointsMap;
    }

    public void setTopicsMap(Hashtable<String, String> topicsMap) {
        this.topicsMap = topicsMap;
    }

    public void setOptions(List<String> options) {
        this.options = options;
    }

    public void setAnswers(List<String> answers) {
        this.answers = answers;
    }

    public void setStar(String star) {
        this.star = star;
    }

    public void setPoint(int point) {
        this.point = point;
    }
}
