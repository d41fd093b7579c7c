/*
 * A click listener whose onClick does nothing, so clicks on its view have no effect.
 */
package com.renlenex.animator.activities;

import android.view.View;

final class LayerVisibilityClickListener implements View.OnClickListener
{
    @Override
    public final void onClick(final View view) {
    }
}
