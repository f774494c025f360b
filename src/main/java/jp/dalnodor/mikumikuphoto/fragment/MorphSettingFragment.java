/*
 * Shows the loaded model's morphs of one face type as table rows, each with a name, a seek bar and
 * two hidden min and max views. Each time the fragment starts, onStart clears the table and picks
 * a PMD or PMX row builder based on the model's type. The builder inflates one row per morph, sets
 * the label by locale, restores the stored progress and attaches a listener. When the user moves a
 * bar, the listener turns the progress into a rate, applies the morph to the renderer's buffers
 * and requests skinning. It then stores the progress in InstanceHolder so rebuilt rows show the
 * same values.
 */
package jp.dalnodor.mikumikuphoto.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.dalnodor.mikumikuphoto.InstanceHolder;
import jp.dalnodor.mikumikuphoto.R;
import jp.dalnodor.mikumikuphoto.activity.AbstractGLActivity;
import jp.dalnodor.mikumikuphoto.annotation.UnsafeClassCast;
import jp.dalnodor.mikumikuphoto.renderer.AbstractGLESRenderer;

import mmd.MMDConstants;
import mmd.renderer.FaceChanger;
import mmd.renderer.SkinningRequestParameter;
import mmd.struct.IModel;
import mmd.struct.IMorph;
import mmd.struct.pmd.PMD;
import mmd.struct.pmd.PMDFace;
import mmd.struct.pmx.PMX;
import mmd.struct.pmx.morph.PmxMorph;
import mmd.util.MMDUtil;
import mmd.util.StringUtil;

public class MorphSettingFragment extends Fragment {
    /**
     * Set in onAttach. The row builders read it to reach the renderer.
     */
    protected AbstractGLActivity activity;
    /**
     * Kept from onCreateView so that onStart can inflate one row per morph.
     */
    protected LayoutInflater inflater;

    @Override
    @UnsafeClassCast
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must be an AbstractGLActivity; any other activity throws
        // ClassCastException here.
        this.activity = (AbstractGLActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        return inflater.inflate(R.layout.setting_morph, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        TableLayout morphListView = (TableLayout) getView().findViewById(R.id.morphTable);
        // onStart runs again after each onStop: the rows are built anew, not added twice.
        morphListView.removeAllViews();
        // The face type is read from the fragment arguments under the FaceType class name. Each
        // instance shows only the morphs of that type.
        MMDConstants.FaceType faceType = (MMDConstants.FaceType) getArguments()
                .getSerializable(MMDConstants.FaceType.class.getName());
        IModel model = InstanceHolder.getModel();
        AbstractTableRowBuilder builder;
        // A PMD model is grouped from faceArray. Any other model is cast to PMX and grouped from
        // morphArray, so a model of another type throws ClassCastException.
        if (model instanceof PMD) {
            PMD pmd = (PMD) model;
            final Map<MMDConstants.FaceType, List<PMDFace>> faceListMap = MMDUtil.toFaceTypeMap(pmd.faceArray);
            builder = new PMDTableRowBuilder(pmd, faceListMap.get(faceType), inflater, morphListView);
        } else {
            PMX pmx = (PMX) model;
            final Map<MMDConstants.FaceType, List<PmxMorph>> faceListMap = MMDUtil.toFaceTypeMap(pmx.morphArray);
            builder = new PMXTableRowBuilder(pmx, faceListMap.get(faceType), inflater, morphListView);
        }
        builder.build();
    }

    /**
     * Not static, so its subclasses can use the fragment's activity when they create listeners.
     */
    private abstract class AbstractTableRowBuilder<Model extends IModel, Morph extends IMorph> {
        protected Model model;
        protected List<Morph> morphs;
        protected LayoutInflater inflater;
        protected TableLayout morphListView;

        public AbstractTableRowBuilder(Model model, List<Morph> morphs, LayoutInflater inflater, final TableLayout morphListView) {
            this.model = model;
            this.morphs = morphs;
            this.inflater = inflater;
            this.morphListView = morphListView;
        }

        public void build() {
            // If there is no list for this face type, or the list is empty, no rows are added.
            if (morphs == null || morphs.isEmpty()) {
                return;
            }
            final Locale locale = Locale.getDefault();
            // Only an exact ja_JP or ja locale counts as Japanese. For those the morph name is
            // shown; otherwise the label comes from StringUtil.defaultString with the English name
            // first.
            final boolean isJapanese = Locale.JAPAN.equals(locale) || Locale.JAPANESE.equals(locale);

            final int size = morphs.size();
            for (int i = 0; i < size; i++) {
                final TableRow row = (TableRow) inflater.inflate(R.layout.setting_morph_row, null);
                morphListView.addView(row);
                setupColumns(row, morphs.get(i), isJapanese);
            }

        }

        protected void setupColumns(TableRow tableRow, Morph morph, boolean isJapanese) {
            TextView nameTextView = (TextView) tableRow.findViewById(R.id.morphName);
            final SeekBar seekBar = (SeekBar) tableRow.findViewById(R.id.seekBarMorph);
            View hiddenMin = tableRow.findViewById(R.id.hiddenMin);
            View hiddenMax = tableRow.findViewById(R.id.hiddenMax);
            if (isJapanese) {
                nameTextView.setText(morph.getName());
            } else {
                nameTextView.setText(StringUtil.defaultString(morph.getEnglishName(), morph.getName()));
            }

            // Restores the progress stored by an earlier listener call, so values survive the rows
            // being rebuilt. The listener is attached only afterwards, so this call applies
            // nothing to the model.
            seekBar.setProgress(InstanceHolder.getMorphRate(morph));
            final AbstractMorphSeekbarListener seekbarListener = createSeekbarListener(morph);
            seekBar.setOnSeekBarChangeListener(seekbarListener);
            // setProgress called from code reports fromUser false, which the listener ignores. The
            // hidden min and max views therefore call onProgressChanged themselves with true, so
            // the value is both applied and stored.
            hiddenMin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    seekBar.setProgress(0);
                    seekbarListener.onProgressChanged(seekBar, 0, true);
                }
            });
            hiddenMax.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    seekBar.setProgress(seekBar.getMax());
                    seekbarListener.onProgressChanged(seekBar, seekBar.getMax(), true);
                }
            });
        }

        protected abstract AbstractMorphSeekbarListener<Model, Morph> createSeekbarListener(Morph morph);
    }

    private class PMDTableRowBuilder extends AbstractTableRowBuilder<PMD, PMDFace> {

        public PMDTableRowBuilder(PMD model, List<PMDFace> morphs, LayoutInflater inflater, TableLayout morphListView) {
            super(model, morphs, inflater, morphListView);
        }

        @Override
        protected AbstractMorphSeekbarListener<PMD, PMDFace> createSeekbarListener(PMDFace morph) {
            // Takes the renderer from the fragment's activity each time a row is built.
            return new FaceSeekbarListener(model, morph, activity.getSurfaceView().getRenderer());
        }
    }

    private class PMXTableRowBuilder extends AbstractTableRowBuilder<PMX, PmxMorph> {
        public PMXTableRowBuilder(PMX model, List<PmxMorph> morphs, LayoutInflater inflater, TableLayout morphListView) {
            super(model, morphs, inflater, morphListView);
        }

        @Override
        protected AbstractMorphSeekbarListener<PMX, PmxMorph> createSeekbarListener(PmxMorph morph) {
            return new PMXMorphSeekbarListener(model, morph, activity.getSurfaceView().getRenderer());
        }
    }

    /**
     * Static; each instance holds one model, one morph and the renderer.
     */
    private static abstract class AbstractMorphSeekbarListener<Model extends IModel, Morph extends IMorph> implements SeekBar.OnSeekBarChangeListener {
        protected Model model;
        protected Morph morph;
        protected AbstractGLESRenderer renderer;

        public AbstractMorphSeekbarListener(Model model, Morph morph, AbstractGLESRenderer renderer) {
            this.model = model;
            this.morph = morph;
            this.renderer = renderer;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // A null morph or a change made from code does nothing.
            if (morph == null || !fromUser) {
                return;
            }

            // The rate is the progress divided by 100, so progress 50 gives 0.5. The raw progress
            // is stored afterwards so setupColumns can restore it.
            onMorphChanged(progress / 100F);
            InstanceHolder.putMorphRate(morph, progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        protected abstract void onMorphChanged(float rate);
    }

    private static class FaceSeekbarListener extends AbstractMorphSeekbarListener<PMD, PMDFace> {

        public FaceSeekbarListener(PMD pmd, PMDFace pmdFace, AbstractGLESRenderer renderer) {
            super(pmd, pmdFace, renderer);
        }

        @Override
        protected void onMorphChanged(float rate) {
            // Passes the face's vertices, the renderer's transformed vertex array, the model's
            // base positions and the rate to FaceChanger.blendFace. It then requests a lazy
            // skinning update with a new default parameter.
            FaceChanger.blendFace(morph.vertices, renderer.getBufferInfo().transformVertexArray, model.positionVectorArray, rate);
            renderer.requestLazyUpdateSkinning(new SkinningRequestParameter());
        }
    }

    private static class PMXMorphSeekbarListener extends AbstractMorphSeekbarListener<PMX, PmxMorph> {

        public PMXMorphSeekbarListener(PMX pmx, PmxMorph morph, AbstractGLESRenderer renderer) {
            super(pmx, morph, renderer);
        }

        @Override
        protected void onMorphChanged(float rate) {
            // applyMorph returns the skinning request for this change. A null result means no
            // request is made.
            SkinningRequestParameter param = morph.applyMorph(rate, model, renderer.getBufferInfo());
            if (param != null) {
                renderer.requestLazyUpdateSkinning(param);
            }
        }
    }

}
