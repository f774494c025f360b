/*
 * Shows a dialog for morphing the facial expressions of a loaded PMD model. It offers one spinner
 * and seek bar pair for each face type (eye, lip, brow, etc). showDialog groups the model's faces
 * by type, and setupFaceController wires each pair. The spinner's listener chooses which PMDFace
 * the paired seek bar drives. The seek bar's listener blends that face into the renderer's
 * transform vertex array and requests lazy skinning. Each face's rate is stored in InstanceHolder,
 * so switching faces restores the slider position, and on dismiss all listeners are detached
 * before RenderingGate.wait is called.
 */
package jp.dalnodor.mikumikuphoto.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.dalnodor.mikumikuphoto.InstanceHolder;
import jp.dalnodor.mikumikuphoto.R;
import jp.dalnodor.mikumikuphoto.renderer.AbstractGLESRenderer;
import jp.dalnodor.mikumikuphoto.renderer.RenderingGate;

import mmd.MMDConstants;
import mmd.MMDConstants.FaceType;
import mmd.renderer.FaceChanger;
import mmd.renderer.SkinningRequestParameter;
import mmd.struct.pmd.PMD;
import mmd.struct.pmd.PMDFace;
import mmd.type.Vector3;
import mmd.util.MMDUtil;
import mmd.util.StringUtil;

public class FaceController {

    public void showDialog(final Activity activity, PMD pmd, final AbstractGLESRenderer renderer) {
        // With no model loaded, only a toast is shown and no dialog is built.
        if (pmd == null)
        {
            Toast.makeText(activity, R.string.message_not_loaded_model, Toast.LENGTH_SHORT).show();
            return;
        }

        Locale locale = Locale.getDefault();
        // Exact Locale equality is used: only ja_JP or plain ja select Japanese face names. Any
        // other locale, including Japanese with a variant, falls back to the English names.
        boolean isLocalJapan = Locale.JAPAN.equals(locale) || Locale.JAPANESE.equals(locale);

        // face_setting.xmlを表示
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View faceSettingView = inflater.inflate(R.layout.face_setting, null);

        // Each face type gets its own list of faces, and a spinner's positions index into that
        // list.
        Map<FaceType, List<PMDFace>> faceTypeMap = MMDUtil.toFaceTypeMap(pmd.faceArray);

        final Spinner spinnerFaceEye = (Spinner) faceSettingView.findViewById(R.id.spinnerFaceEye);
        final Spinner spinnerFaceLip = (Spinner) faceSettingView.findViewById(R.id.spinnerFaceLip);
        final Spinner spinnerFaceBrow = (Spinner) faceSettingView.findViewById(R.id.spinnerFaceBrow);
        final Spinner spinnerFaceEtc = (Spinner) faceSettingView.findViewById(R.id.spinnerFaceEtc);
        final SeekBar seekBarFaceEye = (SeekBar) faceSettingView.findViewById(R.id.seekBarFaceEye);
        final SeekBar seekBarFaceLip = (SeekBar) faceSettingView.findViewById(R.id.seekBarFaceLip);
        final SeekBar seekBarFaceBrow = (SeekBar) faceSettingView.findViewById(R.id.seekBarFaceBrow);
        final SeekBar seekBarFaceEtc = (SeekBar) faceSettingView.findViewById(R.id.seekBarFaceEtc);

        // Every pair receives the same renderer and model, so all four seek bars blend into one
        // shared vertex array.
        setupFaceController(activity, spinnerFaceEye, seekBarFaceEye, MMDConstants.FaceType.EYE, faceTypeMap, pmd, renderer, isLocalJapan);
        setupFaceController(activity, spinnerFaceLip, seekBarFaceLip, MMDConstants.FaceType.LIP, faceTypeMap, pmd, renderer, isLocalJapan);
        setupFaceController(activity, spinnerFaceBrow, seekBarFaceBrow, MMDConstants.FaceType.BROW, faceTypeMap, pmd, renderer, isLocalJapan);
        setupFaceController(activity, spinnerFaceEtc, seekBarFaceEtc, MMDConstants.FaceType.ETC, faceTypeMap, pmd, renderer, isLocalJapan);

        // ダイアログのレイアウト設定
        Dialog faceDialog = new Dialog(activity, R.style.Theme_TransparentDialog);
        faceDialog.setContentView(faceSettingView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        // Removing the listeners stops slider moves from blending or skinning after the dialog is
        // gone.
        faceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                spinnerFaceEye.setOnItemSelectedListener(null);
                spinnerFaceLip.setOnItemSelectedListener(null);
                spinnerFaceBrow.setOnItemSelectedListener(null);
                spinnerFaceEtc.setOnItemSelectedListener(null);

                seekBarFaceEye.setOnSeekBarChangeListener(null);
                seekBarFaceLip.setOnSeekBarChangeListener(null);
                seekBarFaceBrow.setOnSeekBarChangeListener(null);
                seekBarFaceEtc.setOnSeekBarChangeListener(null);

                RenderingGate.wait(renderer);
            }
        });

        // ダイアログを表示
        faceDialog.show();
    }

    /**
     * Forwards the selected face to the paired seek bar listener. It relies on the adapter having
     * been built from the same list in the same order, so a position indexes the same face in
     * both.
     */
    private static class FaceSpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {
        private List<PMDFace> faces;
        private FaceSeekbarListener seekbarListener;

        public FaceSpinnerItemSelectedListener(List<PMDFace> faces, FaceSeekbarListener seekbarListener) {
            this.faces = faces;
            this.seekbarListener = seekbarListener;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position >= 0){
                PMDFace face = faces.get(position);

                seekbarListener.setFace(face);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Holds the face currently being driven. The target array is taken once from the renderer's
     * buffer info at construction, so a later buffer replacement in the renderer is not seen by
     * this listener.
     */
    private static class FaceSeekbarListener implements SeekBar.OnSeekBarChangeListener {
        private PMDFace face;
        private Vector3[] originalPositionArray;
        private Vector3[] positionArray;
        private AbstractGLESRenderer renderer;
        private SeekBar seekBar;

        public FaceSeekbarListener(SeekBar seekBar, Vector3[] originalPositionArray, AbstractGLESRenderer renderer){
            this.seekBar = seekBar;
            this.originalPositionArray = originalPositionArray;
            this.renderer = renderer;
            this.positionArray = renderer.getBufferInfo().transformVertexArray;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // face is null until the spinner reports a selection. The fromUser check keeps
            // setFace's programmatic setProgress from triggering a blend.
            if (face != null && fromUser) {
                // Progress is treated as a percent: progress 50 gives a blend rate of 0.5 between
                // the model's original positions and the face's vertices.
                float faceRate = (float) progress / 100;
                FaceChanger.blendFace(face.vertices, positionArray, originalPositionArray,  faceRate);
                // Skinning is redone lazily with default parameters (no IK update).
                renderer.requestLazyUpdateSkinning(new SkinningRequestParameter());

                // store the rate for each face
                InstanceHolder.putMorphRate(face, progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        /**
         * Switching faces moves the slider to that face's stored rate. This does not re-blend,
         * because the resulting callback is not from the user.
         */
        public void setFace(PMDFace face) {
            this.face = face;
            seekBar.setProgress(InstanceHolder.getMorphRate(face));
        }
    }

    /**
     * Builds the spinner labels in face-list order. The Japanese name is used in a Japanese
     * locale; otherwise the English name is used, passed through StringUtil.defaultString with a
     * fallback literal.
     */
    private ArrayAdapter<String> createFaceSpinnerAdapter(Activity activity, List<PMDFace> faces, boolean isLocalJapan) {
        List<String> list = new ArrayList<String>();
        for (PMDFace face : faces){
            if (isLocalJapan){
                list.add(face.name);
            }else {
                list.add(StringUtil.defaultString(face.englishName, "Unkown"));
            }
        }
        return new ArrayAdapter<String>(activity, R.layout.simple_list_item_ex, list);
    }

    /**
     * When a face type has no faces, only the seek bar is disabled. The spinner gets no adapter or
     * listener and stays empty.
     */
    private void setupFaceController(Activity activity,
                                    Spinner spinner, SeekBar seekBar, FaceType faceType,
                                    Map<FaceType, List<PMDFace>> faceTypeMap, PMD pmd, final AbstractGLESRenderer renderer , boolean isLocalJapan) {
        List<PMDFace> faces = faceTypeMap.get(faceType);
        if (faces == null || faces.isEmpty()) {
            seekBar.setEnabled(false);

        } else {
            spinner.setAdapter(createFaceSpinnerAdapter(activity, faces, isLocalJapan));
            // The model's positionVectorArray is the unblended base that every blend starts from.
            FaceSeekbarListener seekbarListener = new FaceSeekbarListener(seekBar, pmd.positionVectorArray, renderer);
            FaceSpinnerItemSelectedListener itemSelectedListener = new FaceSpinnerItemSelectedListener(faces, seekbarListener);

            spinner.setOnItemSelectedListener(itemSelectedListener);
            seekBar.setOnSeekBarChangeListener(seekbarListener);
        }
    }
}
