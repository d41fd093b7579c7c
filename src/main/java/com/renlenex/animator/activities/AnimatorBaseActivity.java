package com.renlenex.animator.activities;

import com.renlenex.commonsui.activity.BaseActivity;

/**
 * Base of the app's screens: each starts an analytics session and asks for the cloud settings.
 */
public class AnimatorBaseActivity extends BaseActivity {
}
