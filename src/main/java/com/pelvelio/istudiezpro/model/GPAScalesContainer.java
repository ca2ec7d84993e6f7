/*
 * Keeps an editable in-memory list of GPA scales, sorted after every change. Each scale is either
 * a percent range of three floats or a letter name with a value, and the list is loaded from and
 * saved back to GradeScales. Two lazily created singletons hold the letter and percent variants.
 * The constructor calls revert, which reloads every scale that GradeScales reports. Edits are not
 * written back until save flattens the list into arrays. Because every edit re-sorts, an index
 * refers to a position after the latest sort.
 */
package com.pelvelio.istudiezpro.model;

import com.pelvelio.istudiezpro.core.GradeScales;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GPAScalesContainer {

    /**
     * One scale entry. mPercVals is allocated only when the enclosing container is a percent
     * container, so entries in a letter container leave it null.
     */
    public class GPAScale {
        float[] mPercVals;
        String mLetterName;
        float mLetterVal;

        GPAScale() {
            if (mIsPerc) mPercVals = new float[3];
        }

        public void loadAsPercents(float a_perc_min, float b_perc_min, float c_perc_min) {
            mPercVals[0] = a_perc_min;
            mPercVals[1] = b_perc_min;
            mPercVals[2] = c_perc_min;
        }

        public void loadAsLetters(String name, float val) {
            mLetterName = name;
            mLetterVal = val;
        }
    }

    ArrayList<GPAScale> mItems;
    boolean mIsPerc;

    static GPAScalesContainer sLetterContainer;
    static GPAScalesContainer sPercentsContainer;

    public static GPAScalesContainer getLetterGPA() {
        if (sLetterContainer == null)
            sLetterContainer = new GPAScalesContainer(false);
        return sLetterContainer;
    }

    public static GPAScalesContainer getPercentsGPA() {
        if (sPercentsContainer == null)
            sPercentsContainer = new GPAScalesContainer(true);
        return sPercentsContainer;
    }

    GPAScalesContainer(boolean isPerc) {
        mIsPerc = isPerc;
        revert();
    }

    public String getLetterName(int idx) {
        GPAScale scale = getItem(idx);
        return scale.mLetterName;
    }

    public float getLetterValue(int idx) {
        GPAScale scale = getItem(idx);
        return scale.mLetterVal;
    }

    public void deleteScaleAt(int idx) {
        // Negative indexes are ignored; an index past the end makes ArrayList.remove throw.
        if (mItems != null && idx >= 0) {
            mItems.remove(idx);
            sort();
        }
    }

    public void save() {
        int sz = mItems != null ? mItems.size() : 0;
        // Percent scales are flattened three floats per scale: scale i fills slots 3i, 3i+1 and
        // 3i+2, so two scales give a six-element array.
        if (mIsPerc) {
            float[] perc_arr = null;
            // An empty list passes null rather than an empty array to GradeScales.
            if (sz > 0) perc_arr = new float[sz*3];
            if (perc_arr != null) {
                for (int i = 0; i < sz; i++) {
                    GPAScale scale = mItems.get(i);
                    int base_i = i*3;
                    perc_arr[base_i + 0] = scale.mPercVals[0];
                    perc_arr[base_i + 1] = scale.mPercVals[1];
                    perc_arr[base_i + 2] = scale.mPercVals[2];
                }
            }
            savePercentsArray(perc_arr);
        } else {
            // Letter scales go out as two parallel arrays of names and values, both null when the
            // list is empty.
            String[] names = null;
            if (sz > 0) names = new String[sz];
            float[] vals = null;
            if (sz > 0) vals = new float[sz];
            for (int i = 0; i < sz; i++) {
                GPAScale scale = mItems.get(i);
                names[i] = scale.mLetterName;
                vals[i] = scale.mLetterVal;
            }
            saveLetterArrays(names, vals);
        }
    }

    public void revert() {
        // The list stays null when GradeScales reports no scales, and getCount and getItem treat
        // null as empty.
        mItems = null;
        // The loop asks GradeScales for the count on each step and stops at the first index that
        // is not below it.
        for (int i = 0;hasGPAScaleAt(i, mIsPerc); i++) {
            if (mItems == null)
                mItems = new ArrayList<GPAScale>();

            GPAScale scale = new GPAScale();
            loadGPAScale(scale, i, mIsPerc);
            mItems.add(scale);
        }
        sort();
    }

    public void setItemAtIndex(float a_perc_min, float b_perc_min, float c_perc_min, int idx) {
        GPAScale scale;
        // A negative index appends a new scale, but sort then moves it to its ordered position, so
        // it does not stay at the end.
        if (idx < 0){
            scale = new GPAScale();
            if (mItems == null)
                mItems = new ArrayList<GPAScale>();
            mItems.add(scale);
        } else
            scale = getItem(idx);

        // Requires a percent container, since only there is mPercVals allocated.
        scale.mPercVals[0] = a_perc_min;
        scale.mPercVals[1] = b_perc_min;
        scale.mPercVals[2] = c_perc_min;

        sort();
    }

    public void setItemAtIndex(String name, float val_perc, int idx) {
        GPAScale scale;
        if (idx < 0){
            scale = new GPAScale();
            if (mItems == null)
                mItems = new ArrayList<GPAScale>();
            mItems.add(scale);
        } else
            scale = getItem(idx);

        scale.mLetterName = name;
        scale.mLetterVal = val_perc;

        sort();
    }

    /**
     * Both comparators sort in descending order and treat values within 0.005 of each other as
     * equal.
     */
    void sort() {
        if (mItems == null || mItems.size() <= 1) return;

        if (mIsPerc) {
            Collections.sort(mItems, new Comparator<GPAScale>() {
                @Override
                public int compare(GPAScale s1, GPAScale s2) {
                    // Percent scales compare slot 1 first, then slot 2, then slot 0; for example a
                    // slot 1 of 0.8 sorts ahead of 0.7.
                    float diff = s1.mPercVals[1] - s2.mPercVals[1];
                    if (diff < -0.005F) return 1;
                    if (diff > 0.005F) return -1;

                    diff = s1.mPercVals[2] - s2.mPercVals[2];
                    if (diff < -0.005F) return 1;
                    if (diff > 0.005F) return -1;

                    diff = s1.mPercVals[0] - s2.mPercVals[0];
                    if (diff < -0.005F) return 1;
                    if (diff > 0.005F) return -1;

                    return 0;
                }
            });
        } else{
            Collections.sort(mItems, new Comparator<GPAScale>() {
                @Override
                public int compare(GPAScale s1, GPAScale s2) {
                    float diff = s1.mLetterVal - s2.mLetterVal;
                    if (diff < -0.005F) return 1;
                    if (diff > 0.005F) return -1;

                    // Letter values within 0.005 of each other fall back to ascending name order.
                    return s1.mLetterName.compareTo(s2.mLetterName);
                }
            });
        }
    }

    public int getCount() {
        return mItems != null ? mItems.size() : 0;
    }

    public GPAScale getItem(int idx) {
        // Returns null when no scales are loaded, whatever the index; otherwise an out-of-range
        // index throws.
        return mItems != null ? mItems.get(idx) : null;
    }

    public float[] getPercentValues(int idx) {
        // A negative index asks for suggested values for a new scale, placed in the widest gap
        // between the existing ranges.
        if (idx < 0){
            //  that's subjective. expects new item in the list
            float v[] = new float[3];
            int sz = mItems != null ? mItems.size() : 0;
            float max_diff = 0, last_min = 0, min = 0, min_next = 0;
            // The walk runs from the lowest scale upward, and each gap is the current slot 1 minus
            // the previous scale's slot 2, starting from 0. With scales (0.8,0.9) and (0.5,0.6),
            // the first gap is 0.5 from 0, so min=0 and min_next=0.5. The second gap is
            // 0.8-0.6=0.2, and last_min ends at 0.9.
            for (int i = sz-1;i >= 0;i--) {
                GPAScale scale = mItems.get(i);
                float cur_min = scale.mPercVals[1], cur_max = scale.mPercVals[2];
                float diff = cur_min - last_min;
                if (diff > max_diff) {
                    min = last_min;
                    min_next = cur_min;
                    max_diff = diff;
                }
                last_min = cur_max;
            }
            // The gap from the highest scale up to 1 wins only if it is strictly wider; in the
            // example 1-0.9=0.1 loses, giving {0, 0, 0.5}.
            if (1.f - last_min > max_diff) {
                min = last_min;
                min_next = 1;
            }

            v[0] = 0;
            v[1] = min;
            v[2] = min_next;
            return v;
        } else {
            // The scale's own array is returned, so writes by the caller change the stored scale
            // directly.
            return getItem(idx).mPercVals;
        }
    }

    boolean hasGPAScaleAt(int idx, boolean is_percent_scale) {
        return idx < GradeScales.gpaCount(is_percent_scale);
    }

    void loadGPAScale(GPAScale scale, int idx, boolean is_percent_scale) {
        if (is_percent_scale) {
            float[] p = GradeScales.gpaPercents();
            // gpaPercents is read as a flat array of three floats per scale, the same layout that
            // save writes.
            scale.loadAsPercents(p[idx * 3], p[idx * 3 + 1], p[idx * 3 + 2]);
        } else {
            Object[] l = GradeScales.gpaLetters();
            // gpaLetters is read as a pair: element 0 is a String array of names and element 1 is
            // a float array of values, indexed in parallel.
            scale.loadAsLetters(((String[]) l[0])[idx], ((float[]) l[1])[idx]);
        }
    }

    void savePercentsArray(float[] vals) {
        GradeScales.saveGpaPercents(vals);
    }

    void saveLetterArrays(String[] letters_string_arr, float[] letters_vals_arr) {
        GradeScales.saveGpaLetters(letters_string_arr, letters_vals_arr);
    }
}
