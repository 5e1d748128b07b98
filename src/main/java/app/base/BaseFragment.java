/*
 * Abstract Fragment base whose onDestroy only calls the platform implementation.
 */
package app.base;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
