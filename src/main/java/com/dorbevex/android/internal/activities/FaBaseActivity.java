package com.dorbevex.android.internal.activities;

import android.app.Activity;

/**
 * Base class of the SDK's activities.
 */
public class FaBaseActivity extends Activity {
}
