/*
 * An activity type that takes all its behavior from AnimatorBaseActivity and adds no members.
 */
package com.renlenex.animator.select;

import com.renlenex.animator.activities.AnimatorBaseActivity;

public class SelectionActivity extends AnimatorBaseActivity {
}
