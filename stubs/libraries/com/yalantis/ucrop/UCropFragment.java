// Stands in for uCrop's UCropFragment: the app only takes its arguments (built by UCrop.getFragment())
// and shows them in its own UCropFragmentV2.
package com.yalantis.ucrop;

import android.support.v4.app.Fragment;

/**
 * Empty body, unlike uCrop's UCropFragment, which builds its own crop view and controls.
 */
public class UCropFragment extends Fragment {
}
