/*
 * Shows the privacy policy layout as the fragment's view. It is inflated with attachToRoot false
 * because the fragment manager adds the view to the container itself.
 */
package jp.dalnodor.mikumikuphoto.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.dalnodor.mikumikuphoto.R;

/**
 * プライバシーポリシー
 *
 */
public class PrivacyPolicyFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.privacy_policy, container, false);
    }
}
