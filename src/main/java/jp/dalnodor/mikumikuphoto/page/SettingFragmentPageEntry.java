/*
 * Holds one settings tab: a lookup key, the fragment class to create for it, a string resource id
 * for its title, and an optional argument bundle, which the three-argument constructor leaves
 * null.
 */
package jp.dalnodor.mikumikuphoto.page;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class SettingFragmentPageEntry {
    public String key;
    public Class<? extends Fragment> fragmentClass;
    public int title;
    public Bundle arg;

    public SettingFragmentPageEntry(String key, Class<? extends Fragment> fragmentClass, int title) {
        this(key, fragmentClass, title, null);
    }

    public SettingFragmentPageEntry(String key, Class<? extends Fragment> fragmentClass, int title, Bundle arg) {
        this.key = key;
        this.fragmentClass = fragmentClass;
        this.title = title;
        this.arg = arg;
    }
}
