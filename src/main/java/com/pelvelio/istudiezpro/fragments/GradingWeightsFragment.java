/*
 * Edits a course's grading weights in a recycler list, working on an in-memory list of wrapper
 * objects that is written back to the course only when saveChanges runs. The list is loaded from
 * the course on the first item-count request, kept sorted from largest to smallest weight, and
 * rebuilt from parallel arrays after a state restore. New and edited weights go through an item
 * editor dialog, whose callback tells them apart by a parameter code; deletion happens from a
 * button in each row. After every change the weight sum updates the total label and decides
 * whether the floating action button is shown.
 */
package com.pelvelio.istudiezpro.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvelio.istudiezpro.App;
import com.pelvelio.istudiezpro.R;
import com.pelvelio.istudiezpro.bridge.Global;
import com.pelvelio.istudiezpro.model.CourseObject;
import com.pelvelio.istudiezpro.model.DBObjectProxy;
import com.pelvelio.istudiezpro.model.GradingWeightObject;
import com.pelvelio.istudiezpro.utils.FABProvider;
import com.pelvelio.istudiezpro.widgets.PlaceholderPresenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

public class GradingWeightsFragment  extends RecyclerViewFragment
                                     implements RecyclerViewAdapter.DataSource, RecyclerViewAdapter.Delegate,
                                     GradingWeightItemEditor.WeightItemEditorCallback{

    /**
     * Bundle keys for the saved course and for four parallel arrays that share the index order of
     * mWeights.
     */
    static final String STATE_COURSE_REP = "course";
    static final String STATE_WEIGHT_REPS = "weight_reps";
    static final String STATE_WEIGHT_NAMES = "weight_names";
    static final String STATE_WEIGHT_VALS = "weight_values";
    static final String STATE_WEIGHT_UIDS = "weight_uids";

    CourseObject mCourse;

    /**
     * Working copy of the weights. Null means not loaded yet, which loadWeightsIfNeeded treats as
     * a request to read from the course.
     */
    ArrayList<GradingWeightRep> mWeights;

    /**
     * Codes handed to the editor and returned in onWeightItemChanged, so the callback knows
     * whether to append a new weight or update an existing one.
     */
    static final int PARAM_NEW_WEIGNT = 10;
    static final int PARAM_EDIT_WEIGNT = 11;

    /**
     * Replacing the course drops the working list, so the next item-count request reloads from the
     * new course. Adapter caches are cleared before notifying so no row is built from the old
     * list.
     */
    public void setCourse(CourseObject cours){
        mCourse = cours;
        mWeights = null;
        if (mAdapter != null) {
            mAdapter.clearCaches();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Nothing is written when the list was never loaded. Otherwise the whole list is passed to the
     * course as an Object array of GradingWeightRep, and then the hosting activity is finished.
     */
    public void saveChanges(){
        if (mWeights == null)
            return;
        Object[] weights = new Object[mWeights.size()];
        weights = mWeights.toArray(weights);

        mCourse.setGradingWeights(weights);

        getActivity().finish();
    }

    // Sorts weights in descending order
    void sortWeights(){
        Collections.sort(mWeights, new Comparator<GradingWeightRep>() {
            @Override
            public int compare(GradingWeightRep lhs, GradingWeightRep rhs) {
                // Subtracting lhs from rhs puts larger weights first: comparing 0.3 with 0.5 gives
                // 0.2 > 0, so 0.5 sorts ahead. The float difference is mapped to -1/0/1 because
                // casting a fraction such as 0.2 to int would give 0 and treat the two as equal.
                float res = rhs.mWeight - lhs.mWeight;
                return res > 0 ? 1 : (res < 0 ? -1 : 0);
            }
        });
    }

    /**
     * Returns 0 while the list is not loaded.
     */
    float calcWeightsSum(){
        float res = 0;
        if (mWeights != null) {
            for (GradingWeightRep weight : mWeights)
                res += weight.mWeight;
        }
        return res;
    }

    /**
     * Returns early once a list exists or when there is no course. A null array from the course
     * still yields an empty, non-null list, so later calls do not read the course again.
     */
    void loadWeightsIfNeeded(){
        if (mWeights != null || mCourse == null)
            return;

        GradingWeightObject[] weights = mCourse.getGradingWeights();
        mWeights = new ArrayList<>();
        if (weights != null){
            for (GradingWeightObject w : weights)
                mWeights.add(new GradingWeightRep(w));
        }
        sortWeights();
        validateSumDependedUI();
    }

    TextView mSumLabel;

    /**
     * The FAB is visible only while the sum is at most 0.99: weights 0.6 and 0.3 (sum 0.9) show
     * it, while 0.6 and 0.4 (sum 1.0) hide it. The FAB is looked up only when the activity
     * implements FABProvider.
     */
    void validateSumDependedUI(){
        float sum = calcWeightsSum();
        FragmentActivity activity = getActivity();
        View fab = null;
        if (activity instanceof  FABProvider)
            fab = ((FABProvider)activity).provideFAB();
        if (fab != null)
            fab.setVisibility(sum <= 0.99f ? View.VISIBLE : View.INVISIBLE);
        if (mSumLabel != null)
            mSumLabel.setText(App.getSettings().formatGradeFloatPercents(sum, true, false));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        TextView lbl = ((TextView)view.findViewById(R.id.total_label));
        // The label's layout text serves as the localization key, and a colon is appended to the
        // result.
        lbl.setText(Global.getLocalizedString(lbl.getText().toString()) + ":");
        mSumLabel = ((TextView)view.findViewById(R.id.total_val));

        // Rebuilds the list from the parallel arrays, using the length of reps as the count. A
        // null rep entry marks a weight not yet stored, so its mObject stays null. With no saved
        // arrays the list stays null and is reloaded from the course later.
        if (savedInstanceState != null){
            String[] reps = savedInstanceState.getStringArray(STATE_WEIGHT_REPS);
            String[] names = savedInstanceState.getStringArray(STATE_WEIGHT_NAMES);
            float[] vals = savedInstanceState.getFloatArray(STATE_WEIGHT_VALS);
            String[] uids = savedInstanceState.getStringArray(STATE_WEIGHT_UIDS);

            // A saved but empty reps array still creates an empty, non-null list. Because of that,
            // loadWeightsIfNeeded does not refill a list that the user emptied before the restore.
            int count = reps != null ? reps.length : 0;
            if (reps != null)
                mWeights = new ArrayList<>();

            for (int i = 0; i < count; i++){
                if (mWeights == null)
                    mWeights = new ArrayList<>();
                GradingWeightRep rep = new GradingWeightRep(names[i], vals[i]);
                rep.mUID = uids[i];
                String serialRep = reps[i];
                if (serialRep != null)
                    rep.mObject = (GradingWeightObject)DBObjectProxy.fromSerialRepresentation(serialRep);
                mWeights.add(rep);
            }

            // The course is restored from its serial form, so saveChanges and later reloads have a
            // target after recreation.
            String courseRep = savedInstanceState.getString(STATE_COURSE_REP);
            if (courseRep != null)
                mCourse = (CourseObject)DBObjectProxy.fromSerialRepresentation(courseRep);

            validateSumDependedUI();
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A placeholder is created only if none is set yet, so recreating the view keeps an
        // existing one.
        if (getPlaceholder() == null){
            PlaceholderPresenter ph = new PlaceholderPresenter(getContext(), R.drawable.placeholder_weights,
                                                Global.getLocalizedString("STNoWeightsTitleLabel"),
                                                Global.getLocalizedString("STWeightsExplanation"));
            setPlaceholder(ph);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes four arrays of equal length. reps[i] stays null for weights without a stored
        // object, and onCreateView reads that back as a new weight. Nothing is written while the
        // list is unloaded, so after a restore the list is loaded from the course again.
        if (mWeights != null){
            int len = mWeights.size();

            String[] reps = new String[len];
            String[] names = new String[len];
            float[] vals = new float[len];
            String[] uids = new String[len];

            for (int i = 0; i < len; i++){
                GradingWeightRep rep = mWeights.get(i);

                if (rep.mObject != null)
                    reps[i] = rep.mObject.serialRepresentation();
                names[i] = rep.mName;
                vals[i] = rep.mWeight;
                uids[i] = rep.mUID;
            }

            outState.putStringArray(STATE_WEIGHT_REPS, reps);
            outState.putStringArray(STATE_WEIGHT_NAMES, names);
            outState.putFloatArray(STATE_WEIGHT_VALS, vals);
            outState.putStringArray(STATE_WEIGHT_UIDS, uids);
        }

        if (mCourse != null)
            outState.putString(STATE_COURSE_REP, mCourse.serialRepresentation());

        super.onSaveInstanceState(outState);
    }

    @Override
    protected RecyclerViewAdapter createAdapter(LayoutInflater inflater, Bundle savedInstanceState) {
        return new RecyclerViewAdapter(inflater, this, this, null);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_grading_weights;
    }

    @Override
    protected int getRecyclerViewId() {
        return R.id.dlg_recyclerview;
    }

    @Override
    public int getItemsCount(Object context) {
        // This data-source call also triggers the lazy load, so the list is filled from the course
        // the first time the adapter asks for a count.
        loadWeightsIfNeeded();
        return mWeights != null ? mWeights.size() : 0;
    }

    @Override
    public Object getItemAtIndex(Object context, int index) {
        // Relies on getItemsCount having loaded the list first.
        return mWeights.get(index);
    }

    @Override
    public boolean tryMoveItem(int indexOfSource, int indexOfDest) {
        // Drag reordering is refused; the order always comes from the weight sort.
        return false;
    }

    @Override
    public int getLayoutForItem(Object context, Object item, int groupNumber, int itemIndex) {
        return R.layout.listitem_grading_weight;
    }

    @Override
    public RecyclerViewAdapter.BaseViewHolder createViewHolder(Object context, View itemView, int layoutResId) {
        return new WeightHolder(itemView);
    }

    @Override
    public void onRecyclerViewItemClicked(Object context, Object object, int groupNumber, int itemIndex) {
        // The editor receives the listed rep instance itself, together with the edit code.
        GradingWeightItemEditor editor = new GradingWeightItemEditor();
        editor.setUIParams((GradingWeightRep)object, PARAM_EDIT_WEIGNT);
        editor.show(getActivity().getSupportFragmentManager(), "weight_editor");
    }

    /**
     * Suggests the share still missing up to 1 as the new weight, with a floor of 0.01. A sum of
     * 0.75 gives 0.25, while a sum of 1.2 gives -0.2, which becomes 0.01. The new rep has no UID
     * until the callback assigns one.
     */
    public void onFABClick() {
        float sum = calcWeightsSum();
        float newWeight = 1f - sum;
        if (newWeight < 0.01f)
            newWeight = 0.01f;
        GradingWeightRep newRep = new GradingWeightRep("", newWeight);
        GradingWeightItemEditor editor = new GradingWeightItemEditor();
        editor.setUIParams(newRep, PARAM_NEW_WEIGNT);
        editor.show(getActivity().getSupportFragmentManager(), "weight_editor");
    }

    @Override
    public void onWeightItemChanged(int what, GradingWeightRep rep, int param) {
        switch (param){
            case PARAM_NEW_WEIGNT:
                rep.mUID = UUID.randomUUID().toString();
                mWeights.add(rep);
                sortWeights();
                validateSumDependedUI();
                mAdapter.clearCaches();
                mAdapter.notifyDataSetChanged();
                break;

            case PARAM_EDIT_WEIGNT:
                for(GradingWeightRep weight : mWeights){
                    if (rep.equals(weight)) {
                        if (rep != weight){
                            weight.mName = rep.mName;
                            weight.mWeight = rep.mWeight;
                        }
                        break;
                    }
                }
                sortWeights();
                validateSumDependedUI();
                mAdapter.clearCaches();
                mAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Editable wrapper for one weight. Name and value are working copies; mObject links to the
     * stored weight and is null for weights added on this screen, which mUID identifies instead.
     */
    public static class GradingWeightRep{
        String mUID;

        String mName;
        float mWeight;

        GradingWeightObject mObject;
        long mNativeWeight;

        public GradingWeightRep(String name, float weight){
            mName = name;
            mWeight = weight;
            mNativeWeight = 0;
        }

        public GradingWeightRep(GradingWeightObject object){
            mName = object != null ? object.getName() : null;
            mWeight = object != null ? object.getWeight() : 0;
            // Native pointer of the wrapped object, or 0 when there is none.
            mNativeWeight = object != null ? object.ptr() : 0;
            mObject = object;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof GradingWeightRep){
                GradingWeightRep other = (GradingWeightRep)obj;
                if (this.mObject != null && this.mObject == other.mObject)
                    return true;
                return (mUID != null && other.mUID != null && mUID.equals(other.mUID));
            }else
                return super.equals(obj);
        }
    }

    class WeightHolder extends RecyclerViewAdapter.BaseViewHolder{
        TextView mName;
        TextView mWeight;

        public WeightHolder(View itemView) {
            super(itemView);
            mName = (TextView)itemView.findViewById(R.id.rep_name);
            mWeight = (TextView)itemView.findViewById(R.id.rep_weight);
            View deleteBtn = itemView.findViewById(R.id.rep_delete);
            if (deleteBtn != null)
                deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition is negative when the holder no longer has a position,
                        // and the guard skips the removal in that case.
                        int position = getAdapterPosition();
                        if (position >= 0) {
                            mWeights.remove(position);
                            mAdapter.clearCaches();
                            mAdapter.notifyItemRemoved(position);
                            validateSumDependedUI();
                            // The removal may have emptied the list, so the placeholder state is
                            // re-evaluated.
                            adjustPlaceholder();
                        }
                    }
                });
        }

        @Override
        public void adjust(Object item) {
            super.adjust(item);
            GradingWeightRep grade = (GradingWeightRep)item;

            mName.setText(grade.mName);
            mWeight.setText(App.getSettings().formatGradeFloatPercents(grade.mWeight));
        }
    }

}
