/*
 * Builds the ordered list of settings tabs once, in the constructor, and serves it to a ViewPager:
 * getItem creates a new fragment from an entry's class and bundle, and getPageTitle resolves its
 * title resource. The list always starts with light, light color, shadow and shadow color. It adds
 * four morph tabs only when a model is loaded and edge, effect and shader tabs only when the
 * surface view supports GLES 2.0, then always ends with etc and privacy policy. Because positions
 * shift with those conditions, pageKeyToPosition and pageToPageKey translate between stable string
 * keys and positions.
 */
package jp.dalnodor.mikumikuphoto.page;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import jp.dalnodor.mikumikuphoto.InstanceHolder;
import jp.dalnodor.mikumikuphoto.R;
import jp.dalnodor.mikumikuphoto.activity.AbstractGLActivity;
import jp.dalnodor.mikumikuphoto.fragment.EdgeSettingFragment;
import jp.dalnodor.mikumikuphoto.fragment.EffectSettingFragment;
import jp.dalnodor.mikumikuphoto.fragment.EtcSettingFragment;
import jp.dalnodor.mikumikuphoto.fragment.LightColorSettingFragment;
import jp.dalnodor.mikumikuphoto.fragment.LightSettingFragment;
import jp.dalnodor.mikumikuphoto.fragment.MorphSettingFragment;
import jp.dalnodor.mikumikuphoto.fragment.PrivacyPolicyFragment;
import jp.dalnodor.mikumikuphoto.fragment.ShaderSettingFragment;
import jp.dalnodor.mikumikuphoto.fragment.ShadowColorSettingFragment;
import jp.dalnodor.mikumikuphoto.fragment.ShadowSettingFragment;
import jp.dalnodor.mikumikuphoto.setting.MikuPhotoSetting;
import jp.dalnodor.mikumikuphoto.util.BundleUtil;

import mmd.MMDConstants;
import mmd.util.StringUtil;

public class SettingFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Stable identifiers for the tabs, saved instead of positions because a tab's position depends
     * on which optional tabs exist; each value equals its constant name.
     */
    public static final String KEY_LIGHT_SETTING = "KEY_LIGHT_SETTING";
    public static final String KEY_LIGHT_COLOR_SETTING = "KEY_LIGHT_COLOR_SETTING";
    public static final String KEY_SHADOW_SETTING = "KEY_SHADOW_SETTING";
    public static final String KEY_SHADOW_COLOR_SETTING = "KEY_SHADOW_COLOR_SETTING";
    public static final String KEY_MORPH_EYE_SETTING = "KEY_MORPH_EYE_SETTING";
    public static final String KEY_MORPH_LIP_SETTING = "KEY_MORPH_LIP_SETTING";
    public static final String KEY_MORPH_BROW_SETTING = "KEY_MORPH_BROW_SETTING";
    public static final String KEY_MORPH_ETC_SETTING = "KEY_MORPH_ETC_SETTING";
    public static final String KEY_EDGE_SETTING = "KEY_EDGE_SETTING";
    public static final String KEY_EFFECT_SETTING = "KEY_EFFECT_SETTING";
    public static final String KEY_SHADER_SETTING = "KEY_SHADER_SETTING";
    public static final String KEY_ETC_SETTING = "KEY_ETC_SETTING";
    public static final String KEY_PRIVACY_POLICY = "KEY_PRIVACY_POLICY";

    private AbstractGLActivity activity;
    /**
     * Filled only in the constructor; its order is the tab order and its size is the page count.
     */
    private List<SettingFragmentPageEntry> settingFragmentEntries;

    public SettingFragmentStatePagerAdapter(AbstractGLActivity activity, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.activity = activity;
        MikuPhotoSetting setting = activity.getSetting();
        MikuPhotoSetting defaultSetting = activity.getDefaultSetting();

        settingFragmentEntries = new ArrayList<SettingFragmentPageEntry>();
        settingFragmentEntries.add(new SettingFragmentPageEntry(KEY_LIGHT_SETTING, LightSettingFragment.class, R.string.label_setting_light));
        // Color tabs get a bundle built from both the current and the default value of their color
        // setting.
        settingFragmentEntries.add(new SettingFragmentPageEntry(KEY_LIGHT_COLOR_SETTING, LightColorSettingFragment.class, R.string.label_setting_light_color,
                BundleUtil.createColorArg(setting.lightAmbient, defaultSetting.lightAmbient)));

        settingFragmentEntries.add(new SettingFragmentPageEntry(KEY_SHADOW_SETTING, ShadowSettingFragment.class, R.string.label_setting_shadow));
        settingFragmentEntries.add(new SettingFragmentPageEntry(KEY_SHADOW_COLOR_SETTING, ShadowColorSettingFragment.class, R.string.label_setting_shadow_color,
                BundleUtil.createColorArg(setting.shadowColor, defaultSetting.shadowColor)));
        // Checked once, at construction, so loading a model later adds no morph tabs to this
        // adapter; the four tabs share MorphSettingFragment and differ only in the face type in
        // their bundle.
        if (InstanceHolder.getModel() != null) {
            settingFragmentEntries.add(new SettingFragmentPageEntry(KEY_MORPH_EYE_SETTING, MorphSettingFragment.class, R.string.label_eye,
                    BundleUtil.createMorphArg(MMDConstants.FaceType.EYE)));
            settingFragmentEntries.add(new SettingFragmentPageEntry(KEY_MORPH_LIP_SETTING, MorphSettingFragment.class, R.string.label_lip,
                    BundleUtil.createMorphArg(MMDConstants.FaceType.LIP)));
            settingFragmentEntries.add(new SettingFragmentPageEntry(KEY_MORPH_BROW_SETTING, MorphSettingFragment.class, R.string.label_brow,
                    BundleUtil.createMorphArg(MMDConstants.FaceType.BROW)));
            settingFragmentEntries.add(new SettingFragmentPageEntry(KEY_MORPH_ETC_SETTING, MorphSettingFragment.class, R.string.label_accesary,
                    BundleUtil.createMorphArg(MMDConstants.FaceType.ETC)));
        }
        // With GLES 2.0 available, the list has 13 entries; with neither a model nor GLES 2.0, it
        // has 6.
        if (activity.getSurfaceView().canUseGLES20()) {
            settingFragmentEntries.add(new SettingFragmentPageEntry(KEY_EDGE_SETTING, EdgeSettingFragment.class, R.string.label_setting_edge));
            settingFragmentEntries.add(new SettingFragmentPageEntry(KEY_EFFECT_SETTING, EffectSettingFragment.class, R.string.label_setting_effect));
            settingFragmentEntries.add(new SettingFragmentPageEntry(KEY_SHADER_SETTING, ShaderSettingFragment.class, R.string.label_setting_shader));
        }
        settingFragmentEntries.add(new SettingFragmentPageEntry(KEY_ETC_SETTING, EtcSettingFragment.class, R.string.label_etc));
        settingFragmentEntries.add(new SettingFragmentPageEntry(KEY_PRIVACY_POLICY, PrivacyPolicyFragment.class, R.string.label_privacy_policy));
    }

    @Override
    public Fragment getItem(int position) {
        SettingFragmentPageEntry settingPageEntry = settingFragmentEntries.get(position);
        // Each call makes a new instance by class name; the entry's bundle, or null for tabs
        // without one, becomes the fragment's arguments.
        return Fragment.instantiate(activity, settingPageEntry.fragmentClass.getName(), settingPageEntry.arg);
    }

    @Override
    public int getCount() {
        return settingFragmentEntries.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        SettingFragmentPageEntry settingPageEntry = settingFragmentEntries.get(position);
        // The title field holds a string resource id, resolved here through the activity's
        // resources.
        return activity.getResources().getString(settingPageEntry.title);
    }

    /**
     * Linear search that returns the first matching position; if no entry matches, it returns 0,
     * the light tab, e.g. for a saved KEY_MORPH_EYE_SETTING while no model is loaded.
     */
    public int pageKeyToPosition(String key) {
        int size = this.settingFragmentEntries.size();
        int result = 0;
        for (int i = 0; i < size; i++) {
            if (StringUtil.equals(key, this.settingFragmentEntries.get(i).key)) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Inverse of pageKeyToPosition; a negative position or one at or past the list size yields
     * KEY_LIGHT_SETTING, which is the key at position 0, so both fallbacks point at the same tab.
     */
    public String pageToPageKey(int position) {
        String result = KEY_LIGHT_SETTING;
        if (position >= 0 && this.settingFragmentEntries.size() > position) {
            result = this.settingFragmentEntries.get(position).key;
        }
        return result;
    }
}
